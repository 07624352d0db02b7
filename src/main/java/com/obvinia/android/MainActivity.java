/*
 * Runs the main scanning screen, where four buttons and a local broadcast start or cancel scans
 * through a ScannerConnection. That connection's ProgressListener callbacks send per-item status,
 * scanner information and a completion summary back into this activity. Per-item results build up
 * in the infections and pendingEntries lists and in a text report. On completion, the summary and
 * detections are copied into a ScanSaveTask, which writes them to the database off the main
 * thread, starts the upload service and broadcasts one intent per infected package or file. Button
 * labels and enablement follow scanner.getStatus() through updateButtonState. onCreate must create
 * reportLog and savedState before initScanner binds the scanner; it also schedules the scan and
 * definition-update alarms.
 */
package com.obvinia.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.obvinia.android.service.AMUpdaterIntentService;
import com.obvinia.android.service.AwsUploadConfig;
import com.obvinia.android.service.ServiceUtil;
import com.obvinia.android.service.TextUtil;
import com.obvinia.android.service.UploadDataService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class MainActivity extends Activity implements ProgressListener  {

    /**
     * Log tag shared by every log call in the activity and its inner classes, and also used as the
     * wake lock's tag.
     */
    private static String TAG = MainActivity.class.getSimpleName();
    /**
     * Created in onCreate and used by ScanSaveTask on its background thread to write the scan row
     * and its infections.
     */
    private DatabaseHelper dbHelper;
    /**
     * Holds the system alarm service after onCreate; it schedules the repeating scan broadcast
     * and, on older SDKs, the definition updates.
     */
    private AlarmManager alarmManager;
    /**
     * Scan progress indicator; updateButtonState shows it and runs its animation only while the
     * scanner status is 1, 2 or 3.
     */
    private ImageView spinner;
    /**
     * Screen-dim wake lock, acquired in onResume and released in onPause unless hasInfections is
     * true at that moment.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Opened in onCreate on the "scanEngine" file, which supplies scanType for the scan receiver
     * and the schedule interval; the logout menu item reassigns it to the login preferences.
     */
    public SharedPreferences prefs;
    /**
     * Broadcast to ScheduleReceiver with request code 1, fired by the repeating scan alarm set in
     * onCreate.
     */
    private PendingIntent alarmIntent;

    // Starts the scan type stored in preferences when a scan broadcast arrives
    BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        // The view passed to each handler is never read by the handlers, which only call startScan
        // with their own code. Because startScan cancels whenever the scanner is not idle, a
        // broadcast that arrives during a running scan stops that scan instead of starting
        // another.
        @Override
        public void onReceive(Context context, Intent intent) {
            String scanType = prefs.getString("scanType", "quick");
            Log.d(TAG, "broadcastReceiver starting " + scanType + " scan");
            if (scanType.equals("quick")) {
                onQuickScanPackages(findViewById(R.id.btn_QuickScanPackages));
            } else if (scanType.equals("full")) {
                onScanPackages(findViewById(R.id.btn_ScanPackages));
            } else if (scanType.equals("downloads")) {
                onScanDownloads(findViewById(R.id.btn_ScanDownloads));
            } else if (scanType.equals("all")) {
                onScanDevice(findViewById(R.id.btn_ScanDevice));
            } else {
                Log.d("broadcastReceiver", "unknown scan type");
            }
        }
    };
    /**
     * Detections from the current scan. They are cleared in onScanComplete's finally block once
     * they have been handed to ScanSaveTask.
     */
    private List<ContentValues> infections = new ArrayList<>();
    /**
     * Records each item reported without a detection, keyed by "package" for package items or by
     * "archive" and "file" for other items.
     */
    private List<ContentValues> scanEntries = new ArrayList<>();
    /**
     * Entries for detected items and for newly seen clean packages or dex files, in arrival order;
     * cleared together with infections when a scan completes.
     */
    private List<ContentValues> pendingEntries = new ArrayList<>();
    /**
     * Last package id or location added to pendingEntries. A run of clean notifications for the
     * same package therefore adds only one entry.
     */
    String lastPackage = null;
    /**
     * Set from the completion stats and cleared when a scan starts and on every onPause. While
     * true, onPause keeps the wake lock.
     */
    private boolean hasInfections = false;
    /**
     * Label of the button that started the current scan. It goes into the report and is saved with
     * instance state; an empty value makes onScanComplete skip the on-screen summary.
     */
    private String taskName = "";
    private Button scanPackagesButton = null;
    private Button quickScanButton = null;
    private Button downloadsButton = null;
    private Button deviceButton = null;
    /**
     * Bundle handed to onCreate, kept so that initScanner can pass it to scanner.bind.
     */
    private Bundle savedState = null;
    /**
     * Plain-text report of the current scan: a header from startScan, one line per detection from
     * onStatus, and totals from onScanComplete. It is saved in and restored from instance state
     * under "reportLog".
     */
    private StringBuilder reportLog = null;
    private final ScannerConnection scanner = new ScannerConnection();
    /**
     * Wall-clock start of the current scan in milliseconds; onScanComplete subtracts it to get the
     * elapsed seconds it stores.
     */
    private long scanStartMillis = 0l;
    /**
     * UTC start time string stored as scan_started in the saved scan row.
     */
    private String scanStartedAt = "";
    /**
     * Set to false when consent is requested and to true only in the SafetyNet callback, after a
     * successful call in which the user agreed.
     */
    private boolean verifyAppsEnabled = false;

    /**
     * Loads the persisted exclusion list, adds "/system" with kind 1, and saves it; startScan does
     * this only before the quick scan (code 3).
     */
    private void backupSystemPartition() {
        ExclusionList exclusionList = new ExclusionList();
        exclusionList.load(this);
        exclusionList.addEntry(1, "/system");
        exclusionList.save(this);
    }

    /**
     * Empties the version, status and detections views; used before a new scan and after a
     * definition update is requested.
     */
    private void clearStatusViews() {
        TextView tvVersion = findViewById(R.id.tvVersion);
        tvVersion.setText("");

        TextView tvStatus = findViewById(R.id.tvStatusLine);
        tvStatus.setText("");

        TextView tv = findViewById(R.id.tvDetections);
        tv.setText("");
    }

    /**
     * Formats the current time in UTC as year-month-day, a literal T, hours:minutes:seconds and a
     * literal Z. A new formatter is built on each call, and the UTC time zone makes the Z suffix
     * match the value.
     */
    private String utcTimestamp() {
        final SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        return date.format(new Date());
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private void startScan(int scanType, String position) {
        TextView textView = findViewById(R.id.tvStatusLine);  // scanner log
        textView.setText("Starting scan");

        // Locks the current orientation so a rotation cannot recreate the activity during a scan.
        // onScanComplete sets it back to unspecified.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Status 0 means idle; 1, 2 and 3 mean the scan kinds named in the case comments below.
        // Any other value falls to the default case and is only logged.
        int scannerStatus = scanner.getStatus();
        Log.d(TAG, "internalScan(" + position + "), scannerId: " + scanner.getScannerId() + ", scannerStatus: " + scannerStatus);

        switch (scannerStatus) {
            // Device scan is running: cancel it
            case 3:
                Log.d(TAG, "internalScan(): Stopping scan (device)");
                // disableScanButtons also calls scanner.stopScan. The buttons stay disabled until
                // updateButtonState runs again, normally from onScanComplete's finally block.
                disableScanButtons();
                break;
            // Downloads scan is running: cancel it
            case 2:
                Log.d(TAG, "internalScan(): Stopping scan (downloads)");
                disableScanButtons();
                break;
            // Context scan is running: cancel it
            case 1:
                Log.d(TAG, "internalScan(): Stopping scan (context)");
                disableScanButtons();
                break;
            // Scanner is idle: start the requested scan
            case 0:
                // The start time is recorded in two forms: milliseconds for the elapsed-time
                // arithmetic and a UTC string for the saved row.
                scanStartMillis = System.currentTimeMillis();
                scanStartedAt = utcTimestamp();

                // Local-format time used only for the report header, unlike the UTC string stored
                // in the database.
                String nowText = DateFormat.getDateTimeInstance().format(new Date());

                // The button's current label becomes taskName. The cast needs getText to return a
                // String; a failure here is caught and logged by the calling on* handler.
                switch (scanType) {
                    case 0:
                        taskName = (String) deviceButton.getText();
                        // Device and package scans remove "/system" from the exclusion list if it
                        // is there, and the quick scan adds it. The exclusion state left on disk
                        // therefore depends on which scan ran last.
                        backupSystemPartitionIfPresent();
                        break;
                    case 1:
                        taskName = (String) downloadsButton.getText();
                        break;
                    case 2:
                        backupSystemPartitionIfPresent();
                        taskName = (String) scanPackagesButton.getText();
                        break;
                    case 3:
                        backupSystemPartition();
                        taskName = (String) quickScanButton.getText();
                        break;
                }

                clearStatusViews();
                textView.setText("Starting scan");
                hasInfections = false;
                // Resets the report and writes its header, for example "Scan started on: <local
                // time>", the task name, and a line of equals signs.
                reportLog.setLength(0);
                reportLog.append(String.format("Scan started on: %s%n", nowText));
                reportLog.append(taskName);
                reportLog.append(String.format("%n=========================================%n"));

                // Each code maps to one scanner method: 0 full, 1 downloads, 2 context, 3 PUA. An
                // unknown code starts nothing but still refreshes the buttons.
                switch (scanType) {
                    case 0:
                        scanner.startFullScan();
                        break;
                    case 1:
                        scanner.startDownloadsScan();
                        break;
                    case 2:
                        scanner.startContextScan();
                        break;
                    case 3:
                        scanner.startPuaScan();
                        break;
                }

                // Called after the scan starts so that the status it reads shows the running scan
                // and the matching Cancel button.
                updateButtonState();
                break;
            default:
                Log.d(TAG, "internalScan(): while other scan is running: " + scanner.getStatus());
                break;
        }
    }

    /**
     * Removes the kind-1 "/system" exclusion only when that folder is currently excluded. The list
     * is saved in either case.
     */
    private void backupSystemPartitionIfPresent() {
        ExclusionList exclusionList = new ExclusionList();
        exclusionList.load(this);
        boolean folderExcluded = exclusionList.isFolderExcluded("/system");
        if( folderExcluded ) {
         exclusionList.removeEntry(1, "/system");
        }
        exclusionList.save(this);
    }

    /**
     * Asks SafetyNet to turn on Verify Apps. The result arrives asynchronously, so
     * verifyAppsEnabled reads false until the callback runs, and stays false on failure or
     * refusal.
     */
    private void enableVerifyApps()  {
        verifyAppsEnabled = false;

        Task verifyAppsTask = SafetyNet.getClient(this).enableVerifyApps();

        verifyAppsTask.addOnCompleteListener(new OnCompleteListener<SafetyNetApi.VerifyAppsUserResponse>() {
            @Override
            public void onComplete(Task<SafetyNetApi.VerifyAppsUserResponse> task) {
                if (task.isSuccessful()) {
                    if(task.getResult().isVerifyAppsEnabled()){
                        Log.d(TAG, "The user gave consent to enable the Verify Apps feature.");
                        verifyAppsEnabled = true;
                    } else{
                        Log.d(TAG, "The user didn't give consent to enable the Verify Apps feature.");
                    }
                } else {
                    Log.e(TAG, "Unable to enable Verify Apps.");
                }
            }
        });
    }

    /**
     * Request permissions the application needs
     */
    private void checkPermissions(boolean needOTGPermission) {
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum equals GRANTED only when
        // both storage permissions are held. For example, granted plus denied gives -1.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        permissionCheck += ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionCheckQUERY_ALL_PACKAGES = 0;
        int permissionCheckPostNotifications = 0;

        // Below SDK R the package-query check is treated as granted (0), and below TIRAMISU the
        // notification check is too, so only permissions that exist on the device can fail.
        int SDK_INT = Build.VERSION.SDK_INT;
        if( SDK_INT >= Build.VERSION_CODES.R) {
            permissionCheckQUERY_ALL_PACKAGES = ContextCompat.checkSelfPermission(this, "android.permission.QUERY_ALL_PACKAGES");
        }
        else {
            permissionCheckQUERY_ALL_PACKAGES = 0;
        }
        if( SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionCheckPostNotifications = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
        }
        else {
            permissionCheckPostNotifications = 0;
        }

        // On SDK R and above, all-files access comes from a settings screen rather than a runtime
        // request. Opening it does not block, so the checks below continue right away.
        if( SDK_INT >= Build.VERSION_CODES.R ) {
            if (Environment.isExternalStorageManager()) {
                Log.d(TAG, "************** Permission is granted level 30");
            }
            else
            {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        }
        if (permissionCheck == PackageManager.PERMISSION_GRANTED &&
                permissionCheckQUERY_ALL_PACKAGES == PackageManager.PERMISSION_GRANTED &&
                permissionCheckPostNotifications == PackageManager.PERMISSION_GRANTED  ) {
            Log.d(TAG, "Permissions is granted");
        }
        else {
            Log.d(TAG, "Permissions is not granted");

            Log.d(TAG, "shouldShowRequestPermissionRationale");

            // The permissions are requested directly only when no storage rationale is due and
            // both the notification and package-query checks are denied. On SDKs below R the
            // package-query value is 0 (granted), so that condition fails and the rationale dialog
            // is shown instead.
            if (! ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE) &&
                    ! ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                    permissionCheckPostNotifications != PackageManager.PERMISSION_GRANTED  &&
                    permissionCheckQUERY_ALL_PACKAGES != PackageManager.PERMISSION_GRANTED) {
                List<String> listPermissionsNeeded = new ArrayList<>();
                listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);

                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                    listPermissionsNeeded.add("android.permission.QUERY_ALL_PACKAGES");
                }
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    listPermissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS);
                }
                // Copies the list into the array that requestPermissions needs. Request code 99 is
                // handled by onRequestPermissionsResult, which refreshes the buttons.
                String[] str = new String[listPermissionsNeeded.size()];
                for( int iText = 0; iText < listPermissionsNeeded.size(); iText++){
                    str[iText] = listPermissionsNeeded.get(iText);
                }

                ActivityCompat.requestPermissions(this, str, 99 );
            }
            else {
                // The OK button builds the same permission list as the direct branch. The request
                // therefore goes out only after the user dismisses the rationale.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.write_permission_rationale);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "clicked!!!");
                        List<String> listPermissionsNeeded = new ArrayList<>();
                        listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);

                        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                            listPermissionsNeeded.add("android.permission.QUERY_ALL_PACKAGES");
                        }
                        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            listPermissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS);
                        }
                        String[] str = new String[listPermissionsNeeded.size()];
                        for( int iText = 0; iText < listPermissionsNeeded.size(); iText++){
                            str[iText] = listPermissionsNeeded.get(iText);
                        }

                        ActivityCompat.requestPermissions(MainActivity.this, str, 99 );
                    }
                });
                builder.create().show();
            }
        }
        Log.d(TAG, "permissions end");
    }

    /**
     * Delegates the definition update to the scanner connection and clears the version and status
     * views. onScannerInformation later refills the version view.
     */
    private void updateDefinitions() {
        scanner.updateService(this);

        clearStatusViews();

        Log.d(TAG, "Update service started");
    }

    /**
     * Used as the cancel path: all four buttons are disabled before the scan is stopped, so no
     * second start can be clicked while the stop is in progress.
     */
    private void disableScanButtons() {
        scanPackagesButton.setEnabled(false);
        quickScanButton.setEnabled(false);
        downloadsButton.setEnabled(false);
        deviceButton.setEnabled(false);
        scanner.stopScan();
    }

    /**
     * Rebuilds all four buttons from scratch: disabled with their default labels, then re-enabled
     * by status. Status 0 enables every button; 1, 2 and 3 turn one button into Cancel and start
     * the spinner.
     */
    private void updateButtonState() {
        scanPackagesButton.setEnabled(false);
        quickScanButton.setEnabled(false);
        downloadsButton.setEnabled(false);
        deviceButton.setEnabled(false);
        boolean animate = false;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Write-storage permission is checked only to decide whether the downloads and device
        // Cancel buttons are enabled.
        boolean bPermissionCheck = permissionCheck == PackageManager.PERMISSION_GRANTED;
        Log.d(TAG, "******************** NOLAN");
        Log.d(TAG,  String.valueOf(bPermissionCheck));
        scanPackagesButton.setText(R.string.SCAN_PACKAGES);
        quickScanButton.setText(R.string.QUICK_SCAN_PACKAGES);
        downloadsButton.setText(R.string.SCAN_DOWNLOADS);
        deviceButton.setText(R.string.SCAN_DEVICE);

        switch (scanner.getStatus()) {
            case 0:

                scanPackagesButton.setEnabled(true);
                quickScanButton.setEnabled(true);
                downloadsButton.setEnabled(true);
                deviceButton.setEnabled(true);
                break;
            case 1:
                // Status 1 makes the quick-scan button the Cancel button and leaves it enabled
                // whatever the storage permission.
                quickScanButton.setText(R.string.CANCEL);
                quickScanButton.setEnabled(true);

                animate = true;
                break;
            case 2:
                downloadsButton.setText(R.string.CANCEL);
                downloadsButton.setEnabled(bPermissionCheck);

                animate = true;
                break;
            case 3:
                deviceButton.setText(R.string.CANCEL);
                deviceButton.setEnabled(bPermissionCheck);

                animate = true;
                break;
            default:
                break;
        }

        spinner.setVisibility(animate ? View.VISIBLE : View.INVISIBLE);

        // Relies on the spinner background set in onCreate being an AnimationDrawable; any other
        // drawable would make this cast throw.
        AnimationDrawable background = (AnimationDrawable) spinner.getBackground();
        if (animate) {
            background.start();
        } else {
            background.stop();
        }
    }

    @Override
    public void onClientRegistered(int scannerId, int errors) {
        Log.d(TAG, String.format("onReceiveRegisterClient(%d, %d)", scannerId, errors));
        try {
            scanner.setScannerId(scannerId);
        }
        catch( RuntimeException e ) {
            Log.e(TAG, "onReceiveRegisterClient(): ", e);
        }
    }

    @Override
    public void onStatus(ThreatInfo threat) {
        try {
            String output = null;
            String filePath = null;

            if (threat.getId() != null) {
                filePath = String.format("%s->%s", threat.getId(), threat.getName());
                output = filePath;
            } else {
                filePath = threat.getName();
                output = filePath;
            }
            TextView textView = findViewById(R.id.tvStatusLine);
            textView.setText(output);
            textView.bringToFront();

            if( threat.isDetected()) {
                TextView tv = findViewById(R.id.tvDetections);

                String sType = threat.getTypeName();
                int type = threat.getType();
                String label = threat.getLocation();

                // Report line format is "<output>: <description> [<type name>]" followed by a
                // newline; the same text is appended to the detections view below.
                String reportLine = String.format("%s: %s [%s]%n", output, threat.getDescription(), sType);
                Log.d(TAG, "reportLine: " + reportLine);
                Log.d(TAG, "line: " + output);
                Log.d(TAG, "detectionName: " + threat.getDescription());
                Log.d(TAG, "type: " + sType);
                Log.d(TAG, "dtype: " + Integer.toString(type));

                if( ! TextUtil.isNullOrEmpty(label) ) {
                    Log.d(TAG, "label: " + label);
                }

                ContentValues evalues = new ContentValues();
                ContentValues pvalues = new ContentValues();
                evalues.put("location", output);
                evalues.put("description", threat.getDescription());
                // The type is stored as a string; ScanSaveTask reads it back with getAsInteger,
                // which parses it.
                evalues.put("type", Integer.toString(type));

                if( ! TextUtil.isNullOrEmpty(label) ) {
                    evalues.put("label", label);
                }
                Log.d(TAG, String.format("Adding infected '%s'", output));
                infections.add(evalues);

                String pkg = threat.getId();
                if (pkg != null) {
                    pvalues.put("pkg", pkg);
                    pvalues.put("file", threat.getName());
                    lastPackage = pkg;
                } else {
                    lastPackage = output;
                    pvalues.put("cont", threat.getCategory());
                    pvalues.put("file", threat.getName());
                }
                // pvalues gets identity keys first ("pkg" and "file", or "cont" and "file") and
                // then every detection field, so the pending entry carries both.
                pvalues.putAll(evalues);
                pendingEntries.add(pvalues);

                tv.append(reportLine);
                reportLog.append(reportLine);
            } else {
                ContentValues cvalues = new ContentValues();
                if (threat.getId() != null) {
                    cvalues.put("package", threat.getId());
                } else {
                    cvalues.put("archive", threat.getName());
                    cvalues.put("file", threat.getCategory());
                }

                scanEntries.add(cvalues);
                ContentValues pvalues = new ContentValues();

                String pkg = threat.getId();
                // A clean item without a package id is queued only when its category or name ends
                // in "dex". Other clean files are kept only in scanEntries.
                if (pkg == null || pkg.isEmpty()) {
                    if (threat.getCategory().endsWith("dex") || threat.getName().endsWith("dex")) {
                        pvalues.put("cont", threat.getCategory());
                        pvalues.put("file", threat.getName());
                        Log.d(TAG, String.format("Adding file '%s'", output));
                        lastPackage = output;
                        pendingEntries.add(pvalues);

                    }
                } else {
                    pvalues.put("pkg", pkg);
                    // Only a change of package adds an entry, so consecutive notifications for
                    // package A add one entry. A, then B, then A again adds three.
                    if (!pkg.equals(lastPackage)) {
                        Log.d(TAG, String.format("Adding package '%s'", pkg));
                        lastPackage = pkg;
                        pendingEntries.add(pvalues);
                    }
                }

            }
        }
        catch( RuntimeException e ) {
            Log.e(TAG, "onReceiveScannerNotification(): ", e);
        }
    }

    @Override
    public void onResult(Bundle state) {
        Log.v(TAG, "onRestoreInstance");

        if (state != null) {
            String log = state.getString("reportLog");
            reportLog = new StringBuilder(log);

            taskName = state.getString("taskName");
            Log.d(TAG, "restoreInstance(): taskName: " + taskName);
        }
        updateButtonState();
        Log.v(TAG, "onRestoreInstance finished");

        enableVerifyApps();
    }

    @Override
    public void onScanComplete(ScanStats stats, int type) {
        long scanFinishMillis = System.currentTimeMillis();
        String scanFinishedAt = utcTimestamp();
        // The value from getSize is stored below as server_scan_id.
        long scanId = stats.getSize();

        Log.d(TAG, "onReceiveScanTaskComplete");
        try {
            TextView tvStatus = findViewById(R.id.tvStatusLine);
            tvStatus.setText(String.format("%s finished %n %n %n", taskName));

            // hasInfections becomes true when getFilesScanned is above zero; the same value is the
            // report's infections total.
            hasInfections = stats.getFilesScanned() > 0;

            reportLog.append(String.format("=========================================%n"));
            String endTime = DateFormat.getDateTimeInstance().format(new Date());
            reportLog.append(String.format(Locale.ENGLISH, "Scan ended on: %s%n", endTime));
            reportLog.append(String.format(Locale.ENGLISH, "Definition files version: %s%n", stats.getName()));
            reportLog.append(String.format(Locale.ENGLISH, "Engine version: %s%n", stats.getLabel()));
            // The report labels getFilesScanned as infections found, getFolders as files scanned,
            // and getSkipped as packages scanned; the saved row uses the same mapping.
            reportLog.append(String.format(Locale.ENGLISH, "Total number of infections found: %,d%n", stats.getFilesScanned()));
            reportLog.append(String.format(Locale.ENGLISH, "Total number of files scanned: %,d%n", stats.getFolders()));
            reportLog.append(String.format(Locale.ENGLISH, "Total number of packages scanned: %,d%n", stats.getSkipped()));

            Log.d(TAG, "taskName:" + taskName);

            Log.d(TAG, "reportLog(): " + reportLog.toString());

            long cacheFiles = stats.getFolders();
            // The on-screen summary is printed only while taskName is non-empty, which it is from
            // a scan start until the finally block below. Its infection count comes from the
            // infections list, not from the stats.
            if (!taskName.equals("")) {
                TextView tv = findViewById(R.id.tvStatusLine);
                tv.append(String.format(Locale.ENGLISH, "Infections found: %d%n", infections.size()));
                tv.append(String.format(Locale.ENGLISH, "Applications scanned: %d%n", stats.getSkipped()));
                tv.append(String.format(Locale.ENGLISH, "Files scanned: %d%n", cacheFiles));
                tv.append("\n\n" + "Cache files found and cleaned");
            }

            Log.d(TAG, "Saving scan information");
            ContentValues svalues = new ContentValues();

            svalues.put("infections", infections.size());
            svalues.put("files_scanned", stats.getFolders());
            svalues.put("packages_scanned", stats.getSkipped());
            svalues.put("scan_started", scanStartedAt);
            svalues.put("scan_finished",scanFinishedAt);
            // Elapsed time in whole seconds, truncated by integer division: a start at 1,000,000
            // ms and a finish at 1,065,500 ms store 65.
            svalues.put("scan_elapsed_sec", (scanFinishMillis - scanStartMillis) / 1000);
            svalues.put("server_scan_id", scanId);

            // The task's constructor copies svalues and the infections list. Clearing infections
            // in the finally block right after execute therefore does not empty what the task
            // saves.
            ScanSaveTask task = new ScanSaveTask(this, svalues, infections);
            task.execute((Void) null);
        }  catch( RuntimeException e ) {
            Log.e(TAG, "onReceiveScanTaskComplete(): ", e);
        }  catch( Exception e ) {
            Log.e(TAG, "onReceiveScanTaskComplete(): ", e);
        } finally {
            // This reset runs after both success and failure: lastPackage, infections,
            // pendingEntries, scanner status and taskName are cleared. Then the buttons are
            // rebuilt for the idle status, and the orientation lock from startScan is released.
            lastPackage = null;
            infections.clear();
            pendingEntries.clear();
            scanner.resetStatus();
            taskName = "";
            updateButtonState();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    @Override
    public void onScannerInformation(ScanRequest req, int hr) {
        try {
            TextView textView = findViewById(R.id.tvVersion);
            textView.setText(req.getEngineVersion() + req.getDefinitionsVersion());
        }  catch( RuntimeException e ) {
            Log.e(TAG, "onReceiveScannerInformation(): ", e);
        }
    }

    /**
     * Saves a finished scan in the background. As an inner class it uses the activity's dbHelper,
     * clearCacheFiles, getApplicationContext and sendBroadcast.
     */
    public class ScanSaveTask extends AsyncTask<Object, Object, Object> {

        /**
         * Private copy of the scan row values. doInBackground adds cid and scanid to it after the
         * insert.
         */
        ContentValues scanValues = new ContentValues();
        List<ContentValues> infections = new ArrayList<ContentValues>();
        /**
         * Weak reference to the activity, used only as the context for the broadcast intents in
         * onPostExecute.
         */
        WeakReference<Context> contextRef = null;
        /**
         * Row id returned by the scans insert. It stays 0 if the database could not be opened or
         * an exception occurs first.
         */
        long scanId = 0;

        ScanSaveTask(Context context, ContentValues svalues, List<ContentValues> infections) {
            contextRef = new WeakReference<>(context);
            this.scanValues.putAll(svalues);
            this.infections.addAll(infections);
        }

        @Override
        protected Object doInBackground(Object... params) {
            try {
                clearCacheFiles();
                SQLiteDatabase db = null;
                try {
                    db = dbHelper.getWritableDatabase();
                    if (db != null) {
                        // insert returns the new row id, or -1 on failure. cid and scanid are
                        // added only after the insert, so they are not columns of the scans row.
                        scanId = db.insert("scans", null, scanValues);
                        scanValues.put("cid", GlobalVars.cid);
                        scanValues.put("scanid", scanId);
                        dbHelper.insertInfections(db, infections, scanId);
                    }
                } finally {
                    // The database is closed in finally, so it is released even if inserting the
                    // infections throws.
                    if (db != null) {
                        db.close();
                    }
                }

                // The upload service starts only for a positive row id, so a failed insert (-1) or
                // an unopened database (0) uploads nothing.
                if( scanId > 0 ) {
                    Intent intent = UploadDataService.createScanIntent(getApplicationContext(), scanId);
                    UploadDataService.startUploadService(getApplicationContext(), intent);
                }
            } catch (Exception e) {
                Log.e(TAG, "doInBackground unexpected error", e);
            }

            return null;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object dummy) {
            if( infections == null ) {
                return;
            }

            if( infections.size() == 0 ) {
                return;
            }

            PackageManager pm = getPackageManager();

            int cid = GlobalVars.cid;
            Set<String> seen = new HashSet<String>();
            for( ContentValues cv : infections ) {
                String location = cv.getAsString("location");

                // Cuts everything from "->" onward, so "com.example.app->classes.dex" becomes
                // "com.example.app" and several detections inside one package produce a single
                // broadcast.
                int delim = location.indexOf("->");
                if( delim > -1 ) {
                    location = location.substring(0, delim);
                }

                if( seen.contains(location) ) {
                    continue;
                }
                seen.add(location);

                // A location that starts with "/" is a file path and gets a file intent. Any other
                // location is a package id and gets a package intent carrying the optional label.
                if( location.charAt(0) != '/' ) {
                    Log.d(TAG, "pkg=" + location);
                    String detection = cv.getAsString("description");
                    int type = cv.getAsInteger("type");
                    String label = cv.containsKey("label") ? cv.getAsString("label") : null;
                    Intent intent = MalwareIntents.createScanPackageIntent(contextRef.get(), location, detection, true, null, type, label);
                    sendBroadcast(intent);

                } else {
                    int type = cv.getAsInteger("type");
                    String detection = cv.getAsString("description");
                    Intent intent = MalwareIntents.createScanFileIntent(contextRef.get(), location, detection, true, null, type);
                    sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Deletes the files directly inside "/data/cache" when that folder is writable. It then
     * empties the cache folder of one fixed package under external storage's Android/data.
     * File.delete returns false on a non-empty directory, so subfolders with content are left in
     * place.
     */
    public void clearCacheFiles() {
        File root = new File("/data/cache/");
        if( root.canWrite() ) {
            File[] files = root.listFiles();
            for( File file : files ) {
                file.delete();
            }
        }

        File dcim = Environment.getExternalStorageDirectory();
        File gmaps = new File(dcim + "/Android/data");

        if( gmaps.isDirectory() ) {
            gmaps = new File(gmaps, "com.google.android.apps.maps");
            if( gmaps.isDirectory() ) {
                File cache = new File(gmaps + "/cache");
                for( File file : cache.isDirectory() ? cache.listFiles() : new File[0] ) {
                    file.delete();
                }
            }
        }
    }

    /**
     * savedState lets the scanner connection restore its own state, and the activity is passed as
     * the listener for its callbacks. reportLog must already exist, because it is cleared here.
     */
    void initScanner() {
        scanner.bind(this, savedState, this);
        reportLog.setLength(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate(): " + savedInstanceState);

        setContentView(R.layout.activity_main);


        TextView tv = findViewById(R.id.tvStatusLine);

        tv.setMovementMethod(new ScrollingMovementMethod());
        tv = findViewById(R.id.tvDetections);
        tv.setMovementMethod(new ScrollingMovementMethod());
        TextView textView = findViewById(R.id.tvPackageVersion);

        try {
                // The version name read from the package manager is shown in the version view. A
                // null or empty name becomes "", and a missing package is only logged.
                final PackageInfo info = getPackageManager().getPackageInfo("com.obvinia.android", PackageManager.GET_META_DATA);

                GlobalVars.appVersionName = info.versionName;

                if( TextUtil.isNullOrEmpty(GlobalVars.appVersionName) ) {
                    GlobalVars.appVersionName = "";
                }

                textView.setText("Version: " + GlobalVars.appVersionName);
                textView.setTextColor(Color.WHITE);

            Log.d(TAG, textView.getText().toString());
        } catch( PackageManager.NameNotFoundException e ) {
            Log.e(TAG, "Could not locate pacakge", e);
        }

        prefs = getSharedPreferences("scanEngine", Context.MODE_PRIVATE);

        prefs.edit();


        scanPackagesButton = findViewById(R.id.btn_ScanPackages);
        quickScanButton = findViewById(R.id.btn_QuickScanPackages);
        downloadsButton = findViewById(R.id.btn_ScanDownloads);
        deviceButton = findViewById(R.id.btn_ScanDevice);
        spinner = findViewById(R.id.scanSpinner);
        spinner.setBackgroundResource(R.drawable.shield_small);
        // Created here but not yet acquired; onResume acquires it and onPause may release it.
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
        reportLog = new StringBuilder();

        // Database
        dbHelper = new DatabaseHelper(this);

        // Start the definition update service
        updateDefinitions();
        Log.d(TAG, "Update service started");

        // SchedulePollTask starts with this activity as its argument, right after the definition
        // update request.
        new SchedulePollTask(this).execute();

        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The stored schedule is in hours. For example, 6 gives 3,600,000 × 6 = 21,600,000 ms,
        // while the default 0 skips the scan alarm.
        int interval = prefs.getInt("schedule", 0);
        long value = 3600_000L * interval;
        Log.d(TAG, "setting new interval now from preferences!");
        Log.d(TAG, "value:" + value);
        // From SDK S onward a PendingIntent must state its mutability, so FLAG_MUTABLE is passed.
        // Earlier versions get no flags.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
            alarmIntent = PendingIntent.getBroadcast(this, 1, new Intent(this, ScheduleReceiver.class) , PendingIntent.FLAG_MUTABLE);
        } else {
            alarmIntent = PendingIntent.getBroadcast(this, 1, new Intent(this, ScheduleReceiver.class) , 0);
        }

        if( value != 0 ) {
            // The first scan broadcast fires one interval from now and then repeats at that
            // interval with RTC_WAKEUP.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + value, value, alarmIntent);
        }

        // Definition updates repeat every 8 hours plus 1 ms (28,800,001 ms). SDK 21 and above
        // schedule through ServiceUtil; older SDKs use an elapsed-time alarm whose first run is 5
        // seconds from now.
        if( Build.VERSION.SDK_INT >= 21) {
            ServiceUtil.schedulePeriodicUpdate(this, AlarmManager.INTERVAL_HOUR * 8 + 1);
        } else {
            Intent i = AMUpdaterIntentService.createPeriodicIntent(this);
            PendingIntent pi = null;
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S  ){
                pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_MUTABLE);
            } else {
                pi = PendingIntent.getService(this, 0, i, 0);
            }

            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 5000, AlarmManager.INTERVAL_HOUR * 8 + 1, pi);
        }

        // The interval converted to hours for the log: 28,800,001 / 3,600,000 prints as 8.0.
        Log.d(TAG, String.format("Update set for %.1f hrs from %s",
                (AlarmManager.INTERVAL_HOUR * 8 + 1) * 1.0 / 3600_000, DateFormat.getDateTimeInstance().format(new Date())));

        try {
            // Reads the ADB setting; a device without that setting is logged as a warning and
            // setup continues.
            Settings.Global.getInt(getContentResolver(), Settings.Global.ADB_ENABLED);
        }
        catch (Settings.SettingNotFoundException exc) {
            Log.w(TAG, "No setting for ADB_ENABLED");
        }

        // Registers the receiver for "com.obvinia.av.SCAN". onDestroy unregisters it through the
        // same object.
        LocalBroadcastManager.getInstance(this).registerReceiver(scanReceiver,
                new IntentFilter("com.obvinia.av.SCAN"));

        // Stored before initScanner, which passes it on to scanner.bind.
        savedState = savedInstanceState;
        initScanner();

        // Permission requests and the all-files settings screen may open on top of the activity
        // while setup continues.
        checkPermissions(true);

        // "Ready to Scan" is written only on a fresh start; a restored instance gets its report
        // from onResult.
        if (savedInstanceState == null) {
            TextView tvStatus = findViewById(R.id.tvStatusLine);
            tvStatus.setText("Ready to Scan");
        }

        try {
            // A failure to initialize the upload configuration is logged, and the activity still
            // finishes setup.
            AwsUploadConfig.init(this);
        } catch( Exception ex ) {
            Log.e(TAG, "Unable to initialize AWUploadConfig", ex);
        }

        // Sets the initial button state after the scanner is bound and permissions have been
        // checked.
        updateButtonState();

        Log.v(TAG, "onCreate finished");
    }

    /**
     * Initialize the contents of the Activity's options menu
     *
     * @param menu A menu descriptor object to replace or update
     * @return Always returns true
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        MenuItem settings = menu.findItem(R.id.menu_settings);
        if (settings != null) {
            settings.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    // Each menu listener first checks that its item exists. The in-app screens are
                    // opened with intents limited to the app's own package.
                    Intent intent = new Intent(getBaseContext(), AMPreferences.class);
                    intent.setPackage("com.obvinia.android");

                    startActivity(intent);
                    return true;
                }
            });
        }

        MenuItem log = menu.findItem(R.id.menu_scanHistory);
        if (log != null) {
            log.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    Intent intent = new Intent(getBaseContext(), ScanHistoryActivity.class);
                    intent.setPackage("com.obvinia.android");

                    startActivity(intent);
                    return true;
                }
            });
        }

        MenuItem privacy = menu.findItem(R.id.menu_privacy);
        if (privacy != null) {
            privacy.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.scanvendor.example/company/faq.asp?showmodalPrivacy"));
                    startActivity(intent);
                    return true;
                }
            });
        }

        MenuItem logout = menu.findItem(R.id.menu_logout);
        if (logout != null) {
            logout.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    // Logout clears the global token and ids, blanks the saved email and password,
                    // turns off remember, and switches the prefs field to the login preferences.
                    // It then opens the login screen with a logout extra and finishes this
                    // activity.
                    GlobalVars.token = null;
                    GlobalVars.uid = -1;
                    GlobalVars.cid = -1;
                    prefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("email", "");
                    editor.putString("pass", "");
                    editor.putBoolean("remember", false);
                    editor.apply();

                    Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                    intent.setPackage("com.obvinia.android");
                    intent.putExtra("logout", true);
                    startActivity(intent);
                    finish();
                    return true;
                }
            });
        }
        MenuItem portal = menu.findItem(R.id.menu_portal);
        if (portal != null) {
            portal.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://portal.scanvendor.example"));
                    startActivity(intent);
                    return true;
                }
            });
        }
        MenuItem failed = menu.findItem(R.id.menu_failed);
        if (failed != null) {
            failed.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    Intent intent = new Intent(MainActivity.this, FailedDeleteActivity.class);
                    intent.setPackage("com.obvinia.android");

                    startActivity(intent);
                    return true;
                }
            });
        }

        return true;
    }


    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        if (scanner != null) {
            scanner.onDestroy();
            unbindService(scanner);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(scanReceiver);

        super.onDestroy();

        Log.v(TAG, "onDestroy finished");

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause");

        try {
            if (!hasInfections) {
                wakeLock.release();
            }
        } catch (Exception e) {
            Log.e(TAG, "unexpected error releasing lock", e);
        }

        hasInfections = false;

        Log.v(TAG, "onPause finished");
    }

    /**
     * Starts the quick scan (code 3), or cancels the running scan if one is active; exceptions
     * from startScan are logged.
     */
    public void onQuickScanPackages(View v) {
        try {
            startScan(3, "notused");
        } catch( Exception e ) {
            Log.e(TAG,"Unable to QuickScanPackages",e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 98:
            {
                try
                {
                    if (grantResults != null && grantResults.length > 0) {
                        int firstResult = grantResults[0];

                    }
                }catch( Exception e )
                {
                    Log.e(TAG, "Unable to get permissions result", e);
                }
                try
                {
                    updateButtonState();
                } catch( Exception e ) {
                    Log.e(TAG, "Unable to get permissions result", e);
                }
                break;
            }
            case 99:
            {
                try
                {
                    if (grantResults != null && grantResults.length > 0) {
                        int firstResult = grantResults[0];
                    }
                }catch( Exception e )
                {
                    Log.e(TAG, "Unable to get permissions result", e);
                }
                try
                {
                    updateButtonState();
                } catch( Exception e ) {
                    Log.e(TAG, "Unable to get permissions result", e);
                }
                break;
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.v(TAG, "onRestart");
        if (scanner != null) {
            scanner.cancelScan();
        }
        Log.v(TAG, "onRestart finished");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");

        try {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } catch (Exception e) {
            Log.e(TAG, "unexpected error acquiring lock", e);
        }
        Log.v(TAG, "onResume finished");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Log.d(TAG, "onSaveInstanceState() " + outState);

        outState.putString("reportLog", reportLog.toString());
        outState.putString("taskName", taskName);

        if (scanner != null) {
            scanner.saveState(outState);
        }

        Log.d(TAG, "onSaveInstanceState(): taskName: " + taskName);
    }

    /**
     * Starts the device scan (code 0), or cancels the running scan if one is active.
     */
    public void onScanDevice(View v) {
        try {
            startScan(0, "notused");
        } catch( Exception e ) {
            Log.e(TAG,"Unable to ScanDevice",e);
        }
    }

    /**
     * Starts the downloads scan (code 1), or cancels the running scan if one is active.
     */
    public void onScanDownloads(View v) {
        try {
            startScan(1, "notused");
        } catch( Exception e ) {
            Log.e(TAG,"Unable to ScanDownloads",e);
        }
    }

    /**
     * Starts the package scan (code 2), or cancels the running scan if one is active.
     */
    public void onScanPackages(View v) {
        try {
            startScan(2, "notused");
        } catch( Exception e ) {
            Log.e(TAG,"Unable to ScanPacakges",e);
        }
    }

    /**
     * Button handler that requests a definition update and clears the status views; it does not
     * refresh the buttons.
     */
    public void onUpdateDefs(View v) {
        updateDefinitions();
    }
}
