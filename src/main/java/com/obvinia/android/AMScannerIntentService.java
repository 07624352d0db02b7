/*
 * Runs on-demand malware scans of a single file, a folder or an installed package. The three
 * static builders make an intent aimed at this service with a data Uri, a scan-type extra (1, 2 or
 * 3), the target path or name, and the "enablePua" setting read from the "scanEngine" preferences.
 * IntentService runs onHandleIntent on its worker thread, one intent at a time. That method
 * creates a MalwareScanner with an id from AMService.nextId(), configures it for the requested
 * type and runs it before returning.
 */
package com.obvinia.android;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.util.Vector;

public class AMScannerIntentService extends IntentService implements ScanCallback {

	public AMScannerIntentService() {
		super("AMScannerIntentService");
	}
	
	private ScanStats helper = new ScanStats();
	private static String extraFileName = "com.obvinia.av.AMScannerIntentService.FILE_NAME";
	private static String extraFolderName = "com.obvinia.av.AMScannerIntentService.FOLDER_NAME";
	private static String extraPackageName = "com.obvinia.av.AMScannerIntentService.PACKAGE_NAME";
	private static String extraScanType = "com.obvinia.av.AMScannerIntentService.SCAN_TYPE";
	private static String extraFileExclusions = "com.obvinia.av.AMScannerIntentService.FILE_EXCLUSIONS";
	private static String extraFolderExclusions = "com.obvinia.av.AMScannerIntentService.FOLDER_EXCLUSIONS";
	private static final String TAG = AMScannerIntentService.class.getName();
	
	public static Intent getScanFileIntent(Context context, String filePath) {
		Intent intent = new Intent(context, AMScannerIntentService.class);
		intent.setPackage("com.obvinia.android");
		Uri fileUri = Uri.fromParts("file", filePath, null);
		intent.setData(fileUri);
		SharedPreferences settings = context.getSharedPreferences("scanEngine", Context.MODE_PRIVATE);
		intent.putExtras(intent);
		// Captures the setting as it is when the intent is built, not when the scan runs.
		intent.putExtra("enablePua", settings.getBoolean("enablePua", false));
		// Scan type 1: single file
		intent.putExtra(extraScanType, 1);
		intent.putExtra(extraFileName, filePath);
		Log.d(TAG,"getScanFileIntent: " + intent.toString());
		return intent;
	}
	
	public static Intent getScanFolderIntent(Context context, String folderPath) {
		Intent intent = new Intent(context, AMScannerIntentService.class);
		intent.setPackage("com.obvinia.android");
		Uri fileUri = Uri.fromParts("folder", folderPath, null);
		intent.setData(fileUri);
		SharedPreferences settings = context.getSharedPreferences("scanEngine", Context.MODE_PRIVATE);
		intent.putExtras(intent);
		intent.putExtra("enablePua", settings.getBoolean("enablePua", false));
		// Scan type 2: folder
		intent.putExtra(extraScanType, 2);
		intent.putExtra(extraFolderName, folderPath);
		Log.d(TAG,"getScanFolderIntent: " + intent.toString());
		return intent;
	}
	
	public static Intent getScanPackageIntent(Context context, String packageName) {
		Intent intent = new Intent(context, AMScannerIntentService.class);
		intent.setPackage("com.obvinia.android");
		Uri fileUri = Uri.fromParts("package", packageName, null);
		intent.setData(fileUri);
		SharedPreferences settings = context.getSharedPreferences("scanEngine", Context.MODE_PRIVATE);
		intent.putExtras(intent);
		intent.putExtra("enablePua", settings.getBoolean("enablePua", false));
		// Scan type 3: installed package
		intent.putExtra(extraScanType, 3);
		intent.putExtra(extraPackageName, packageName);
		Log.d(TAG,"getScanPackageIntent: " + intent.toString());
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		try {
			// The service itself is passed as the ScanCallback, so scanner events arrive at the
			// methods below.
			MalwareScanner scanner = new MalwareScanner(AMService.nextId(), this);
			Vector<String> excludedPaths = new Vector<String>();
			Vector<String> whitelistedFiles = new Vector<String>();
			// A missing scan type reads as 0. Like any value other than 1, 2 or 3, it ends the
			// call without scanning.
			switch (intent.getIntExtra(extraScanType, 0)) {
			case 1:
				String filePath = intent.getStringExtra(extraFileName);
				// A null or empty path skips the scan. The exclusion lists come from extras the
				// builders above never set, so they are null unless a caller adds a Vector under
				// those keys.
				if (filePath != null && !filePath.equals("")) {
					whitelistedFiles = (Vector<String>) intent
							.getSerializableExtra(extraFileExclusions);
					scanner.setWhitelistedFiles(whitelistedFiles);
					scanner.setScanMode(1);
					scanner.setContext(new ContextWrapper(this.getApplicationContext()));
					// For a single file, both the folder path and the file path are set to the
					// same path.
					scanner.setFolderPath(filePath);
					scanner.setFilePath(filePath);
					scanner.run();
				}
				break;
			case 2:
				String folderPath = intent.getStringExtra(extraFolderName);
				if (folderPath != null && !folderPath.equals("")) {
					excludedPaths = (Vector<String>) intent
							.getSerializableExtra(extraFolderExclusions);
					whitelistedFiles = (Vector<String>) intent
							.getSerializableExtra(extraFileExclusions);
					scanner.setWhitelistedFiles(whitelistedFiles);
					scanner.setExcludedPaths(excludedPaths);
					scanner.setScanMode(2);
					scanner.setContext(new ContextWrapper(this.getApplicationContext()));
					scanner.setFolderPath(folderPath);
					scanner.run();
				}
				break;
			case 3:
				String packageName = intent.getStringExtra(extraPackageName);
				if (packageName != null && !packageName.equals("")) {
					whitelistedFiles = (Vector<String>) intent
							.getSerializableExtra(extraFileExclusions);
					scanner.setExcludedPackages(whitelistedFiles);
					// Package scans use scan mode 5, and their excluded-package list is read from
					// the file-exclusions extra.
					scanner.setScanMode(5);
					scanner.setContext(new ContextWrapper(this.getApplicationContext()));
					// Unlike the other two types, this calls scanSinglePackage with the package
					// name instead of run().
					scanner.scanSinglePackage(this, packageName);
				}
				break;
			default:
				return;
			}
		} catch (Exception e) {
			// Any failure, including a ClassCastException from an extra of the wrong type, is
			// logged and the intent is dropped.
			Log.e(TAG, "Unexpected exception", e);
		}
	}

	@Override
	public void onScanStarted(MalwareScanner scanner) {
	}

	@Override
	public void onInfectionFound(MalwareScanner scanner, String name) {
	}

	@Override
	public void onFileScanned(MalwareScanner scanner, String filePath) {
	}

	@Override
	public void onPackageScanned(MalwareScanner scanner, String packageName) {
	}

	@Override
	public void onScanError(MalwareScanner scanner, String exception) {
	}

	@Override
	public void onScanFinished(MalwareScanner scanner) {
	}
}
