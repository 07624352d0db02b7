/*
 * The host's part of running the app on Robolectric, a stand-in for the Android device: storage
 * and a Downloads folder, this app's uid and permissions, installed packages with their APK as
 * sourceDir, activities started and finished, services bound and started with their intents,
 * background work, alarms, jobs, the file events the OS would raise, the default account that
 * Play services' sign-in keeps and the Android Keystore.
 */
package com.obvinia.device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.FileObserver;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.support.v4.content.LocalBroadcastManager;

import com.obvinia.android.AMService;
import com.obvinia.android.GlobalVars;
import com.obvinia.android.MainActivity;
import com.obvinia.android.data.AMDatabase;
import com.obvinia.android.service.AMUpdaterIntentService;
import com.obvinia.android.service.UploadDataService;
import com.obvinia.android.WorkerThread;
import com.obvinia.android.service.AMActiveProtectionService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Host {
    /** The device's storage volume. */
    public static File storage;

    private static File apps;
    private static Signature signature;
    private static final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static final List<String> opened = new ArrayList<>();
    private static int startIds = 0;
    /** Runs AsyncTasks one at a time, as Android's default executor does, where the host can see them. */
    private static final ThreadPoolExecutor background =
            new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * Gives the device a new keystore and a storage volume with a Downloads folder in the folder,
     * registers this app's uid and its APK, and grants the permissions it asks for.
     */
    public static void boot(Application app, File folder) {
        newProcess();
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStore());
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        storage = new File(folder, "storage");
        apps = new File(folder, "apps");
        storage.mkdirs();
        apps.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        ShadowEnvironment.addExternalDir(storage.getAbsolutePath());
        new File(storage, "Download").mkdirs();
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("storage", storage, "Storage", UserHandle.getUserHandleForUid(Process.myUid()), "mounted")
                        .setIsRemovable(true).build());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS, "android.permission.QUERY_ALL_PACKAGES");
        ShadowPausedAsyncTask.overrideExecutor(background);
        try {
            PackageInfo self = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            File apk = new File(apps, app.getPackageName() + ".apk");
            Files.copy(new File("target/resources.ap_").toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
            self.applicationInfo.sourceDir = apk.getAbsolutePath();
            self.signatures = new Signature[]{signature()};
            shadowOf(app.getPackageManager()).installPackage(self);
            app.getPackageManager().setInstallerPackageName(self.packageName, "com.android.shell");
        } catch (Exception e) {
            throw new IllegalStateException("Cannot install the app's own package", e);
        }
    }

    /** The app's process-wide state starts empty, as in a new process. */
    private static void newProcess() {
        activities.clear();
        services.clear();
        opened.clear();
        for (Class<?> cls : new Class<?>[]{AMDatabase.class, AMService.class, AMActiveProtectionService.class,
                AMUpdaterIntentService.class, UploadDataService.class}) {
            ReflectionHelpers.setStaticField(cls, "instance", null);
        }
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        GlobalVars.uid = 0;
        GlobalVars.cid = 0;
        GlobalVars.token = null;
        GlobalVars.imei = null;
        GlobalVars.lastCheckTime = null;
        AMService.setCategories(new ArrayList<String>());
    }

    /** Creates AMService and hands its binder to every bindService call for it. */
    public static AMService bindScanService(Application app) {
        ServiceController<AMService> controller = Robolectric.buildService(AMService.class).create();
        services.put(AMService.class, controller);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AMService.class),
                controller.get().onBind(null));
        return controller.get();
    }

    /** Opens the main screen first, with AMService bound, and lets its start-up work finish. */
    public static MainActivity openMainScreen(Application app) throws InterruptedException {
        bindScanService(app);
        MainActivity main = (MainActivity) launch(MainActivity.class, new Intent(app, MainActivity.class));
        waitIdle(app, 10000);
        return main;
    }

    /**
     * Launches the activity. The screens after the launcher's bind AMService, which the OS creates
     * on that first bind.
     */
    public static Activity launch(Class<? extends Activity> activity, Intent intent) {
        if (!activities.isEmpty() && !services.containsKey(AMService.class)) {
            bindScanService(RuntimeEnvironment.getApplication());
        }
        if (!activities.isEmpty()) {
            activities.peek().pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, intent).setup();
        activities.push(controller);
        return controller.get();
    }

    /** The activity on top, or null. */
    public static Activity current() {
        return activities.isEmpty() ? null : activities.peek().get();
    }

    /** Intents for other apps (pages, system settings) since the last call. */
    public static List<String> takeOpened() {
        List<String> taken = new ArrayList<>(opened);
        opened.clear();
        return taken;
    }

    /** One round of the host's work: posted messages, started activities and services, finished ones. */
    @SuppressWarnings("unchecked")
    public static void pump(Application app) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent started;
        // Robolectric hands out the most recent start first.
        Deque<Intent> starts = new ArrayDeque<>();
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            starts.push(started);
        }
        for (Intent intent : starts) {
            started = intent;
            Class<?> cls = componentClass(started.getComponent());
            if (cls != null && Activity.class.isAssignableFrom(cls)) {
                launch((Class<? extends Activity>) cls, started);
            } else {
                opened.add(started.toUri(0));
            }
        }
        while (!activities.isEmpty() && activities.peek().get().isFinishing()) {
            activities.pop().pause().stop().destroy();
            if (!activities.isEmpty()) {
                activities.peek().restart().start().resume().visible();
            }
        }
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            startService(started);
        }
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
            Service service = entry.getValue().get();
            if (service instanceof IntentService && shadowOf(service).isStoppedBySelf()
                    && shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).isIdle()) {
                entry.getValue().destroy();
                services.remove(entry.getKey());
            }
        }
    }

    private static Class<?> componentClass(ComponentName component) {
        try {
            return component == null ? null : Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static void startService(Intent intent) {
        Class<? extends Service> cls = (Class<? extends Service>) componentClass(intent.getComponent());
        if (cls == null) {
            return;
        }
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls, intent).create();
            services.put(cls, controller);
        }
        // Start flags are always 0, so a start is never marked as redelivered or retried, as
        // Android can mark it.
        controller.withIntent(intent).startCommand(0, ++startIds);
    }

    /** Whether background tasks, running intent services and scan threads are done. */
    public static boolean idle(Application app) {
        if (background.getActiveCount() > 0 || !background.getQueue().isEmpty()) {
            return false;
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            if (controller.get() instanceof IntentService) {
                return false;
            }
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof WorkerThread && thread.isAlive()) {
                return false;
            }
        }
        return shadowOf(Looper.getMainLooper()).isIdle() && shadowOf(app).peekNextStartedService() == null;
    }

    /** Whether every thread of that name has ended, waiting for each up to the time. */
    public static boolean threadsEnded(String name, long millis) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name)) {
                thread.join(millis);
                if (thread.isAlive()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Runs the work on a thread of its own and returns its result: the persistence library refuses
     * database work on the main thread, which is where the tests run.
     */
    public static <T> T offMain(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task, "offMain").start();
        return task.get(30, TimeUnit.SECONDS);
    }

    /** The same for work without a result. */
    public static void offMain(Runnable work) throws Exception {
        offMain(Executors.callable(work));
    }

    /** Pumps until the app is idle or the time is up. */
    public static void waitIdle(Application app, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            pump(app);
            quiet = idle(app) ? quiet + 1 : 0;
            Thread.sleep(50);
        }
    }

    /**
     * Installs a package with a copy of the APK as its sourceDir, signed with the device's test
     * certificate and installed as adb installs, and broadcasts that it was added or replaced.
     */
    public static void install(Application app, String packageName, File apkFile) throws Exception {
        PackageManager pm = app.getPackageManager();
        boolean replaced;
        try {
            pm.getPackageInfo(packageName, 0);
            replaced = true;
        } catch (PackageManager.NameNotFoundException e) {
            replaced = false;
        }
        File apk = new File(apps, packageName + ".apk");
        Files.copy(apkFile.toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Every package gets version code 1 and version name 1.0 whatever the APK holds, where
        // Android reads both from the APK's manifest.
        info.setLongVersionCode(1);
        info.versionName = "1.0";
        info.firstInstallTime = info.lastUpdateTime = System.currentTimeMillis();
        info.signatures = new Signature[]{signature()};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        info.applicationInfo.nonLocalizedLabel = packageName;
        shadowOf(pm).installPackage(info);
        pm.setInstallerPackageName(packageName, "com.android.shell");
        app.sendBroadcast(new Intent(replaced ? Intent.ACTION_PACKAGE_REPLACED : Intent.ACTION_PACKAGE_ADDED,
                Uri.fromParts("package", packageName, null)));
    }

    /** The device's test signing certificate, made once with the JDK's keytool. */
    private static Signature signature() throws IOException, InterruptedException {
        if (signature == null) {
            File store = new File(apps, "test.keystore");
            File cert = new File(apps, "test.cer");
            String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
            if (!cert.exists()) {
                run(keytool, "-genkeypair", "-keystore", store.getPath(), "-storepass", "android", "-alias", "test",
                        "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Test Developer", "-validity", "3650");
                run(keytool, "-exportcert", "-keystore", store.getPath(), "-storepass", "android", "-alias", "test",
                        "-file", cert.getPath());
            }
            signature = new Signature(Files.readAllBytes(cert.toPath()));
        }
        return signature;
    }

    private static void run(String... command) throws IOException, InterruptedException {
        java.lang.Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) {
            throw new IOException("Failed: " + String.join(" ", command));
        }
    }

    /**
     * Copies a file onto the device storage and raises the event the OS raises once a file is
     * written: CLOSE_WRITE on the observers watching its folder.
     */
    @SuppressWarnings("unchecked")
    public static File put(String path, File source) throws IOException {
        File target = new File(storage, path);
        target.getParentFile().mkdirs();
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Object service = ReflectionHelpers.getStaticField(AMActiveProtectionService.class, "instance");
        if (service != null) {
            Map<String, Object> watchers = ReflectionHelpers.getField(service, "watchers");
            for (Object watcher : new ArrayList<>(watchers.values())) {
                Map<String, FileObserver> folders = ReflectionHelpers.getField(watcher, "observers");
                FileObserver observer = folders.get(target.getParentFile().getAbsolutePath());
                if (observer != null) {
                    // Only CLOSE_WRITE is delivered, straight to the observer of the file's own
                    // folder, whatever its event mask. A real write also raises CREATE and MODIFY
                    // first, and FileObserver passes on only the events in its mask.
                    observer.onEvent(FileObserver.CLOSE_WRITE, target.getName());
                }
            }
        }
        return target;
    }

    /** Fires every scheduled alarm; returns how many. */
    public static int fireAlarms(Application app) {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = new ArrayList<>(alarms.getScheduledAlarms());
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            alarms.fireAlarm(alarm);
        }
        return scheduled.size();
    }

    /** Runs every scheduled job's service once; returns how many. */
    @SuppressWarnings("unchecked")
    public static int runJobs(Application app) {
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        for (JobInfo job : jobs) {
            ServiceController<? extends JobService> controller =
                    Robolectric.buildService((Class<? extends JobService>) componentClass(job.getService())).create();
            // The job gets null JobParameters, where JobScheduler always passes them. Its service
            // is destroyed as soon as onStartJob returns, even if it returned true to go on
            // working.
            controller.get().onStartJob(null);
            controller.destroy();
        }
        return jobs.size();
    }

    /** Stores an account as the default one, where Play services' sign-in keeps it. */
    public static void storeSignInAccount(Application app, String id, String json) {
        app.getSharedPreferences("com.google.android.gms.signin", 0).edit()
                .putString("defaultGoogleSignInAccount", id).putString("googleSignInAccount:" + id, json).commit();
    }
}
