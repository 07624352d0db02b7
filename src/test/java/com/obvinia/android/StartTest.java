/*
 * Two smoke tests check that each screen comes up usable. The sign-in form must show enabled
 * fields and its button label, and the main screen must show its ready status with all four scan
 * buttons enabled. The stub server is obtained once for the whole class.
 */
package com.obvinia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.obvinia.device.Host;
import com.obvinia.server.Server;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void server() throws Exception {
        // As a static @BeforeClass method, this runs once before both tests.
        Server.shared();
    }

    @Test
    public void loginActivityShowsItsForm() {
        // setupActivity drives the activity through create, start and resume before the checks.
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);

        assertTrue(activity.findViewById(R.id.email).isEnabled());
        assertTrue(activity.findViewById(R.id.password).isEnabled());
        assertEquals("Sign in", ((Button) activity.findViewById(R.id.email_sign_in_button)).getText().toString());
    }

    @Test
    public void mainActivityIsReadyToScanWithTheServiceBound() {
        Application app = RuntimeEnvironment.getApplication();
        Host.boot(app, tmp.getRoot());
        // The scan service is bound before the activity is set up, so the main screen finds it
        // when it starts.
        Host.bindScanService(app);

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Idling the main looper runs work posted during start-up before the status line is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Ready to Scan", ((TextView) activity.findViewById(R.id.tvStatusLine)).getText().toString());
        for (int id : new int[]{R.id.btn_QuickScanPackages, R.id.btn_ScanPackages, R.id.btn_ScanDownloads, R.id.btn_ScanDevice}) {
            assertTrue(activity.findViewById(id).isEnabled());
        }
    }
}
