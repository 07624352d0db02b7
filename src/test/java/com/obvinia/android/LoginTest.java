/*
 * Robolectric tests for the sign-in screen, run against the shared stub server from
 * Server.shared(). Each test launches LoginActivity through start and fills both fields and clicks
 * sign-in through signIn. It then reads the field errors, the dialog that a valid sign-in raises,
 * the session values in GlobalVars and the loginPrefs preferences. The tests cover field
 * validation, both buttons of the licence dialog, a wrong password, remember-me storage with
 * automatic sign-in at the next start, and logout from the main screen's menu.
 */
package com.obvinia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import com.android.internal.view.menu.MenuBuilder;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void boot() throws Exception {
        // The shared stub server is obtained before the app boots, so every sign-in request in
        // these tests has a server to answer it.
        Server.shared();
        app = RuntimeEnvironment.getApplication();
        Host.boot(app, tmp.getRoot());
    }

    private LoginActivity start(Intent intent) throws Exception {
        LoginActivity activity = (LoginActivity) Host.launch(LoginActivity.class, intent);
        Host.waitIdle(app, 5000);
        return activity;
    }

    private void signIn(LoginActivity activity, String email, String password) throws Exception {
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.email_sign_in_button).performClick();
        // pump lets queued main-thread work run, so any error or dialog is in place before the
        // caller checks for it.
        Host.pump(app);
    }

    private static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog keeps returning the last dialog built even after it is dismissed,
        // so a dialog that is no longer showing counts as none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String error(LoginActivity activity, int field) {
        CharSequence error = ((EditText) activity.findViewById(field)).getError();
        // null means the field has no error set.
        return error == null ? null : error.toString();
    }

    @Test
    public void invalidFieldsShowTheirErrorsAndSendNothing() throws Exception {
        LoginActivity activity = start(new Intent(app, LoginActivity.class));

        // An empty email fails with the required-field error even though a password is given. No
        // dialog appears, so no request goes out.
        signIn(activity, "", "secret");
        assertEquals("This field is required", error(activity, R.id.email));
        assertNull(dialog());

        // An address without '@' gets the invalid-email error. The token is still null, which
        // shows that neither attempt reached the server.
        signIn(activity, "user.example.com", "secret");
        assertEquals("This email address is invalid", error(activity, R.id.email));
        assertNull(dialog());
        assertNull(GlobalVars.token);
    }

    @Test
    public void acceptedSignInEndsAtTheLicenceRefusalAndDenySendsNothing() throws Exception {
        LoginActivity activity = start(new Intent(app, LoginActivity.class));

        signIn(activity, "user@example.com", "secret");
        // A valid address passes the field checks and raises the licence dialog. Its negative
        // button declines, and no token may result.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.waitIdle(app, 5000);
        assertNull(GlobalVars.token);

        signIn(activity, "user@example.com", "secret");
        // After the positive button the server accepts the credentials (uid 42, token set), but
        // device registration is refused. The same refusal text then appears on both fields and
        // the activity stays open.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitIdle(app, 10000);

        assertEquals(42, GlobalVars.uid);
        assertTrue(GlobalVars.token != null);
        String refusal = "This device cannot be registered.  Please contact support.";
        assertEquals(refusal, error(activity, R.id.email));
        assertEquals(refusal, error(activity, R.id.password));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void wrongPasswordEndsWithTheServersMessage() throws Exception {
        LoginActivity activity = start(new Intent(app, LoginActivity.class));

        signIn(activity, "user@example.com", "wrong");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitIdle(app, 10000);

        // trim makes the check ignore whitespace around the server's message.
        assertEquals("Invalid email or password", error(activity, R.id.password).trim());
    }

    @Test
    public void rememberMeSavesTheFieldsAndSignsInAtTheNextStartUnlessLoggedOut() throws Exception {
        LoginActivity activity = start(new Intent(app, LoginActivity.class));
        ((CheckBox) activity.findViewById(R.id.rememberCheckBox)).setChecked(true);
        signIn(activity, "user@example.com", "secret");
        // The fields are saved even though the dialog is declined, so saving happens at sign-in
        // and not when the licence is accepted.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        SharedPreferences prefs = app.getSharedPreferences("loginPrefs", 0);
        assertEquals("user@example.com", prefs.getString("email", null));
        assertTrue(prefs.contains("pass"));
        // The password is stored under "pass" but not as its plain text. loginWithSavedCredentials
        // still signs in with it (uid 42), so the stored form can be turned back into the
        // password.
        assertFalse(prefs.getString("pass", null).contains("secret"));
        ApiClient.loginWithSavedCredentials(app);
        assertEquals(42, GlobalVars.uid);

        // Without the logout extra, the next start fills in the saved email and raises the dialog
        // on its own, which is the automatic sign-in.
        LoginActivity next = start(new Intent(app, LoginActivity.class));
        assertEquals("user@example.com", ((EditText) next.findViewById(R.id.email)).getText().toString());
        assertTrue(dialog() != null);
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // With logout set to true the password is filled in again but no dialog appears, so no
        // automatic sign-in happens.
        LoginActivity afterLogout = start(new Intent(app, LoginActivity.class).putExtra("logout", true));
        assertEquals("secret", ((EditText) afterLogout.findViewById(R.id.password)).getText().toString());
        assertNull(dialog());

        ((CheckBox) afterLogout.findViewById(R.id.rememberCheckBox)).setChecked(false);
        signIn(afterLogout, "user@example.com", "secret");
        assertFalse(prefs.contains("email"));
        assertFalse(prefs.contains("pass"));
    }

    @Test
    public void logOutClearsTheSessionAndMenuOpensPages() throws Exception {
        GlobalVars.uid = 42;
        GlobalVars.cid = 7;
        GlobalVars.token = "token";
        // commit writes synchronously, so the values are present before LoginActivity reads them.
        app.getSharedPreferences("loginPrefs", 0).edit().putString("email", "user@example.com").putBoolean("remember", true).commit();
        Host.launch(LoginActivity.class, new Intent(app, LoginActivity.class).putExtra("logout", true));
        MainActivity main = (MainActivity) Host.launch(MainActivity.class, new Intent(app, MainActivity.class));
        Host.waitIdle(app, 5000);
        // This drains whatever the launches recorded, so the later takeOpened returns only the two
        // pages opened from the menu, in the order they were chosen.
        Host.takeOpened();

        MenuBuilder menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        menu.performIdentifierAction(R.id.menu_privacy, 0);
        menu.performIdentifierAction(R.id.menu_portal, 0);
        Host.pump(app);
        List<String> opened = Host.takeOpened();
        assertEquals("https://www.scanvendor.example/company/faq.asp?showmodalPrivacy", opened.get(0));
        assertEquals("https://portal.scanvendor.example", opened.get(1));

        // Logout must null the token, set uid and cid to -1, and overwrite the saved email with ""
        // instead of removing it. It must also return to LoginActivity with the logout extra set.
        menu.performIdentifierAction(R.id.menu_logout, 0);
        Host.pump(app);

        assertNull(GlobalVars.token);
        assertEquals(-1, GlobalVars.uid);
        assertEquals(-1, GlobalVars.cid);
        assertEquals("", app.getSharedPreferences("loginPrefs", 0).getString("email", null));
        assertTrue(Host.current() instanceof LoginActivity);
        assertTrue(Host.current().getIntent().getBooleanExtra("logout", false));
    }
}
