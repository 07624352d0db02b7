/*
 * Login screen that checks the entered email, asks the user to accept data use, and then runs
 * LoginTask in the background to sign in and register the device. onCreate restores remembered
 * credentials and starts a login when they exist and the intent carries no logout flag. It also
 * runs the phone-state permission flow and enables the input fields only when that flow allows it.
 * LoginTask authenticates and then checks whether the device identifier is already known. If it
 * is, the task reports the app version and starts the protection service; if not, it asks the
 * server whether registration is allowed and registers. Results go into GlobalVars, and on success
 * MainActivity opens and this screen closes.
 */
package com.obvinia.android;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.obvinia.android.service.AMActiveProtectionService;
import com.obvinia.android.service.ApiClient;
import com.obvinia.android.service.PasswordCipher;
import com.obvinia.android.service.ServiceException;
import com.obvinia.android.service.TextUtil;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends Activity{

    private static final String TAG = LoginActivity.class.toString();

    // UI references.
    private EditText emailField;
    private EditText passwordField;
    private View progressView;
    private View loginFormView;
    private CheckBox rememberCheckBox;
    private SharedPreferences prefs;


    /**
     * Static, so it is shared by all instances; onCreate resets it. Trace: onCreate takes it from
     * 3 to 2, a first denial takes it to 1 and asks again, and a second denial takes it to 0. At
     * that point enableInputs is no longer called.
     */
    static int attemptsLeft = 3;

    /**
     * Every branch returns true, so the caller enables the inputs at once. When a request is
     * issued, its outcome arrives later in onRequestPermissionsResult with request code 0.
     */
    @TargetApi(23)
    private boolean requestPhonePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
            // Provide an additional rationale to the user. This would happen if the user denied the
            // request previously, but didn't check the "Don't ask again" checkbox.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.permission_rationale);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @TargetApi(23)
                public void onClick(DialogInterface dialog, int which) {
                    // The request is only sent if the user presses OK in the rationale dialog.
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
                }
            });

            builder.create().show();
        } else {
            // Phone state permission has not been granted yet. Request it directly.
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {

        // 0 is the only request code that requestPhonePermission uses.
        if (requestCode == 0) {
            boolean proceed;
            // An empty grantResults, which the platform passes when the request is interrupted,
            // counts as a denial and uses up an attempt.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted.
                proceed = true;
            } else {
                // Permission request was denied; ask again while attempts remain.
                proceed = shouldAttemptLogin();
            }

            if (proceed) {
                // getImei also stores the identifier in GlobalVars.imei as it resolves it.
                Log.d("IMEI", "" + getImei());
                enableInputs();
            }
        }
    }

    /**
     * Uses up an attempt before anything else. Below API 23, permissions are granted at install
     * time, so it simply reports true.
     */
    private boolean shouldAttemptLogin() {
        attemptsLeft--;
        if (attemptsLeft <= 0) {
            return false;
        }

        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }

        return requestPhonePermission();
    }

    /**
     * Total RAM in whole megabytes, found by integer division by 1048576 (1024 * 1024). For
     * example, 3221225472 bytes gives 3072, and any remainder is dropped.
     */
    static long getTotalMemoryMb(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager =
                (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        long totalMemory = mi.totalMem / 1048576L;
        return totalMemory;
    }

    private String getDeviceSerial()
    {
        String serial = "";

        // Build.SERIAL is used below API 26, and the Android ID from API 26 on, so what the value
        // means depends on the OS version.
        if(Build.VERSION.SDK_INT < 26)
        {
            serial = Build.SERIAL;
        } else {
            serial = getAndroidId();
        }

        return serial;
    }
    private String getAndroidId()
    {
        // A SecurityException gives the empty string, which getImei treats as a missing value.
        try {
            return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }catch(SecurityException sex){
            Log.e(TAG, "getIMEI - Unable to get serial # due to lack of permissions", sex);
            return "";
        }
    }

    /**
     * Swaps the login form and the spinner. Each view's visibility is set before its fade and
     * again in onAnimationEnd, so both end in the requested state once the alpha animation
     * finishes.
     */
    @TargetApi(13)
    private void showProgress(final boolean show) {
            // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
            // for very easy animations. If available, use these APIs to fade-in
            // the progress spinner.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                // The platform's short animation duration, in milliseconds.
                int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

                loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                loginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });

                progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                progressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
            } else {
                // The ViewPropertyAnimator APIs are not available, so simply show
                // and hide the relevant UI components.
                progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
    }

    /**
     * Keep track of the login task to ensure we can cancel it if requested.
     */
    private LoginTask loginTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Set up the login form.
        emailField = findViewById(R.id.email);
        // The IME action or Enter saves the credentials before attemptLogin, so the remember
        // choice is stored even if validation then stops the login.
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    saveCredentials();
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        passwordField = findViewById(R.id.password);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    saveCredentials();
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        Button mEmailSignInButton = findViewById(R.id.email_sign_in_button);
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveCredentials();
                attemptLogin();
            }
        });

        // LinkMovementMethod makes the links in these texts respond to taps.
        TextView fgottenpassword = findViewById(R.id.forgot_password);
        fgottenpassword.setMovementMethod(LinkMovementMethod.getInstance());

        TextView buy_now = findViewById(R.id.buy_now);
        buy_now.setMovementMethod(LinkMovementMethod.getInstance());

        TextView privacy = findViewById(R.id.privacy);
        privacy.setMovementMethod(LinkMovementMethod.getInstance());

        loginFormView = findViewById(R.id.login_form);
        progressView = findViewById(R.id.login_progress);

        rememberCheckBox = findViewById(R.id.rememberCheckBox);

        // A private preferences file with the keys remember, email and pass. The password is
        // stored only in the form returned by PasswordCipher.encrypt and decrypted here to prefill
        // the field.
        prefs = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        boolean rem = prefs.getBoolean("remember",false);
        if (rem)
        {
            emailField.setText(prefs.getString("email",""));
            passwordField.setText(PasswordCipher.decrypt(prefs.getString("pass","")));
            rememberCheckBox.setChecked(true);
            // With the logout extra set, the fields are still prefilled but no login starts.
            if (!getIntent().getBooleanExtra("logout", false)) {
                // attemptLogin still shows the data-use dialog when validation passes, so nothing
                // is sent until the user accepts.
                attemptLogin();
            }
        }

        // reset attempts
        attemptsLeft = 3;
        // Request the phone state permission
        if (shouldAttemptLogin()) {
            enableInputs();
        }
    }

    /**
     * Called only when the permission flow reports that login may go ahead.
     */
    private void enableInputs() {
        findViewById(R.id.email).setEnabled(true);
        findViewById(R.id.password).setEnabled(true);
        findViewById(R.id.email_sign_in_button).setEnabled(true);
    }

    /**
     * Starts from the Android ID and, below API 29 (Q), replaces it with
     * TelephonyManager.getDeviceId. Any exception on the way is logged and the value reached so
     * far is returned.
     */
    protected String getPhoneDeviceId()
    {
        boolean androidQ = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        String imei = "";
        try {
            Context context = getApplicationContext();
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            if (!androidQ) {
                imei = telephonyManager.getDeviceId();
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred: " + e.getMessage());
        }

        return imei;
    }

    /**
     * Falls back through several sources in turn: the value from getPhoneDeviceId; the Android ID
     * if that is empty or the text null; getDeviceSerial if the result is still empty or all
     * zeros; and finally the fixed text AndroidTest. The result is stored in GlobalVars.imei
     * before it is returned.
     */
    private String getImei() {

        Log.e(TAG, "getting IMEI unique");
        String androidId = null;

        try
        {
            try
            {
                androidId = getPhoneDeviceId();
            }catch(SecurityException sex){
                Log.e(TAG, "Unable to read IEMI", sex);
            }
            // if there is a securty exception on read_phone_number then try to retrieve a unique identifier
            if(TextUtil.isNullOrEmpty(androidId) || androidId.equals("null"))
            {
                androidId = Settings.Secure.getString(this.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            }

            // A value made only of 0 characters counts as missing, the same as an empty one.
            if(TextUtil.isNullOrEmpty(androidId) || isAllZeros(androidId))
            {
                androidId = getDeviceSerial();
            }

            Log.d(TAG, androidId);


        }
        catch (Exception ex)
        {
            Log.e(TAG, "Unable to read IEMI", ex);
        }

        // This check runs again after the try, so an exception partway through still ends with a
        // non-empty value.
        if(TextUtil.isNullOrEmpty(androidId) || androidId.equals("null") )
        {
            androidId = "AndroidTest";
        }
        GlobalVars.imei = androidId;
        return androidId;
    }

    /**
     * Only one LoginTask runs at a time: while loginTask is set, the call returns at once.
     * onPostExecute and onCancelled clear it.
     */
    private void attemptLogin() {
        if (loginTask != null) {
            return;
        }

        // Reset errors.
        emailField.setError(null);
        passwordField.setError(null);

        // Store values at the time of the login attempt.
        final String email = emailField.getText().toString();
        final String password = passwordField.getText().toString();

        // Both fields are checked before stopping, so all errors show together. The email check
        // runs last, so its field gets focus when both fail.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(password) && !isValidPassword(password)) {
            passwordField.setError(getString(R.string.error_invalid_password));
            focusView = passwordField;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            emailField.setError(getString(R.string.error_field_required));
            focusView = emailField;
            cancel = true;
        } else if (!isValidEmail(email)) {
            emailField.setError(getString(R.string.error_invalid_email));
            focusView = emailField;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // LoginTask starts only after ACCEPT. DENY just closes the dialog and leaves loginTask
            // null, so another attempt can be made.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.permission_userdata);
            builder.setPositiveButton("ACCEPT",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showProgress(true);
                            loginTask = new LoginTask(email, password);
                            loginTask.execute((Void) null);
                        }
                    });
            builder.setNegativeButton("DENY",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * Returns true for the empty string too, since the loop never runs; getImei checks for empty
     * before calling it.
     */
    private boolean isAllZeros(String val){
        boolean result = true;

        for(int i = 0, len = val.length(); i < len; i++){
            if(val.charAt(i) != '0'){
                result = false;
                break;
            }
        }

        return result;
    }


    /**
     * Accepts any text containing @. For example, a@b passes and user.example.com fails.
     */
    private boolean isValidEmail(String email) {
        return email.contains("@");
    }

    private boolean isValidPassword(String password) {
        return password.length() > 0;
    }

    /**
     * Inner class, so its steps can call the activity's getImei, getDeviceSerial and context
     * methods. It runs the network steps on a background thread and reports through errorMessage.
     */
    public class LoginTask extends AsyncTask<Void, Void, Boolean> {

        private final String email;
        private final String password;
        /**
         * Most steps reset this to empty before they run and set it on failure. doInBackground
         * checks it between steps, and onPostExecute shows it on both fields.
         */
        private String errorMessage;

        LoginTask(String email, String password) {
            this.email = email;
            this.password = password;
        }

        /**
         * Asks the server whether the user in GlobalVars.uid may register. The body is read with
         * Boolean.parseBoolean, so only true, in any letter case, counts; any other text, such as
         * yes, gives false and the support message.
         */
        private boolean checkCanRegister()
        {
            errorMessage = "";

            if(GlobalVars.uid <= 0){
                errorMessage = "No uid in canRegister";
                return false;
            }

            HttpURLConnection conn = null;
            try {
                StringBuilder result = new StringBuilder();
                conn = ApiClient.openGetConnection("/canRegisterAuth/" + GlobalVars.uid);
                int responseCode = ApiClient.readResponse(conn, result);

                String string = result.toString();
                Log.d("canRegister", string);

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    Boolean retval = Boolean.parseBoolean(string);

                    if(!retval){
                        errorMessage = "This device cannot be registered.  Please contact support.";
                    }

                    return retval;
                } else {
                    // On a non-200 status, the response body becomes the message shown to the
                    // user.
                    errorMessage = string;
                    return false;
                }
            } catch (Exception e) {
                errorMessage = e.toString();
                if (errorMessage == null || errorMessage.equals("")) {
                    errorMessage = "Error";

                }
                return false;
            } finally {
                // The connection is released on success, on a non-200 status and after an
                // exception.
                if (conn != null) conn.disconnect();
            }
        }

        /**
         * True when ApiClient.existsDevice reports this device's identifier as known. Any message
         * it writes into errorsb becomes errorMessage, which doInBackground uses to decide between
         * stopping and going on to registration.
         */
        private boolean loginWithImei()
        {
            boolean retval = true;
            errorMessage = "";
            StringBuilder errorsb = new StringBuilder();
            String imei = getImei();

            retval = ApiClient.existsDevice(imei, errorsb);
            errorMessage = errorsb.toString();

            return retval;
        }

        /**
         * Success means ApiClient.login returned without throwing. On failure, the message is cut
         * after its first colon. For example, java.io.IOException: timeout becomes " timeout",
         * with the leading space kept.
         */
        private boolean authenticate() {

            boolean authenticated = false;
            errorMessage = "";
            try {
                ApiClient.login(LoginActivity.this, email, password);
                authenticated = true;
            } catch(ServiceException ssex){
                errorMessage = ssex.getMessage();
                //cut out exception string, if needed
                int spos =  errorMessage.indexOf(':');
                if(spos >= 0 && spos < errorMessage.length())
                    errorMessage =  errorMessage.substring(spos+1);
            } catch (Exception e)
            {
                errorMessage = e.toString();

                //cut out exception string, if needed
                int spos =  errorMessage.indexOf(':');
                if(spos >= 0 && spos < errorMessage.length())
                    errorMessage =  errorMessage.substring(spos+1);
            }

            return authenticated;
        }

        /**
         * Posts the device details as JSON to /registerAuth2. On a 200 response it copies cid,
         * token and expiry into GlobalVars. A uid of zero or less fails at once, before any
         * request is made.
         */
        private boolean registerDevice()
        {
            errorMessage = "";

            boolean retval = false;

            if(GlobalVars.uid <= 0){
                errorMessage = "No uid in register";
                return false;
            }

            try {
                String serialNumber = getDeviceSerial();

                int totalCores = Runtime.getRuntime().availableProcessors();

                String imei = getImei();

                // Send registration info
                JSONObject data = new JSONObject();
                data.put("uid", GlobalVars.uid);
                data.put("imei", imei);
                // Text fields are cut with substring(0, min(limit, length)) to at most 50 or 100
                // characters, so shorter values pass unchanged. For example, a 120-character board
                // value keeps only its first 100 characters.
                data.put("manufacturer", Build.MANUFACTURER.substring(0, Math.min(50, Build.MANUFACTURER.length())));
                data.put("model", Build.MODEL.substring(0, Math.min(50, Build.MODEL.length())));
                data.put("apilevel", Build.VERSION.SDK_INT);
                data.put("serial", serialNumber.substring(0, Math.min(100,serialNumber.length() )));
                data.put("moboproduct", Build.BOARD.substring(0, Math.min(100, Build.BOARD.length() )));
                data.put("videodesc", Build.DISPLAY.substring(0, Math.min(50, Build.DISPLAY.length() )));
                data.put("raminstalled", getTotalMemoryMb(LoginActivity.this));
                data.put("ncpu", totalCores);
                data.put("cpudesc", System.getProperty("os.arch").substring(0, Math.min(50, System.getProperty("os.arch").length() )));

                StringBuilder response = new StringBuilder();
                int responseCode = ApiClient.postJsonWithReauth(LoginActivity.this, "/registerAuth2", data.toString(), 4, response);

                String responseStr = response.toString();
                if(responseCode == HttpURLConnection.HTTP_OK){

                    JSONObject jsonObr = new JSONObject(responseStr);
                    if(jsonObr.has("cid")){
                        GlobalVars.cid = jsonObr.getInt("cid");
                    }

                    if(jsonObr.has("token")){
                        GlobalVars.token = jsonObr.getString("token");
                    }

                    if(jsonObr.has("duration")){
                        // The duration is added to the current time in milliseconds, so the expiry
                        // is stored as an absolute time.
                        GlobalVars.tokenExpiry = System.currentTimeMillis() + jsonObr.getLong("duration");
                    }

                    // Success depends on GlobalVars.cid not being -1. A response without cid
                    // leaves the earlier value in place, and that value decides.
                    if(GlobalVars.cid != -1){
                        retval = true;
                    }

                }else{
                    errorMessage = responseStr;
                }

            }catch(SocketTimeoutException ste){
                ste.printStackTrace();
                errorMessage = "The login request has timed out.";
            }
            catch (Exception e) {
                e.printStackTrace();
                errorMessage = e.toString();
                if (errorMessage == null || errorMessage.equals("")) {
                    errorMessage = "Error";
                }
            }

            return retval;
        }

        /**
         * Reports the installed version name and code for the current cid. Its outcome is only
         * logged, and doInBackground ignores it, so it cannot change the login result.
         */
        private void sendAppVersion(){
            if(GlobalVars.cid <= 0){
                errorMessage = "No cid in sendAppVersion";
                return;
            }

            try {
                PackageManager manager = getPackageManager();
                PackageInfo pkgInfo = manager.getPackageInfo("com.obvinia.android", 0x80);
                GlobalVars.appVersionName = pkgInfo.versionName;
                GlobalVars.appVersionCode = pkgInfo.versionCode;

                StringBuilder response = new StringBuilder();

                // For example, cid 12, version 1.2 and code 5 give
                // {"cid":12,"versionName":"1.2","appNum":5}.
                String json = String.format("{\"cid\":%d,\"versionName\":\"%s\",\"appNum\":%d}", GlobalVars.cid, GlobalVars.appVersionName, GlobalVars.appVersionCode);
                int responseCode = ApiClient.postJsonWithReauth(LoginActivity.this, "/deviceappversion", json, 4, response);
                if(responseCode != HttpURLConnection.HTTP_OK){
                    Log.e(TAG, String.format("Failed to set device app version: %d", responseCode));
                }
            }catch(Exception ex){
                Log.e(TAG, "Failed to set device app version.", ex);
            }
        }

        private void startProtectionService(){
            Intent i = AMActiveProtectionService.newIntent(getApplicationContext());
            AMActiveProtectionService.launchService(getApplicationContext(), i);
        }

        /**
         * Stops at the first failing step. A known device skips both the registration check and
         * registration. An unknown device must pass checkCanRegister before registerDevice runs.
         * After registration, the version report and service start run even if registration
         * failed, but the task returns registration's result.
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            if(!authenticate()){
                return Boolean.FALSE;
            }

            if(!errorMessage.equals("")){
                return Boolean.FALSE;
            }

            if(loginWithImei()) {
                sendAppVersion();
                startProtectionService();
                return true;
            }

            // If the lookup returned false and left a message, the login stops; with no message,
            // the flow goes on to the registration check.
            if(!errorMessage.equals("")){
                return Boolean.FALSE;
            }

            if(!checkCanRegister())
            {
                return Boolean.FALSE;
            }

            if(!errorMessage.equals("")){
                return Boolean.FALSE;
            }

            boolean success = registerDevice();
            sendAppVersion();
            startProtectionService();
            return success;
        }

        /**
         * Runs on the UI thread. Clearing loginTask here allows a new attempt. On failure, the
         * same message is set on both fields and focus moves to the password.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            loginTask = null;
            showProgress(false);

            if (success) {
                goToMain();
                // finish removes the login screen, so going back from MainActivity does not return
                // here.
                finish();
            } else {

                emailField.setError(errorMessage);
                passwordField.setError(errorMessage);

                passwordField.requestFocus();
            }
        }

        @Override
        protected void onCancelled() {
            // Clearing the task here too means a cancelled login does not block later attempts.
            loginTask = null;
            showProgress(false);
        }
    }

    private void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setPackage("com.obvinia.android");
        startActivity(intent);
    }


    /**
     * Writes the remember flag on every attempt. When it is unchecked, the stored email and
     * password are removed, so nothing is prefilled next time. apply updates the preferences in
     * memory at once and writes to disk in the background.
     */
    private void saveCredentials()
    {
        boolean remember = rememberCheckBox.isChecked();
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("remember", remember);
        if (remember) {
            prefsEditor.putString("email", emailField.getText().toString());
            prefsEditor.putString("pass", PasswordCipher.encrypt(passwordField.getText().toString()));
        } else {
            prefsEditor.remove("email");
            prefsEditor.remove("pass");
        }
        prefsEditor.apply();
    }
}
