/*
 * Robolectric tests of scanning from the main screen, run against the shared stub server with a
 * signed-in session. The setup boots the host, signs in, gives each test its own cid and opens the
 * main screen. Helpers install the bad sample as a package, write files under Host.storage, and
 * press a scan button and read the status line. The tests check the summary counts, the detection
 * text, the rows saved through DatabaseHelper, the server's record of the upload, the detection
 * broadcast, cancelling, the history order and the scheduled-scan broadcast. Driving
 * MalwareScanner directly, they also check exclusions, whitelisting and read errors.
 */
package com.obvinia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obvinia.android.service.ApiClient;
import com.obvinia.device.Host;
import com.obvinia.server.Server;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * The path is relative to the working directory of the test run. The same sample is used both
     * as an installed package and as a plain file.
     */
    static final File SAMPLE = new File("stubs/server/data/sample-malware.apk");
    /**
     * This is static and raised in each setup, so the tests get cids 101, 102 and so on, and
     * server.device(cid) holds only the current test's uploads even though the server is shared.
     * SettingsTest counts from 300, so the two classes' cids do not meet.
     */
    private static int nextCid = 100;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private Server server;
    private MainActivity main;

    @Before
    public void startRegistered() throws Exception {
        server = Server.shared();
        app = RuntimeEnvironment.getApplication();
        Host.boot(app, tmp.getRoot());
        // Signing in comes before the main screen opens, so the screen starts with a session.
        ApiClient.login(app, "user@example.com", "secret");
        GlobalVars.cid = ++nextCid;
        main = Host.openMainScreen(app);
    }

    /** Installs the known-bad sample as a package and lets the updater learn its status. */
    private void installBadPackage() throws Exception {
        Host.install(app, "com.example.bad", SAMPLE);
        main.findViewById(R.id.btn_UpdateDefs).performClick();
        Host.waitIdle(app, 10000);
    }

    private String scan(int button) throws Exception {
        main.findViewById(button).performClick();
        Host.waitIdle(app, 30000);
        // The caller treats this as the finished summary with its three counts.
        return text(R.id.tvStatusLine);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private File file(String path, String content) throws Exception {
        // Paths are relative to Host.storage. Parent folders are created so that nested paths such
        // as Download/bad.apk work.
        File file = new File(Host.storage, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void packagesScanDetectsSavesUploadsAndBroadcasts() throws Exception {
        installBadPackage();

        String summary = scan(R.id.btn_ScanPackages);

        // The 2 applications are the bad package and the app's own package, which the exclusion
        // test below shows as the only package left once com.example.bad is excluded. A package
        // scan reads no storage files, so Files scanned is 0.
        assertTrue(summary, summary.contains("Infections found: 1\nApplications scanned: 2\nFiles scanned: 0"));
        String apk = new File(tmp.getRoot(), "apps/com.example.bad.apk").getAbsolutePath();
        // A package detection reads "package->apk path: description [category]". The apk copy is
        // expected under apps/ in the temporary root.
        assertEquals("com.example.bad->" + apk + ": Trojan [Trojan]", text(R.id.tvDetections).trim());

        DatabaseHelper helper = new DatabaseHelper(app);
        SQLiteDatabase db = helper.getReadableDatabase();
        List<ContentValues> scans = helper.getScans(db);
        // The only saved scan is at index 0, and its infections are looked up by that scan's _id
        // together with the current cid.
        ContentValues infection = helper.getInfections(db, scans.get(0).getAsLong("_id"), GlobalVars.cid).get(0);
        db.close();
        assertEquals(1, (int) scans.get(0).getAsInteger("infections"));
        assertEquals("Trojan", infection.getAsString("description"));
        // The type column holds the numeric id that AMService.getCategoryId gives for the category
        // name.
        assertEquals(AMService.getCategoryId("Trojan"), (int) infection.getAsInteger("type"));

        JSONObject upload = server.device(GlobalVars.cid).scans.get(0);
        assertEquals(2, upload.getJSONObject("scan").getInt("packages_scanned"));
        assertEquals("Trojan", upload.getJSONArray("infections").getJSONObject(0).getString("description"));
        // The thread named for UploadDataService must have ended within the bound, so the upload
        // checked above has finished and is not just queued.
        assertTrue(Host.threadsEnded("IntentService[UploadDataService]", 5000));

        List<Intent> detected = new ArrayList<>();
        // Only ACTION_PACKAGE_DETECTED intents are kept. Exactly one is expected, and its location
        // extra carries the package name, not the apk path.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (MalwareIntents.ACTION_PACKAGE_DETECTED.equals(intent.getAction())) {
                detected.add(intent);
            }
        }
        assertEquals(1, detected.size());
        assertEquals("com.example.bad", detected.get(0).getStringExtra("location"));
    }

    @Test
    public void downloadsAndDeviceScansScanTheirFiles() throws Exception {
        installBadPackage();
        File bad = file("Download/bad.apk", new String(Files.readAllBytes(SAMPLE.toPath()), "UTF-8"));
        file("docs/readme.txt", "clean");

        // The downloads scan counts only Download/bad.apk (1 file). docs/readme.txt is left out,
        // and a file detection has no package prefix.
        String downloads = scan(R.id.btn_ScanDownloads);
        assertTrue(downloads, downloads.startsWith("Scan downloads finished"));
        assertTrue(downloads, downloads.contains("Infections found: 1\nApplications scanned: 0\nFiles scanned: 1"));
        assertEquals(bad.getAbsolutePath() + ": Trojan [Trojan]", text(R.id.tvDetections).trim());

        String device = scan(R.id.btn_ScanDevice);
        // A device scan counts both written files, bad.apk and readme.txt, for 2.
        assertTrue(device, device.contains("Infections found: 1\nApplications scanned: 0\nFiles scanned: 2"));
    }

    @Test
    public void quickScanTakesSystemAppsAndExcludesSystem() throws Exception {
        PackageInfo system = new PackageInfo();
        system.packageName = "com.example.system";
        system.applicationInfo = new ApplicationInfo();
        system.applicationInfo.packageName = system.packageName;
        system.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        system.applicationInfo.sourceDir = file("system.apk", "system app").getAbsolutePath();
        // The shadow package manager registers a package with FLAG_SYSTEM whose sourceDir points
        // at a stub file.
        shadowOf(app.getPackageManager()).installPackage(system);

        assertTrue(scan(R.id.btn_ScanPackages).contains("Applications scanned: 1\n"));
        // The regular packages scan reports 1 application and the quick scan reports 2, so the
        // system package is counted only by the quick scan.
        assertTrue(scan(R.id.btn_QuickScanPackages).contains("Applications scanned: 2\n"));

        ExclusionList exclusions = new ExclusionList();
        exclusions.load(app);
        // The exclusion list that the app loads must contain /system.
        assertTrue(exclusions.isFolderExcluded("/system"));
    }

    @Test
    public void cancelStopsTheScanAndReturnsToIdle() throws Exception {
        // 2000 files make the device scan long enough that the second click, made right away,
        // arrives while it is still running.
        for (int i = 0; i < 2000; i++) {
            file("many/" + i + ".txt", "file " + i);
        }
        Button device = main.findViewById(R.id.btn_ScanDevice);
        device.performClick();
        // While its scan runs, the button reads Cancel, and clicking it again cancels the scan.
        assertEquals("Cancel", device.getText().toString());
        device.performClick();
        Host.waitIdle(app, 30000);

        String summary = text(R.id.tvStatusLine);
        // (?s) lets .* cross newlines, so the whole summary is replaced by the captured number.
        // For example, "Infections found: 0\nApplications scanned: 0\nFiles scanned: 512" becomes
        // "512".
        long scanned = Long.parseLong(summary.replaceAll("(?s).*Files scanned: (\\d+).*", "$1"));
        assertTrue(summary, scanned < 2000);
        assertEquals("Scan device", device.getText().toString());
        // After cancelling, all four scan buttons must be enabled again.
        for (int id : new int[]{R.id.btn_QuickScanPackages, R.id.btn_ScanPackages, R.id.btn_ScanDownloads, R.id.btn_ScanDevice}) {
            assertTrue(main.findViewById(id).isEnabled());
        }
    }

    @Test
    public void scanHistoryListsTheSavedScansNewestFirst() throws Exception {
        file("docs/a.txt", "a");
        scan(R.id.btn_ScanPackages);
        // The packages scan runs first, so newest-first order puts the device scan (1 file) at
        // position 0 and the packages scan (1 application) at position 1.
        scan(R.id.btn_ScanDevice);

        ScanHistoryActivity history = (ScanHistoryActivity) Host.launch(ScanHistoryActivity.class, new Intent(app, ScanHistoryActivity.class));
        ListView list = history.getListView();
        assertEquals(2, list.getCount());
        assertTrue(list.getItemAtPosition(0).toString().endsWith(": 0 infections, 0 applications, 1 files scanned"));
        assertTrue(list.getItemAtPosition(1).toString().endsWith(": 0 infections, 1 applications, 0 files scanned"));
    }

    @Test
    public void scheduledScanBroadcastStartsTheStoredScanType() throws Exception {
        // The scan type is committed synchronously, so it is stored before the broadcast asks for
        // the stored type.
        app.getSharedPreferences("scanEngine", 0).edit().putString("scanType", "downloads").commit();

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.obvinia.av.SCAN"));
        Host.waitIdle(app, 30000);

        assertTrue(text(R.id.tvStatusLine).startsWith("Scan downloads finished"));
    }

    /** Records each callback of a scan. */
    static class Recorder implements ScanCallback {
        final List<String> calls = new ArrayList<>();

        public void onScanStarted(MalwareScanner scanner) {
            calls.add("started");
        }

        public void onInfectionFound(MalwareScanner scanner, String path) {
            calls.add("infection " + path);
        }

        public void onFileScanned(MalwareScanner scanner, String path) {
            calls.add("file " + path);
        }

        public void onPackageScanned(MalwareScanner scanner, String packageName) {
            calls.add("package " + packageName);
        }

        public void onScanError(MalwareScanner scanner, String message) {
            // The scanner's current file is recorded instead of the message, so the test can match
            // the path that failed.
            calls.add("error " + scanner.getCurrentFile());
        }

        public void onScanFinished(MalwareScanner scanner) {
            calls.add("finished");
        }
    }

    @Test
    public void exclusionsAreSkippedAndAnUnreadableFileIsAnError() throws Exception {
        installBadPackage();
        File kept = file("docs/kept.txt", "kept");
        File white = file("docs/white.txt", "white");
        file("skip/inner.txt", "skipped");
        File broken = new File(Host.storage, "docs/broken");
        // A symbolic link to a file that does not exist cannot be read, and it is expected to come
        // out as an error.
        Files.createSymbolicLink(broken.toPath(), new File(Host.storage, "missing").toPath());

        Recorder recorder = new Recorder();
        MalwareScanner scanner = new MalwareScanner(1, recorder);
        scanner.reset();
        scanner.setContext(app);
        scanner.setScanMode(2);
        // With mode 2 and a folder path, the expected calls show the scanner walking the storage
        // folder.
        scanner.setFolderPath(Host.storage.getAbsolutePath());
        scanner.setExcludedPaths(new Vector<>(List.of(new File(Host.storage, "skip").getAbsolutePath())));
        scanner.setWhitelistedFiles(new Vector<>(List.of(white.getAbsolutePath())));
        Host.offMain(scanner::run);
        // broken produces an error and kept.txt is scanned. white.txt (whitelisted) and
        // skip/inner.txt (in an excluded folder) produce no callback, and nothing is reported as
        // infected.
        assertEquals(List.of("started", "error " + broken.getAbsolutePath(), "file " + kept.getAbsolutePath(), "finished"),
                recorder.calls);

        recorder.calls.clear();
        scanner.reset();
        // With mode 3 and com.example.bad excluded, the expected calls show only the app's own
        // package being scanned.
        scanner.setScanMode(3);
        scanner.setExcludedPackages(new Vector<>(List.of("com.example.bad")));
        Host.offMain(scanner::run);
        assertEquals(List.of("started", "package com.obvinia.android", "finished"), recorder.calls);
        assertFalse(recorder.calls.contains("infection"));
    }
}
