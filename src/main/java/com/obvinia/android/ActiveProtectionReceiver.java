package com.obvinia.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Scans what the system reports: an added or replaced package, a file the media scanner is asked
 * to scan, a volume that was mounted.
 */
public class ActiveProtectionReceiver extends BroadcastReceiver {
    private static final String TAG = ActiveProtectionReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Uri data = intent.getData();
        Log.d(TAG, "onReceive " + action + " " + data);
        // Every branch below reads the data URI, so a broadcast that lacks an action or data
        // starts no scan.
        if (action == null || data == null) {
            return;
        }
        Intent scan = null;
        if (action.equals(Intent.ACTION_PACKAGE_ADDED) || action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
            // For package broadcasts the data is a package: URI, and its scheme-specific part is
            // the package name.
            scan = AMScannerIntentService.getScanPackageIntent(context, data.getSchemeSpecificPart());
        } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)) {
            scan = AMScannerIntentService.getScanFileIntent(context, data.getPath());
        } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            scan = AMScannerIntentService.getScanFolderIntent(context, data.getPath());
        }
        // Any other action leaves scan null, so no service is started.
        if (scan != null) {
            context.startService(scan);
        }
    }
}
