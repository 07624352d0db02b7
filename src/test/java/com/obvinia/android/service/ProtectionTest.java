package com.obvinia.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.FileObserver;

import com.obvinia.android.ActiveProtectionReceiver;
import com.obvinia.android.AMScannerIntentService;
import com.obvinia.android.GlobalVars;
import com.obvinia.device.Host;
import com.obvinia.server.Server;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProtectionTest {
    static final File SAMPLE = new File("stubs/server/data/sample-malware.apk");
    /**
     * Starts at 400 and is incremented for each test, so every test gets its own device id on the
     * shared server, which keeps records across tests.
     */
    private static int nextCid = 400;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private Server server;

    @Before
    public void startProtection() throws Exception {
        server = Server.shared();
        app = RuntimeEnvironment.getApplication();
        Host.boot(app, tmp.getRoot());
        ApiClient.login(app, "user@example.com", "secret");
        // Set after login so the test's own id is the one in use from here on.
        GlobalVars.cid = ++nextCid;
        AMActiveProtectionService.launchService(app, AMActiveProtectionService.newIntent(app));
        Host.waitIdle(app, 10000);
    }

    private static AMActiveProtectionService service() {
        // Reads the private static singleton the service keeps; Host.boot resets it to null for
        // each test.
        return ReflectionHelpers.getStaticField(AMActiveProtectionService.class, "instance");
    }

    /** What MalwareScanner logged: each detection and each finished scan. */
    private static List<String> scans() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MalwareScanner")) {
            lines.add(item.msg);
        }
        return lines;
    }

    private void flagBadPackage() throws Exception {
        Host.install(app, "com.example.bad", SAMPLE);
        Host.waitIdle(app, 10000);
        AMUpdaterIntentService.startService(app, AMUpdaterIntentService.createIntent(app));
        Host.waitIdle(app, 10000);
        // Clearing here drops the lines from the install and the update, so scans() index 0 is the
        // first scan the test itself causes.
        ShadowLog.clear();
    }

    @Test
    public void runsInTheForegroundWatchingStorageAndASecondStartOnlyUpdates() throws Exception {
        AMActiveProtectionService service = service();
        // 95 is the notification id the service is expected to use for its foreground
        // notification.
        assertEquals(95, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // watchers is keyed by absolute folder path, and the storage root must be among the keys.
        Map<String, ?> watchers = ReflectionHelpers.getField(service, "watchers");
        assertTrue(watchers.containsKey(Host.storage.getAbsolutePath()));
        boolean registered = false;
        // OR-ing over every registered receiver makes the assertion pass if any one of them is an
        // ActiveProtectionReceiver.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            registered |= wrapper.broadcastReceiver instanceof ActiveProtectionReceiver;
        }
        assertTrue(registered);

        // The request count is taken before the second launch, so only requests made by that
        // launch are searched. The identity check at 211 shows that no second service was created.
        int updates = server.requests.size();
        AMActiveProtectionService.launchService(app, AMActiveProtectionService.newIntent(app));
        Host.waitIdle(app, 10000);
        assertTrue(service == service());
        assertTrue(server.requests.subList(updates, server.requests.size()).toString().contains("/devicefileupdates"));
    }

    @Test
    public void writtenFilesAndFoldersAreScanned() throws Exception {
        flagBadPackage();

        File written = Host.put("Download/bad.apk", SAMPLE);
        Host.waitIdle(app, 10000);
        // Host.put raises CLOSE_WRITE on the observer of the Download folder. The first logged
        // line is the detection, ahead of the scan's finished line.
        assertEquals("Detected " + written.getAbsolutePath() + ": Trojan", scans().get(0));

        File folder = new File(Host.storage, "moved");
        folder.mkdirs();
        Files.write(new File(folder, "a.txt").toPath(), "a".getBytes());
        ShadowLog.clear();
        // Calling onFileEvent directly with MOVED_TO stands for a folder moved into storage. The
        // expected line shows a mode 2 scan of the folder counting its one file.
        service().onFileEvent(FileObserver.MOVED_TO, folder);
        Host.waitIdle(app, 10000);
        assertTrue(scans().get(0), scans().get(0).contains("(mode 2, " + folder.getAbsolutePath() + ") finished: 0 detected, 1 files"));
    }

    @Test
    public void theReceiverScansPackagesRequestedFilesAndMountedVolumes() throws Exception {
        flagBadPackage();
        File file = Host.put("docs/readme.txt", new File("README.md"));
        Host.waitIdle(app, 10000);
        ShadowLog.clear();

        // The three broadcasts are sent one at a time with waits between, which fixes the log
        // order read below. The replaced package gives a detection and then a mode 5 line, the
        // requested file gives mode 1, and the mounted volume gives mode 2 over the storage root,
        // checked at the last line.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.fromParts("package", "com.example.bad", null)));
        Host.waitIdle(app, 10000);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        Host.waitIdle(app, 10000);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Host.storage)));
        Host.waitIdle(app, 10000);

        List<String> scans = scans();
        assertTrue(scans.get(0).startsWith("Detected "));
        assertTrue(scans.get(1), scans.get(1).contains("(mode 5, com.example.bad) finished: 1 detected, 0 files, 1 packages"));
        assertTrue(scans.get(2), scans.get(2).contains("(mode 1, " + file.getAbsolutePath() + ") finished: 0 detected, 1 files"));
        assertTrue(scans.get(scans.size() - 1), scans.get(scans.size() - 1).contains("(mode 2, " + Host.storage.getAbsolutePath() + ") finished: 0 detected, 1 files"));
    }

    @Test
    public void anIntentWithoutAScanTypeScansNothing() throws Exception {
        ShadowLog.clear();
        // The extra names a file but gives no scan type, so the test expects no scan line at all.
        app.startService(new Intent(app, AMScannerIntentService.class).putExtra(
                "com.obvinia.av.AMScannerIntentService.FILE_NAME", new File("README.md").getAbsolutePath()));
        Host.waitIdle(app, 10000);

        assertTrue(scans().isEmpty());
    }
}
