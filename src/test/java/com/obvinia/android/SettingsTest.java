/*
 * Robolectric tests of the settings screen, opened from the main screen's options menu with a
 * signed-in session against the shared stub server. openSettings returns the PreferenceFragment
 * shown at android.R.id.content. The tests change its preferences directly and then read the
 * scanEngine preferences, the alarms the shadow AlarmManager holds, the schedule the server
 * recorded for the cid, and the excluded-app rows in AMDatabase. One test fires the alarm and
 * listens for the local scan broadcast. Another checks that opening the main screen copies the
 * server's schedule into scanEngine.
 */
package com.obvinia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;

import com.android.internal.view.menu.MenuBuilder;
import com.obvinia.android.data.AMDatabase;
import com.obvinia.android.data.UserPackage;
import com.obvinia.android.service.ApiClient;
import com.obvinia.device.Host;
import com.obvinia.server.Server;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * This is raised in each setup, so every test in the class posts under its own cid, starting
     * at 301.
     */
    private static int nextCid = 300;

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
        ApiClient.login(app, "user@example.com", "secret");
        GlobalVars.cid = ++nextCid;
        main = Host.openMainScreen(app);
    }

    private PreferenceFragment openSettings() throws Exception {
        MenuBuilder menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        menu.performIdentifierAction(R.id.menu_settings, 0);
        Host.waitIdle(app, 5000);
        assertTrue(Host.current() instanceof AMPreferences);
        // The cast assumes the settings content is a PreferenceFragment placed at
        // android.R.id.content.
        return (PreferenceFragment) Host.current().getFragmentManager().findFragmentById(android.R.id.content);
    }

    private SharedPreferences scanEngine() {
        return app.getSharedPreferences("scanEngine", 0);
    }

    @Test
    public void settingsChangesAreMirroredIntoScanEngine() throws Exception {
        PreferenceFragment settings = openSettings();

        ((CheckBoxPreference) settings.findPreference("enablePua")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("updatePolicy")).setChecked(false);
        ((CheckBoxPreference) settings.findPreference("saveReport")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("emailReport")).setChecked(false);

        // The checkboxes must be copied into scanEngine under the same keys. updatePolicy is the
        // exception: it is stored as an int, and unchecked gives 1.
        assertTrue(scanEngine().getBoolean("enablePua", false));
        assertEquals(1, scanEngine().getInt("updatePolicy", 0));
        assertTrue(scanEngine().getBoolean("saveReport", false));
        assertFalse(scanEngine().getBoolean("emailReport", true));
    }

    @Test
    public void aNewScheduleSetsOneAlarmAndPostsTheSchedule() throws Exception {
        PreferenceFragment settings = openSettings();

        ((ListPreference) settings.findPreference("schedule")).setValue("12");
        ((ListPreference) settings.findPreference("schedule")).setValue("6");
        Host.waitIdle(app, 5000);

        // Choosing 12 and then 6 must leave exactly one alarm, so the later choice replaces the
        // earlier one.
        assertEquals(6, scanEngine().getInt("schedule", 0));
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        // The repeat interval is 6 hours in milliseconds: 6 * 3,600,000 = 21,600,000. The server
        // gets the same interval, with "quick" as the type because no type was chosen yet.
        assertEquals(6 * 3600_000L, alarms.get(0).getIntervalMs());
        assertEquals(6, server.device(GlobalVars.cid).schedule.getInt("interval"));
        assertEquals("quick", server.device(GlobalVars.cid).schedule.getString("type"));

        ((ListPreference) settings.findPreference("scanType")).setValue("all");
        Host.waitIdle(app, 5000);
        // Changing only the scan type updates both the stored value and the server's schedule.
        assertEquals("all", scanEngine().getString("scanType", null));
        assertEquals("all", server.device(GlobalVars.cid).schedule.getString("type"));
    }

    @Test
    public void theAlarmSendsTheScanBroadcastInProcess() throws Exception {
        ((ListPreference) openSettings().findPreference("schedule")).setValue("24");
        final List<String> received = new ArrayList<>();
        // The receiver is registered with LocalBroadcastManager, so it only hears broadcasts sent
        // inside this process.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, new IntentFilter("com.obvinia.av.SCAN"));

        // Schedule 24 leaves exactly one alarm to fire. Receiving the scan action here shows that
        // the alarm ends in a local broadcast.
        assertEquals(1, Host.fireAlarms(app));
        Host.waitIdle(app, 30000);

        assertEquals(Collections.singletonList("com.obvinia.av.SCAN"), received);
    }

    @Test
    public void theMainScreenKeepsTheScheduleStoredOnTheServer() throws Exception {
        GlobalVars.cid++;
        // The schedule is posted to the server only. After the main screen opens, scanEngine must
        // hold 12 and "full", so the main screen pulls the stored schedule from the server.
        new SetScheduleTask(12, "full").execute();
        Host.waitIdle(app, 5000);

        Host.launch(MainActivity.class, new Intent(app, MainActivity.class));
        Host.waitIdle(app, 5000);

        assertEquals(12, scanEngine().getInt("schedule", 0));
        assertEquals("full", scanEngine().getString("scanType", null));
    }

    @Test
    public void removedExcludedAppsAreDeletedAndTheListShownAgain() throws Exception {
        AMDatabase db = AMDatabase.getInstance(app);
        Host.offMain(() -> {
            // Two rows are added through the DAO, and the preference is expected to list their
            // package names in that order.
            db.userPackageDao().insert(new UserPackage(0, "com.example.a", 1, "a", null, null, (short) 1, null, null));
            db.userPackageDao().insert(new UserPackage(0, "com.example.b", 1, "b", null, null, (short) 1, null, null));
        });
        MultiSelectListPreference excluded = (MultiSelectListPreference) openSettings().findPreference("whitelistApps");
        assertArrayEquals(new CharSequence[]{"com.example.a", "com.example.b"}, excluded.getEntries());

        // Selecting a package in this preference removes its row and rebuilds the entries from
        // what remains. Removing the last row leaves only the "-- none --" entry.
        excluded.setValues(Collections.singleton("com.example.a"));
        Host.waitIdle(app, 5000);
        assertEquals(1, Host.offMain(() -> db.userPackageDao().getAll()).size());
        assertArrayEquals(new CharSequence[]{"com.example.b"}, excluded.getEntries());

        excluded.setValues(Collections.singleton("com.example.b"));
        Host.waitIdle(app, 5000);
        assertTrue(Host.offMain(() -> db.userPackageDao().getAll()).isEmpty());
        assertArrayEquals(new CharSequence[]{"-- none --"}, excluded.getEntries());
    }
}
