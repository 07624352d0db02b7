/*
 * Tests the updater path, where AMUpdaterIntentService runs through
 * ScannerConnection.updateService or the periodic job. It records installed packages in
 * AMDatabase, reports them to the shared Server and syncs whitelists, failed deletes, categories
 * and samples. Each test boots a new Host device, signs in and takes a fresh cid, so
 * server.device(cid) and requests() see only its own traffic. Database reads go through
 * Host.offMain because the persistence library refuses main-thread queries. Tests that point
 * obvinia.api.url at a failing or separate server restore it in finally, so later tests still
 * reach the shared server.
 */
package com.obvinia.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.obvinia.android.AMService;
import com.obvinia.android.GlobalVars;
import com.obvinia.android.ScannerConnection;
import com.obvinia.android.data.AMDatabase;
import com.obvinia.android.data.PackageRecord;
import com.obvinia.android.data.UserPackage;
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
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    static final File SAMPLE = new File("stubs/server/data/sample-malware.apk");
    /**
     * A range separate from ProtectionTest's, which starts at 400, so the two test classes never
     * share a device id on the shared server.
     */
    private static int nextCid = 200;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private Server server;
    private AMDatabase db;

    @Before
    public void boot() throws Exception {
        server = Server.shared();
        app = RuntimeEnvironment.getApplication();
        Host.boot(app, tmp.getRoot());
        ApiClient.login(app, "user@example.com", "secret");
        GlobalVars.cid = ++nextCid;
        db = AMDatabase.getInstance(app);
    }

    private void install(String packageName, String content) throws Exception {
        // tmp.newFile gives a unique file each call. Different content gives different APK bytes
        // and so a different sha for the same package.
        File apk = tmp.newFile();
        Files.write(apk.toPath(), content.getBytes("UTF-8"));
        Host.install(app, packageName, apk);
    }

    /** What the app does at its start and on "Update definitions". */
    private void update() throws Exception {
        new ScannerConnection().updateService(app);
        // Twice the wait other calls use, since one update makes several requests.
        Host.waitIdle(app, 20000);
    }

    private void periodicJob() throws Exception {
        // Host.runJobs then runs each pending job's service once, directly, instead of waiting for
        // the schedule.
        ServiceUtil.schedulePeriodicUpdate(app, 1000);
        Host.runJobs(app);
        Host.waitIdle(app, 20000);
    }

    private List<String> requests(String path) {
        List<String> found = new ArrayList<>();
        // Holds the list's lock while iterating, since server threads may record requests during
        // the loop.
        synchronized (server.requests) {
            for (String request : server.requests) {
                // The trailing space makes the match exact: "/devicefiles" matches "/devicefiles
                // {...}" but not "/devicefilesync" or "/devicefileupdates". The cid filter drops
                // other tests' requests.
                if (request.startsWith(path + " ") && request.contains("\"cid\":" + GlobalVars.cid)) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    @Test
    public void inventoryIsRecordedReportedInBatchesAndUpdated() throws Exception {
        Host.install(app, "com.example.bad", SAMPLE);
        // 24 apps plus the sample plus the app's own package installed by Host.boot gives the 26
        // files expected at 360. These are expected to arrive in 2 /devicefiles batches.
        for (int i = 0; i < 24; i++) {
            install("com.example.app" + i, "app " + i);
        }

        update();

        assertEquals(2, requests("/devicefiles").size());
        assertEquals(26, server.device(GlobalVars.cid).files.size());
        assertFalse(server.device(GlobalVars.cid).details.isEmpty());
        PackageRecord bad = Host.offMain(() -> db.packageRecordDao().findByNameAndVersion("com.example.bad", 1));
        // Status 3 and the category come from the server's verdict on the sample's sha.
        assertEquals(3, bad.getStatus());
        assertEquals("Trojan", bad.getCategory());
        // The installer name that Host.install sets for every package.
        assertEquals("com.android.shell", bad.getSource());
        assertEquals(SAMPLE.length(), (long) bad.getTimestamp());
        // The subject comes from the certificate Host generates with keytool, whose name is
        // CN=Test Developer.
        assertTrue(Host.offMain(() -> db.publicKeyDao().getByPkeyId(bad.getPkeyId())).getSubject().contains("Test Developer"));
        // The tracker the server stored for this file is expected to be kept both in the
        // loginPrefs preferences and in GlobalVars.
        long tracker = server.device(GlobalVars.cid).files.get(bad.getSha()).getLong("tracker");
        assertEquals(tracker, app.getSharedPreferences("loginPrefs", 0).getLong("lastServerCheck", 0));
        assertEquals(tracker, (long) GlobalVars.lastCheckTime);
    }

    @Test
    public void appsWhoseReportFailedAreReportedAtTheNextUpdateAndEachRunEndsItsThread() throws Exception {
        install("com.example.app", "app");
        String shared = System.getProperty("obvinia.api.url");
        try {
            // With "/down" appended, every request of the first update fails. The second update at
            // 383 must then report the app that was left unreported.
            System.setProperty("obvinia.api.url", server.url() + "/down");
            update();
        } finally {
            System.setProperty("obvinia.api.url", shared);
        }
        update();

        String sha = Host.offMain(() -> db.packageRecordDao().findByNameAndVersion("com.example.app", 1)).getSha();
        assertTrue(server.device(GlobalVars.cid).files.containsKey(sha));
        // Each update runs the IntentService on a thread of that name; every such thread must end
        // within 5 seconds.
        assertTrue(Host.threadsEnded("IntentService[AMUpdaterIntentService]", 5000));
    }

    @Test
    public void changedApkIsSentAgainAndRemovedPackagesAreSyncedAway() throws Exception {
        install("com.example.app", "first build");
        update();
        // Host.install always uses version code 1, so both builds are found by the same name and
        // version, and only the sha differs.
        String first = Host.offMain(() -> db.packageRecordDao().findByNameAndVersion("com.example.app", 1)).getSha();

        install("com.example.app", "second build");
        update();
        String second = Host.offMain(() -> db.packageRecordDao().findByNameAndVersion("com.example.app", 1)).getSha();
        assertFalse(first.equals(second));
        assertTrue(server.device(GlobalVars.cid).files.containsKey(first));
        assertTrue(server.device(GlobalVars.cid).files.containsKey(second));

        // Removing through the shadow sends no broadcast, so the next update has to notice the
        // removal by itself.
        shadowOf(app.getPackageManager()).deletePackage("com.example.app");
        update();
        // The local record is gone after the update, while the server keeps both shas until the
        // periodic sync at 406.
        assertNull(Host.offMain(() -> db.packageRecordDao().findBySha(second)));
        periodicJob();

        assertFalse(server.device(GlobalVars.cid).files.containsKey(first));
        assertFalse(server.device(GlobalVars.cid).files.containsKey(second));
        // The one file left is the app's own package.
        assertEquals(1, server.device(GlobalVars.cid).files.size());
    }

    @Test
    public void periodicSyncSendsOnlyWhatItHas() throws Exception {
        periodicJob();
        // With an empty database, only the fetch of the server's sync list is expected; the three
        // upload requests are skipped when there is nothing to send.
        assertEquals(1, requests("/getdevicefilesync").size());
        assertTrue(requests("/devicefilesync").isEmpty());
        assertTrue(requests("/syncuserwhitelist").isEmpty());
        assertTrue(requests("/syncdevicefaileddelete").isEmpty());

        Host.offMain(() -> db.userPackageDao().insert(new UserPackage(0, "com.example.trusted", 1, "trustedSha", null, null, (short) 1, null, null)));
        // The failed_delete row is written with raw SQL straight into the database file named
        // am_database.
        android.database.sqlite.SQLiteDatabase file = android.database.sqlite.SQLiteDatabase.openDatabase(
                app.getDatabasePath("am_database").getPath(), null, 0);
        file.execSQL("INSERT INTO failed_delete (file_name) VALUES ('/storage/bad.apk')");
        file.close();
        periodicJob();

        assertEquals("trustedSha", server.device(GlobalVars.cid).userWhitelist.getString(0));
        assertEquals("/storage/bad.apk", server.device(GlobalVars.cid).failedDeletes.getString(0));
    }

    @Test
    public void categoriesArePaddedCachedAndReadBackWhenTheServerIsDown() throws Exception {
        File data = tmp.newFolder("data");
        for (String name : new String[]{"accounts.txt", "malware.txt"}) {
            // Accounts and malware are copied so sign-in and verdicts still work, while categories
            // are replaced by ids 1 and 4 only.
            Files.copy(new File(Server.DEFAULT_DATA, name).toPath(), new File(data, name).toPath());
        }
        // Ids are 1-based and gaps are padded with "Unknown". The list becomes None, Unknown,
        // Unknown, Trojan, so index 3 is Trojan, index 1 is Unknown, and 4 rows are cached.
        Files.write(new File(data, "categories.txt").toPath(), Arrays.asList("1 None", "4 Trojan"));
        Server gapped = Server.start(0, data);
        String shared = System.getProperty("obvinia.api.url");
        try {
            System.setProperty("obvinia.api.url", gapped.url());
            ApiClient.login(app, "user@example.com", "secret");
            // Creating and binding AMService is what fetches the categories from the separate
            // server.
            Host.bindScanService(app);
            Host.waitIdle(app, 10000);
            assertEquals("Trojan", AMService.getCategoryName(3));
            assertEquals("Unknown", AMService.getCategoryName(1));

            // Emptying the in-memory list and stopping the server makes fetchCategories fall back
            // to the 4 rows cached in the database.
            AMService.setCategories(new ArrayList<String>());
            gapped.stop();
            Host.offMain(AMService::fetchCategories);
            assertEquals(4, Host.offMain(() -> db.malwareCategoryDao().getAll()).size());
            assertEquals("None", AMService.getCategoryName(0));
            assertEquals("Unknown", AMService.getCategoryName(2));
            assertEquals("Trojan", AMService.getCategoryName(3));
        } finally {
            System.setProperty("obvinia.api.url", shared);
        }
    }

    @Test
    public void anUpdateForAnUnknownShaChangesNothing() throws Exception {
        install("com.example.app", "clean");
        update();

        Host.offMain(() -> db.packageRecordDao().updateStatus("unknownSha", (short) 3, "Trojan"));

        assertTrue(Host.offMain(() -> db.packageRecordDao().getAll()).isEmpty());
    }

    @Test
    public void aRequestedSampleGoesToS3AndItsCompletionIsNotified() throws Exception {
        Host.install(app, "com.example.bad", SAMPLE);
        update();
        String sha = Host.offMain(() -> db.packageRecordDao().findByNameAndVersion("com.example.bad", 1)).getSha();
        // Lets any background work the update started settle before the upload is run by hand.
        Host.waitIdle(app, 5000);

        UploadFileTask task = new UploadFileTask(app, app.getPackageManager().getApplicationInfo("com.example.bad", 0).sourceDir, sha, true, false);
        task.run();
        // Calls the transfer listener directly with COMPLETED, the way the S3 transfer utility
        // would report a finished upload.
        task.onStateChanged(1, TransferState.COMPLETED);
        // The notification arrives asynchronously, so this polls at most 100 × 50 ms, which is 5
        // seconds.
        for (int i = 0; i < 100 && server.device(GlobalVars.cid).samples.isEmpty(); i++) {
            Thread.sleep(50);
        }

        JSONObject sample = server.device(GlobalVars.cid).samples.get(0);
        assertEquals(sha, sample.getString("sha"));
        assertEquals(1, sample.getInt("isPkg"));
        // The expected key is the hex of the base64-decoded sha, then "/", then the package name
        // with ".apk".
        assertEquals(EncodingUtil.toHex(EncodingUtil.base64Decode(sha), true) + "/com.example.bad.apk", sample.getString("s3key"));
    }
}
