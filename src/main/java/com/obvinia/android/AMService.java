/*
 * Runs malware scans inside an Android service that clients drive by sending messages to its
 * Messenger. A client first registers with what 1 and gets an id back. That id keys three sparse
 * arrays, each guarded by its own lock: the scanner, the client's reply Messenger and the scan's
 * worker thread. A start message reloads exclusions from the "exclusions" shared preferences,
 * resets and configures the scanner, and runs it on a fresh WorkerThread whose run calls back into
 * this service. Scanner callbacks send ThreatInfo snapshots (what 26) and the final status
 * reporter (what 27) to the client. A static category list is fetched in the background at
 * creation, falls back to the database, and maps category ids to names.
 */
package com.obvinia.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;
import android.util.SparseArray;

import com.obvinia.android.data.AMDatabase;
import com.obvinia.android.data.MalwareCategory;
import com.obvinia.android.service.ApiClient;
import com.obvinia.android.service.TextUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runnable is implemented so that each WorkerThread built with this service executes run() here,
 * and ScanCallback delivers scanner events on those worker threads rather than the handler's
 * thread.
 */
public class AMService extends Service
        implements Runnable, SharedPreferences.OnSharedPreferenceChangeListener, ScanCallback
{
    private static String tag = AMService.class.getName();
    /**
     * Reply Messengers keyed by scanner id, so every callback from a scanner can be routed back to
     * the client that registered it.
     */
    private final SparseArray<Messenger> clientMessengers = new SparseArray<Messenger>();
    private final SparseArray<MalwareScanner> scanners = new SparseArray<MalwareScanner>();
    private final SparseArray<WorkerThread> scanThreads = new SparseArray<WorkerThread>();
    /**
     * Handed out by onBind, so every client message lands in ServiceHandler on the thread that
     * constructed the service.
     */
    final Messenger messenger = new Messenger(new ServiceHandler(this));
    /**
     * Shared category names, where position is the category id minus one, because fetchCategories
     * pads gaps with "Unknown". It starts empty until a fetch or database load replaces it.
     */
    private static ArrayList<String> categories = new ArrayList<String>();
    /**
     * Set in onCreate and cleared in onDestroy; launch uses it to detect a running service, and
     * the static fetch and storage methods use it as their Context.
     */
    private static AMService instance = null;
    /**
     * Replaced on every reloadExclusions and handed to each scanner when a scan is configured.
     */
    private Vector<String> excludedFiles = new Vector<String>();
    private Vector<String> excludedFolders = new Vector<String>();
    private Vector<String> excludedPackages = new Vector<String>();
    private ExclusionList exclusions = new ExclusionList();
    private Boolean quickScan = false;
    private boolean idle = false;
    private boolean started = false;
    /**
     * Ids start at 1 and increase for the life of the process; nextId returns the value before
     * incrementing, so the first registered client gets 1.
     */
    private static Integer counter = 1;

    /**
     * Returns null for an id that was never registered or has already been unregistered.
     */
    private MalwareScanner getScanner(int id)
    {
        MalwareScanner scanner = null;

        synchronized (scanners)
        {
            scanner = scanners.get(id);
        }

        return scanner;
    }

    public static int nextId()
    {
        return counter++;
    }

    /**
     * The instance must be published before the category task starts, because fetchCategories
     * passes it to the API client and the database.
     */
    private void initialize()
    {
        AMService.setInstance(this);

        CategoryTask categoryTask = new CategoryTask();
        categoryTask.execute(null, null, null);
    }

    /**
     * Runs the network and database work off the main thread. Being static, it holds no reference
     * to the service.
     */
    private static class CategoryTask extends AsyncTask<Object, Object, Object> {
        protected Void doInBackground(Object... mod) {
            AMService.fetchCategories();
            return null;
        }
    }

    /**
     * Posts the uid and cid to the categories endpoint and rebuilds the list from the JSON array
     * it returns. On success it replaces both the shared list and the database table. On any
     * failure it rebuilds the list from the rows last stored instead.
     */
    public static void fetchCategories()
    {
        String responseString = null;
        boolean fetched = false;
        ArrayList<String> fetchedCategories = new ArrayList<String>();

        // Build up Json Request
        String json = String.format("{\"uid\":\"%s\",\"cid\":\"%s\"}", GlobalVars.uid, GlobalVars.cid);

        // Make request
        StringBuilder sb = new StringBuilder();

        try
        {
            // The response body is appended to sb, and the returned HTTP code decides whether it
            // is parsed.
            int responseCode = ApiClient.postJsonWithReauth(instance, "/malwarecategories", json, 1, sb);
            responseString = sb.toString();

            Log.d(tag, "Response: " + responseString);

            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                // Only a body that starts with a JSON array is parsed; any other 200 body leaves
                // fetched false, so the database fallback runs.
                if (responseString.charAt(0) == '[')
                {
                    JSONArray response = new JSONArray(responseString);

                    if (response.length() > 0)
                    {
                        // This local list of database rows shadows the static field; the names go
                        // into fetchedCategories in parallel.
                        ArrayList<MalwareCategory> categories = new ArrayList<MalwareCategory>();

                        for (int i = 0; i < response.length(); i++)
                        {
                            JSONObject category = response.getJSONObject(i);

                            // Entries missing either key, or holding null in either, are skipped
                            // entirely and add nothing to either list.
                            if (category.has("id") && category.has("category") &&
                                !category.isNull("id") && !category.isNull("category"))
                            {
                                int id = category.getInt("id");

                                // Pads missing ids so each name sits at position id minus one. For
                                // ids 1 and 3 the list becomes [name1, "Unknown", name3]. An id at
                                // or below the current size gets no padding and is simply
                                // appended.
                                while (id > (categories.size() + 1))
                                {
                                    fetchedCategories.add("Unknown");
                                    categories.add(new MalwareCategory(categories.size() + 1, "Unknown"));
                                }

                                categories.add(new MalwareCategory(id, category.getString("category")));
                                fetchedCategories.add(category.getString("category"));
                            }
                        }

                        // The table is cleared and refilled only when at least one valid entry
                        // arrived, so an empty or fully invalid response keeps the old rows.
                        if (categories.size() > 0)
                        {
                            AMService.setCategories(fetchedCategories);
                            fetched = true;

                            AMDatabase db = AMDatabase.getInstance(instance);

                            db.malwareCategoryDao().clear();
                            db.malwareCategoryDao().insertAll(categories);
                        }
                    }
                }
            }
        }
        catch (SocketTimeoutException ex)
        {
            Log.e(tag, "Socket Timeout", ex);
        }
        catch (Exception ex)
        {
            Log.e(tag, "Unexpected error", ex);
        }

        // Runs after a non-200 code, a non-array body, an exception or an empty result. It applies
        // the same gap padding to the stored rows, in the order getAll returns them.
        if (!fetched)
        {
            try
            {
                AMDatabase db = AMDatabase.getInstance(instance);
                List<MalwareCategory> categories = db.malwareCategoryDao().getAll();

                for (int i = 0; i < categories.size(); i++)
                {
                    MalwareCategory category = categories.get(i);

                    while (category.getId() > (fetchedCategories.size() + 1))
                    {
                        fetchedCategories.add("Unknown");
                    }

                    fetchedCategories.add(category.getCategory());
                }

                // With no stored rows either, the shared list keeps whatever it held before.
                if (fetchedCategories.size() > 0)
                {
                    AMService.setCategories(fetchedCategories);
                }
            }
            catch (Exception ex)
            {
                Log.e(tag, "Unexpected error", ex);
            }
        }
    }

    public static boolean hasCategories()
    {
        return categories.size() > 0;
    }

    private Messenger getMessenger(int id)
    {
        Messenger messenger = null;

        synchronized (clientMessengers)
        {
            messenger = clientMessengers.get(id);
        }

        return messenger;
    }

    private WorkerThread getThread(int id)
    {
        WorkerThread thread = null;

        synchronized (scanThreads)
        {
            thread = scanThreads.get(id);
        }

        return thread;
    }

    /**
     * Replaces any earlier entry for the id under the lock, so a re-registered id points at the
     * newest client.
     */
    private void putMessenger(int id, Messenger messenger)
    {
        synchronized (clientMessengers)
        {
            clientMessengers.remove(id);
            clientMessengers.put(id, messenger);
        }
    }

    private void putThread(int id, WorkerThread thread)
    {
        synchronized (scanThreads)
        {
            scanThreads.remove(id);
            scanThreads.put(id, thread);
        }
    }

    private void putScanner(int id, MalwareScanner scanner)
    {
        synchronized (scanners)
        {
            scanners.remove(id);
            scanners.put(id, scanner);
        }
    }


    private void removeMessenger(int id)
    {
        synchronized (clientMessengers)
        {
            clientMessengers.remove(id);
        }
    }

    /**
     * interrupt only signals the thread and does not wait for it to end. The entry is removed
     * either way, so a later getThread(id) returns null.
     */
    private void stopThread(int id)
    {
        WorkerThread workerThread = getThread(id);

        if (workerThread != null)
        {
            if (workerThread.isAlive())
            {
                workerThread.interrupt();
            }
        }

        synchronized(scanThreads)
        {
            scanThreads.remove(id);
        }
    }

    private void removeScanner(int id)
    {
        synchronized(scanners)
        {
            scanners.remove(id);
        }
    }

    /**
     * Sends a ThreatInfo snapshot of the scanner as what 26, with the scanner id in arg1, to the
     * client registered under that id. The caller name is used only in the log text.
     */
    private void notifyClient(String caller, MalwareScanner scanner)
    {
        Messenger messenger = null;
        ThreatInfo threatInfo = null;

        threatInfo = ThreatInfo.from(scanner);
        messenger = getMessenger(scanner.getScannerId());

        if (messenger != null)
        {
            try
            {
                Message msg = Message.obtain(null, 26, scanner.getScannerId(), 0, threatInfo);
                messenger.send(msg);
            }

            catch (NullPointerException ex)
            {
                Log.e(tag, caller + "(NullException): " + ex.getMessage());
            }
            catch (RemoteException ex)
            {
                // A RemoteException means the client's Messenger can no longer receive, so the
                // scan is cancelled instead of running with no recipient.
                Log.e(tag, caller + "(RemoteException): " + ex.getMessage());
                scanner.cancelScan();
            }
        }
    }

    private synchronized static void setInstance(AMService service)
    {
        instance = service;
    }

    /**
     * Stores the given list itself as the shared list; later changes to that list are visible
     * through every lookup.
     */
    public static void setCategories(ArrayList<String> fetchedCategories)
    {
        categories = fetchedCategories;
    }

    /**
     * Configures the scanner for mode 4 over every storage volume getStoragePaths finds. The steps
     * run in this order: exclusions are reloaded before they are handed over, reset comes before
     * any setter, and the previous thread for this id is stopped before its replacement is stored
     * and started. An unregistered id makes getScanner return null; the exception that follows is
     * logged by handleMessage.
     */
    private void startDeviceScan(int id)
    {
        idle = false;

        reloadExclusions();

        MalwareScanner scanner = getScanner(id);

        scanner.reset();
        scanner.setScanMode(4);
        scanner.setWhitelistedFiles(excludedFiles);
        scanner.setExcludedPackages(excludedPackages);
        scanner.setExcludedPaths(excludedFolders);
        scanner.enableHarmfulCheck(quickScan);
        scanner.setContext(this);

        // getStoragePaths returns null when it finds no volume, and that null is passed on
        // unchanged.
        scanner.setScanPaths(getStoragePaths());

        stopThread(id);

        WorkerThread thread = new WorkerThread(this, id);
        putThread(id, thread);
        thread.start();
    }

    /**
     * Scans a single path. A directory gets mode 2 with a folder path; anything else, including a
     * path that does not exist, gets mode 1 with a file path.
     */
    private void startFolderScan(int id, String path)
    {
        idle = false;

        reloadExclusions();

        MalwareScanner scanner = getScanner(id);

        scanner.reset();
        scanner.setContext(this);
        scanner.setWhitelistedFiles(excludedFiles);
        scanner.setExcludedPaths(excludedFolders);
        scanner.setExcludedPackages(excludedPackages);
        scanner.enableHarmfulCheck(quickScan);

        File file = new File(path);

        if (file.isDirectory())
        {
            scanner.setScanMode(2);
            scanner.setFolderPath(path);
        }
        else
        {
            scanner.setScanMode(1);
            scanner.setFilePath(path);
        }

        stopThread(id);

        WorkerThread thread = new WorkerThread(this, id);
        putThread(id, thread);
        thread.start();
    }

    /**
     * Uses mode 3 and sets no paths, so what gets scanned is left to the scanner and the context
     * it is given.
     */
    private void startContextScan(int id)
    {
        idle = false;

        reloadExclusions();

        MalwareScanner scanner = getScanner(id);

        scanner.reset();
        scanner.setScanMode(3);
        scanner.setWhitelistedFiles(excludedFiles);
        scanner.setExcludedPackages(excludedPackages);
        scanner.setExcludedPaths(excludedFolders);
        scanner.setContext(this);
        scanner.enableHarmfulCheck(quickScan);

        stopThread(id);

        WorkerThread thread = new WorkerThread(this, id);
        putThread(id, thread);
        thread.start();
    }

    /**
     * Does nothing while an instance exists. startService throws IllegalStateException when the
     * app may not start a service from the background; that case is only logged.
     */
    public static void launch(Context context, Intent intent)
    {
        if (instance != null)
        {
            return;
        }

        try
        {
            Log.v(tag, "Start AMService");
            context.startService(intent);
        }
        catch (IllegalStateException ex)
        {
            Log.e(tag, "Unable to start AMService", ex);
        }
    }

    /**
     * Clients talk to the service only through this Messenger binder, whose messages go to
     * ServiceHandler.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return messenger.getBinder();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        initialize();

        Log.d(tag, "AMService.onCreate: " + Long.toString(System.currentTimeMillis()));
    }

    /**
     * Cancels the running scans, which no client is left to receive, and stops listening for
     * exclusion changes. Clearing the instance lets launch start the service again later.
     */
    @Override
    public void onDestroy()
    {
        synchronized (scanners)
        {
            for (int i = 0; i < scanners.size(); i++) scanners.valueAt(i).cancelScan();
        }
        getBaseContext().getSharedPreferences("exclusions", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
        AMService.setInstance(null);
    }

    /**
     * Synchronized because both the preference listener and every scan start call it. The three
     * fields are reassigned to what the freshly loaded ExclusionList returns.
     */
    private void reloadExclusions()
    {
        synchronized (this)
        {
            Log.d(tag, "Reloading the exclusions..");

            exclusions.load(getBaseContext());

            Log.d(tag, "Total number of exclusions: " + (exclusions.getFilesArray().length + exclusions.getFoldersArray().length + exclusions.getPackagesArray().length));

            excludedFiles = exclusions.getFiles();
            excludedFolders = exclusions.getFolders();
            excludedPackages = exclusions.getPackages();
        }
    }

    /**
     * Fires for any key in the "exclusions" preferences once onStartCommand has registered this
     * listener; each change reloads all three exclusion lists.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        Log.d(tag, "Preference changed for key: " + key);
        reloadExclusions();
    }

    /**
     * The listener is registered here rather than in onCreate, so a service that is only bound and
     * never started does not follow exclusion changes. SharedPreferences keeps its listeners in a
     * weak map, so registering again on each start adds no duplicate.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);

        Log.d(tag, "onStartCommand");

        SharedPreferences prefs = getBaseContext().getSharedPreferences("exclusions", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
        else
        {
            Log.e(tag, "Unable to get shared preferences");
        }

        Log.d(tag, "onStartCommand finished");

        // START_NOT_STICKY: if the system kills the service, it is not recreated until something
        // starts or binds it again.
        return START_NOT_STICKY;
    }

    /**
     * Runs on the WorkerThread that startDeviceScan, startFolderScan or startContextScan created;
     * the thread's index is the scanner id. scanner.run blocks for the whole scan, and the
     * callbacks below fire on this thread meanwhile.
     */
    @Override
    public void run()
    {
        WorkerThread thread = (WorkerThread)Thread.currentThread();
        int id = thread.getIndex();
        MalwareScanner scanner = getScanner(id);

        scanner.run();

        // A new scan for the same id may have replaced this thread meanwhile; that one stays.
        synchronized (scanThreads) { if (getThread(id) == thread) stopThread(id); }
    }

    @Override
    public void onScanStarted(MalwareScanner scanner)
    {
        Log.d(tag, "onScanStarting");
    }

    /**
     * Each progress callback sends the same kind of what-26 ThreatInfo snapshot to the client; the
     * string passed to notifyClient only labels its log lines.
     */
    @Override
    public void onInfectionFound(MalwareScanner scanner, String filePath)
    {
        Log.d(tag, "onFileScanStarting: " + filePath);
        notifyClient("onFileScanStarting", scanner);
    }

    @Override
    public void onFileScanned(MalwareScanner scanner, String path)
    {
        Log.d(tag, "onPackageScanFinished: " + scanner.getPackageName());
        notifyClient("onPackageScanFinished", scanner);
    }

    @Override
    public void onPackageScanned(MalwareScanner scanner, String packageName)
    {
        Log.d(tag, "onPackageScanStarting: " + scanner.getPackageName());
        notifyClient("onPackageScanStarting", scanner);
    }

    /**
     * The threatName parameter is only logged; the client gets the scanner snapshot, as with the
     * other callbacks.
     */
    @Override
    public void onScanError(MalwareScanner scanner, String threatName)
    {
        Log.d(tag, "onFileScanFinished: " + threatName);
        notifyClient("onFileScanFinished", scanner);
    }

    /**
     * Sends the scanner's status reporter as what 27 with the scanner id in arg1. Unlike
     * notifyClient, a RemoteException here cancels nothing, since the scan has already ended.
     */
    @Override
    public void onScanFinished(MalwareScanner scanner)
    {
        Log.d(tag, "onScanFinished");

        scanner.getStatusReporter();
        Messenger messenger = clientMessengers.get(scanner.getScannerId());

        if (messenger != null)
        {
            try
            {
                Message msg = Message.obtain(null, 27, scanner.getScannerId(), 0, scanner.getStatusReporter());
                messenger.send(msg);
            }
            catch (NullPointerException ex)
            {
                Log.e(tag, "onScanFinished(NullException): " + ex.getMessage());
            }
            catch (RemoteException ex)
            {
                Log.e(tag, "onScanFinished(RemoteException): " + ex.getMessage());
            }
        }
    }

    /**
     * Holds the service only weakly, so messages still queued do not keep a destroyed service in
     * memory. Some handlers check for a cleared reference; others use it directly, and
     * handleMessage's catch logs the resulting exception.
     */
    private static class ServiceHandler extends Handler
    {
        private static final String tag = ServiceHandler.class.getName();
        protected final WeakReference<AMService> serviceRef;

        ServiceHandler(AMService service)
        {
            serviceRef = new WeakReference<AMService>(service);
        }

        /**
         * Replies with the scanner's version info under the same what code. The reply goes to
         * msg.replyTo, or to the registered Messenger when no replyTo is given. With an unknown id
         * and a replyTo present, scanner is null, and the exception from getVersionInfo is caught
         * in handleMessage.
         */
        public void handleGetScannerInformation(Message msg)
        {
            Messenger messenger;
            int scannerId = msg.arg1;
            AMService service = serviceRef.get();
            MalwareScanner scanner = service.getScanner(scannerId);

            if (scanner != null && msg.replyTo == null)
            {
                messenger = service.getMessenger(scanner.getScannerId());
            }
            else
            {
                messenger = msg.replyTo;
            }

            if (messenger != null)
            {
                Message reply = Message.obtain(null, msg.what, scanner.getVersionInfo());

                try
                {
                    messenger.send(reply);
                }
                catch (RemoteException ex)
                {
                    Log.e(tag, "onHandleGetScannerInformation", ex);
                }
            }
        }

        /**
         * Creates the scanner and id for a new client and stores its replyTo, even if null. It
         * replies with the id in arg1, which the client must send as arg1 in every later message.
         */
        public void handleRegisterClient(Message msg)
        {
            AMService service = serviceRef.get();
            int id = AMService.nextId();

            service.putScanner(id, new MalwareScanner(id, service));

            Message reply = Message.obtain(null, msg.what, id, 0);
            Messenger messenger = msg.replyTo;

            service.putMessenger(id, messenger);

            if (messenger != null)
            {
                try
                {
                    messenger.send(reply);
                }
                catch (RemoteException ex)
                {
                    Log.e(tag, "onHandleRegisterClient", ex);
                }
            }
        }

        /**
         * msg.obj must be a Boolean; it sets whether system apps are included for this scanner.
         */
        public void handleSetApkQuickScan(Message msg)
        {
            int scannerId = msg.arg1;
            AMService service = serviceRef.get();

            if (service != null) {
                MalwareScanner scanner = service.getScanner(scannerId);

                if (scanner != null) {
                    scanner.setIncludeSystemApps((Boolean) msg.obj);
                }
                else
                {
                    Log.w(tag, "onHandleSetAPKQuickScan - Scanner is null");
                }
            }
            else
            {
                Log.w(tag, "onHandleSetAPKQuickScan handler is null");
            }
        }

        public void handleStartScanContext(Message msg)
        {
            int scannerId = msg.arg1;

            if (serviceRef.get() != null)
            {
                serviceRef.get().startContextScan(scannerId);
            }
            else
            {
                Log.w(tag, "onHandleStartScanContext handler is null");
            }
        }

        /**
         * msg.obj must be non-null because toString is called on it, even though the path is only
         * logged; the scan itself uses getStoragePaths.
         */
        public void handleStartScanDevice(Message msg)
        {
            int scannerId = msg.arg1;
            String path = msg.obj.toString();

            Log.d(tag, "onHandleStartScanDevice: " + path);

            if (serviceRef.get() != null)
            {
                serviceRef.get().startDeviceScan(scannerId);
            }
            else
            {
                Log.w(tag, "onHandleStartScanDevice handler is null");
            }
        }

        /**
         * msg.obj carries the file or folder path that startFolderScan classifies.
         */
        public void handleStartScanFolder(Message msg)
        {
            int scannerId = msg.arg1;
            String path = msg.obj.toString();

            Log.d(tag, "onHandleStartScanFolder: " + path);

            if (serviceRef.get() != null)
            {
                serviceRef.get().startFolderScan(scannerId, path);
            }
            else
            {
                Log.w(tag, "onHandleStartScanFolder handler is null");
            }
        }

        /**
         * Only cancels the scan. The worker thread removes itself once scanner.run returns.
         */
        public void handleStopScan(Message msg)
        {
            int scannerId = msg.arg1;
            AMService service = serviceRef.get();
            MalwareScanner scanner = service.getScanner(scannerId);

            scanner.cancelScan();
        }

        /**
         * Unregistering runs in this order: cancel the scan, pick the reply target (replyTo, else
         * the registered Messenger) while it still exists, drop the scanner and interrupt its
         * thread, then confirm with the id boxed in obj. The Messenger entry is removed even when
         * the id is unknown.
         */
        public void handleUnregisterClient(Message msg)
        {
            Messenger messenger;
            int scannerId = msg.arg1;
            AMService service = serviceRef.get();
            MalwareScanner scanner = service.getScanner(scannerId);

            if (scanner != null)
            {
                scanner.cancelScan();

                messenger = msg.replyTo;

                if (messenger == null)
                {
                    messenger = service.getMessenger(scanner.getScannerId());
                }

                service.removeScanner(scannerId);
                service.stopThread(scannerId);

                if (messenger != null)
                {
                    Message reply = Message.obtain(null, msg.what, scannerId);

                    try
                    {
                        messenger.send(reply);
                    }
                    catch (RemoteException ex)
                    {
                        Log.e(tag, "onHandleUnregisterClient", ex);
                    }
                }
            }

            service.removeMessenger(scannerId);
        }

        /**
         * Dispatches on msg.what, with the scanner id in arg1 for everything but registration.
         * Several codes are accepted and ignored, and unknown codes go to the base Handler. Any
         * exception from a handler is logged, so one bad message cannot stop the service's message
         * loop.
         */
        @Override
        public void handleMessage(Message msg)
        {
            try
            {
                switch (msg.what)
                {
                    case 1:
                        handleRegisterClient(msg);
                        break;
                    case 2:
                        handleUnregisterClient(msg);
                        break;
                    case 3:
                    case 4:
                        break;
                    case 5:
                        handleGetScannerInformation(msg);
                        break;
                    case 9:
                    case 14:
                    case 16:
                        break;
                    case 13:
                        // The Downloads scan is a folder scan of the device's Downloads folder.
                        serviceRef.get().startFolderScan(msg.arg1, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath());
                        break;
                    case 10:
                        handleSetApkQuickScan(msg);
                        break;
                    case 11:
                        handleStartScanFolder(msg);
                        break;
                    case 12:
                        handleStartScanContext(msg);
                        break;
                    case 15:
                        handleStartScanDevice(msg);
                        break;
                    case 17:
                        handleStopScan(msg);
                        break;
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                        break;
                    case 27:
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
            catch (Exception ex)
            {
                Log.e(tag, "Unexpected error", ex);
            }
        }
    }

    /**
     * Maps a fixed numeric category id to the position of its name in the fetched list, so the
     * result depends on the server's order. For categoryId 3 with ["Ransomware", "Phishing",
     * "Trojan"], the result is 2. Id 0, and any id without a case, returns 0; a name absent from
     * the list returns 21.
     */
    public static int indexForCategory(int categoryId) {

        int index = 0;

        if (categoryId != 0) {
            switch (categoryId) {
                case 9:
                    index = AMService.categories.indexOf("Backdoor");
                    break;
                case 8:
                    index = AMService.categories.indexOf("Call Fraud");
                    break;
                case 5:
                    index = AMService.categories.indexOf("Fraudware");
                    break;
                case 11:
                    index = AMService.categories.indexOf("Generic Malware");
                    break;
                case 12:
                    index = AMService.categories.indexOf("Harmful Site");
                    break;
                case 2:
                    index = AMService.categories.indexOf("Phishing");
                    break;
                case 1:
                    index = AMService.categories.indexOf("Ransomware");
                    break;
                case 10:
                    index = AMService.categories.indexOf("Spyware");
                    break;
                case 6:
                    index = AMService.categories.indexOf("Toll Fraud");
                    break;
                case 3:
                    index = AMService.categories.indexOf("Trojan");
                    break;
                case 4:
                    index = AMService.categories.indexOf("Uncommon");
                    break;
                case 7:
                    index = AMService.categories.indexOf("WAP Fraud");
                    break;
                case 13:
                    index = AMService.categories.indexOf("Windows Malware");
                    break;
                case 14:
                    index = AMService.categories.indexOf("Hostile Downloaded");
                    break;
                case 15:
                    index = AMService.categories.indexOf("Non-Android Threat");
                    break;
                case 16:
                    index = AMService.categories.indexOf("Rooting");
                    break;
                case 17:
                    index = AMService.categories.indexOf("Privilege Escalation");
                    break;
                case 18:
                    index = AMService.categories.indexOf("Tracking");
                    break;
                case 19:
                    index = AMService.categories.indexOf("Spam");
                    break;
                case 20:
                    index = AMService.categories.indexOf("Denial of Service");
                    break;
                case 21:
                    index = AMService.categories.indexOf("Data Collection");
                    break;
            }

            if (index < 0)
            {
                index = 21;
            }

        }

        return index;
    }

    /**
     * The inverse of getCategoryId: a position in range gives its name, and anything else,
     * negative values included, gives "None".
     */
    public static String getCategoryName(int category)
    {
        if (category >= 0 && category < AMService.categories.size())
        {
            return AMService.categories.get(category);
        }

        return "None";
    }

    /**
     * Returns the list position of the name, not a server id. For "Phishing" at position 1 the
     * result is 1. Null, empty and "None" give 0, and an unknown name gives 21.
     */
    public static int getCategoryId(String category)
    {
        if (TextUtil.isNullOrEmpty(category) || category.equals("None")) {
            return 0;
        }

        int index = AMService.categories.indexOf(category);

        if (index < 0) {
            index = 21;
        }

        return index;
    }

    /**
     * Collects the root paths of the storage volumes, using the instance's application context, so
     * it must only be called while the service exists. It returns null rather than an empty array
     * when no path was found.
     */
    public static String[] getStoragePaths()
    {
        String[] paths = null;
        ArrayList<String> List = new ArrayList<String>();
        Context context = instance.getApplicationContext();

        try {
            // From Android R the public StorageVolume.getDirectory is used. It returns null for an
            // unmounted volume; calling toString on that throws, the catch logs it, and the
            // volumes after it are skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                StorageManager sManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

                List<StorageVolume> volumes = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    volumes = sManager.getStorageVolumes();
                }
                for (int i = 0; i < volumes.size(); i++) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        List.add(volumes.get(i).getDirectory().toString());
                    }
                }

            }
        }
        catch (Exception e)
        {
            Log.e(tag, "Unknown Exception", e);
        }

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
        {
            StorageManager sManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

            // Older releases only expose the volume list through hidden methods
            try {
                Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
                Method getVolumeList = sManager.getClass().getMethod("getVolumeList");
                Method getPath = storageVolumeClazz.getMethod("getPath");
                Object result = getVolumeList.invoke(sManager);

                // Reflection yields the volume array; only paths whose directory the app can read
                // are kept.
                for (int i = 0; i < Array.getLength(result); i++) {
                    Object storageVolumeElement = Array.get(result, i);

                    String tmpPath = (String)getPath.invoke(storageVolumeElement);

                    Log.d(tag, tmpPath);

                    File tmpDir = new File(tmpPath);

                    try
                    {
                        if (tmpDir.canRead())
                            List.add(tmpPath);
                    }
                    catch (Exception e)
                    {
                        Log.d(tag, "Permissions issue");
                    }
                }

            } catch (ClassNotFoundException e) {
                Log.e(tag, "ClassNotFound", e);
            } catch (InvocationTargetException e) {
                Log.e(tag, "InvocationTargetException", e);
            } catch (NoSuchMethodException e) {
                Log.e(tag, "NoSuchMethodException", e);
            } catch (IllegalAccessException e) {
                Log.e(tag, "IllegalAccessException", e);
            } catch (Exception e) {
                Log.e(tag, "Unknown Exception", e);
            }
        }
        // An empty result is turned into null, so callers must handle null rather than a
        // zero-length array.
        paths = new String[List.size()];
        if(List.size()>0)
            return List.toArray(paths);
        else
            return null;
    }
}
