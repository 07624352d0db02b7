/*
 * Keeps one running instance that watches storage volume paths and starts a scan of each file or
 * folder its observers report. A static instance, set through setInstance only while empty, makes
 * a second onCreate return without doing anything. Creation goes foreground on Android O and
 * later. A background task then starts one RecursiveFileObserver per path and registers a receiver
 * for package and media broadcasts. launchService either starts the service or, if an instance
 * exists, only starts the updater; onDestroy stops the watchers, unregisters the receiver and
 * clears the instance.
 */
package com.obvinia.android.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.FileObserver;
import android.os.IBinder;
import android.util.Log;

import com.obvinia.android.ActiveProtectionReceiver;
import com.obvinia.android.AMScannerIntentService;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class AMActiveProtectionService extends Service implements RecursiveFileObserver.FileEventListener {
    private static final String TAG = AMActiveProtectionService.class.toString();
    private static AMActiveProtectionService instance;
    /**
     * Keyed by absolute path, so a second observer for the same path replaces the entry. Every
     * access locks the map, because startObservers runs on an AsyncTask thread while stopWatchers
     * runs from onDestroy.
     */
    private HashMap<String, RecursiveFileObserver> watchers = new HashMap<>();
    private BroadcastReceiver receiver;

    private void initialize() {
        Log.d(TAG, "amservice initialize");
        try {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
                // Notification id 95; launchService starts the service with startForegroundService
                // on O and later, which requires this call soon after start.
                startForeground(95, ServiceUtil.createForegroundNotification(
                        AMActiveProtectionService.this,
                        "Antimalware Service",
                        android.graphics.Color.LTGRAY));
                Log.d(TAG, "startForeground: " + Long.toString(System.currentTimeMillis()));
            }
            // If startForeground throws, the catch below logs it and this line is skipped, so no
            // observers or receiver are started.
            if (instance != null) {
                new StartObserversTask().execute(instance);
            }
        } catch (Exception e) {
            Log.e(TAG, "StartForeground failed", e);
        }
    }

    public static Intent newIntent(Context context) {
        Intent serviceIntent = new Intent(context, AMActiveProtectionService.class);
        serviceIntent.setPackage("com.obvinia.android");
        return serviceIntent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static synchronized boolean setInstance(AMActiveProtectionService _instance) {
        boolean result = false;
        // Accepts a new instance only when none is set, and always accepts null so onDestroy can
        // clear it. Example: A is created and set, returning true; B created while A is set gets
        // false.
        if (instance == null || _instance == null) {
            instance = _instance;
            result = true;
        }
        return result;
    }

    public static void launchService(Context context, Intent serviceIntent) {
        // An existing instance means the service is already up, so it is not started again; only
        // the updater runs, using that instance's application context.
        if (instance != null) {
            new UpdaterStarterTask().execute(instance.getApplicationContext());
        } else {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Log.d(TAG,
                            "startForegroundService AMActiveProtectionService: " + Long.toString(System.currentTimeMillis()));
                    context.startForegroundService(serviceIntent);
                } else {
                    Log.v(TAG, "Start AMActiveProtectionService");
                    context.startService(serviceIntent);
                }
            } catch (IllegalStateException illegalStateException) {
                Log.e(TAG, "Unable to start AMActiveProtectionService", illegalStateException);
            }
        }
    }

    private void stopWatchers() {
        // iterate over a copy, entries are removed from the map inside the loop
        Set<String> paths;
        synchronized (watchers) {
            paths = new HashSet<>(watchers.keySet());
        }
        for (String path : paths) {
            RecursiveFileObserver watcher = null;
            // Each key is removed under the lock, while stopWatching is called outside it.
            synchronized (watchers) {
                if (watchers.containsKey(path)) {
                    watcher = watchers.remove(path);
                }
            }
            if (watcher != null) {
                watcher.stopWatching();
            }
        }
    }

    @Override
    public void onFileEvent(int event, File file) {
        Log.d(TAG, String.format("Event %s for '%s'",
                describeEvent(event), file.getAbsolutePath()));
        // Any event other than CREATE triggers a scan: directories get a folder scan and
        // everything else a file scan.
        if (event != FileObserver.CREATE) {
            Intent intent = (file.isDirectory()) ?
                            AMScannerIntentService.getScanFolderIntent(AMActiveProtectionService.this, file.getAbsolutePath())
                            :
                            AMScannerIntentService.getScanFileIntent(AMActiveProtectionService.this, file.getAbsolutePath());
            startService(intent);
        }
    }

    void startObservers() {
        try {
            String[] pathsToMonitor = ServiceUtil.getStorageVolumePaths(AMActiveProtectionService.this);
            // A null list means nothing to watch. An exception on any path ends the loop, but
            // paths already added stay in the map, so stopWatchers still stops them.
            if (pathsToMonitor == null) return;
            for (String pathToMonitor : pathsToMonitor) {
                File path = new File(pathToMonitor);
                String absolutePath = path.getAbsolutePath();
                RecursiveFileObserver fileObserver = new RecursiveFileObserver(absolutePath,
                        FileObserver.CLOSE_WRITE, AMActiveProtectionService.this);
                fileObserver.startWatching();
                synchronized (watchers) {
                    watchers.put(absolutePath, fileObserver);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to start observers", e);
        }
    }

    public class StartObserversTask extends AsyncTask {
        StartObserversTask() {
        }

        @Override
        protected Object doInBackground(Object... objects) {
            try {
                Log.d(TAG, "StartObserversTask - starting observers");
                if (instance != null) instance.startObservers();
                IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
                filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
                filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                filter.addDataScheme("package");
                filter.addDataScheme("file");
                filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
                filter.addAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                receiver = new ActiveProtectionReceiver();
                registerReceiver(receiver, filter);
            } catch (Exception e) {
                Log.e(TAG, "Unable to start observers", e);
            }
            return null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (!setInstance(AMActiveProtectionService.this)) return;
        initialize();
        Log.d(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        try {
            Log.d(TAG, "onDestroy");
            stopWatchers();
            // receiver stays null if registration never ran; clearing the instance last lets a
            // later onCreate take over.
            if (receiver != null) unregisterReceiver(receiver);
            receiver = null;
            setInstance(null);
        } catch (Exception e) {
            Log.e(TAG, "Error in onDestroy", e);
        }
    }

    public static class UpdaterStarterTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object... objects) {
            try {
                Log.d(TAG, "AMUpdaterIntentService - starting service");
                // Expects a Context as the first execute argument, as launchService passes; with
                // none it logs and returns.
                Context context = (objects.length > 0) ? (Context)objects[0] : null;
                if (context == null) {
                    Log.e(TAG, "Unable to get service to start AMUpdaterIntentService");
                    return null;
                }

                Intent intent = AMUpdaterIntentService.createIntent(context.getApplicationContext());
                AMUpdaterIntentService.startService(context.getApplicationContext(), intent);
            } catch (Exception e) {
                Log.e(TAG, "Unable to start AMUpdaterIntentService", e);
            }
            return null;
        }
    }

    /**
     * Matches exact values only, so a value combining several event bits yields "unknown".
     */
    private String describeEvent(int event) {
        switch(event) {
            case FileObserver.ACCESS:
                return "Access";
            case FileObserver.ATTRIB:
                return "Atrib";
            case FileObserver.CLOSE_NOWRITE:
                return "Close NoWrite";
            case FileObserver.CLOSE_WRITE:
                return "Close Write";
            case FileObserver.CREATE:
                return "Create";
            case FileObserver.DELETE:
                return "Delete";
            case FileObserver.DELETE_SELF:
                return "Delete Self";
            case FileObserver.MODIFY:
                return "Modify";
            case FileObserver.MOVE_SELF:
                return "Move Self";
            case FileObserver.MOVED_FROM:
                return "Moved from";
            case FileObserver.MOVED_TO:
                return "Moved to";
            case FileObserver.OPEN:
                return "Open";
        }
        return "unknown";
    }
}
