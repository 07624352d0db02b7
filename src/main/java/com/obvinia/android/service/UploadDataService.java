/*
 * Sends the results of a finished scan to the server as one JSON post. Callers build an intent
 * with createScanIntent (a local scan id) or createUploadIntent (scan and infection rows as
 * extras) and start it through startUploadService. onHandleIntent then reads the scan, its
 * infections and the app list from the database or the extras, records a hash for each infected
 * package or file, and posts scan and infections to /scanfinished. A static instance, set in
 * onCreate and cleared in onDestroy, marks whether the service is running.
 */
package com.obvinia.android.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.Gson;
import com.obvinia.android.DatabaseHelper;
import com.obvinia.android.GlobalVars;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

public class UploadDataService extends IntentService {
    private static final String TAG = UploadDataService.class.getSimpleName();
    
    public UploadDataService() {
        super("UploadDataService");
   }

    /**
     * Non-null from onCreate until onDestroy; startUploadService reads it to decide whether to
     * start the service.
     */
    private static UploadDataService instance = null;

    private static synchronized void setInstance(UploadDataService i) {
        UploadDataService.instance = i;
    }

    /**
     * When an instance is alive, the call returns and the intent is not delivered, so requests
     * made during a running upload are dropped rather than queued. An IllegalStateException from
     * startService, which Android raises when a background app may not start services, is only
     * logged.
     */
    public static void startUploadService(Context context, Intent intent) {
        if (instance != null) {
            return;
        }

        try {
            Log.v(TAG, "Start UploadDataService");
            context.startService(intent);
        } catch (IllegalStateException e) {
            Log.e(TAG, "Unable to start UploadDataService", e);
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        setInstance(this);
        Log.v(TAG, "onCreate UploadDataService");
    }

    @Override
    public void onDestroy() {
        setInstance(null);
        super.onDestroy();
    }

    /**
     * dbInfections must not be null, since its size is read; dbGoodList may be null. Empty lists
     * add no extra, and the arrays are stored as Parcelable[] so extractParcelables can read them
     * back with getParcelableArrayExtra.
     */
    public static Intent createUploadIntent(Context context, ContentValues dbScan, List<ContentValues> dbInfections, List<ContentValues> dbGoodList) {
        Intent uploadScanIntent = new Intent(context, UploadDataService.class);
        uploadScanIntent.setPackage("com.obvinia.android");
        uploadScanIntent.putExtra("scan", dbScan);
        if (dbInfections.size() > 0) {
            uploadScanIntent.putExtra("infections", (Parcelable[]) dbInfections.toArray(new ContentValues[dbInfections.size()]));
        }
        if (dbGoodList != null && dbGoodList.size() > 0) {
            uploadScanIntent.putExtra("goodlist", (Parcelable[]) dbGoodList.toArray(new ContentValues[dbGoodList.size()]));
        }
        return uploadScanIntent;
    }

    /**
     * A non-zero scanId makes onHandleIntent read everything from the local database instead of
     * from extras.
     */
    public static Intent createScanIntent(Context context, long scanId) {
        Intent intent = new Intent(context, UploadDataService.class);
        intent.setPackage("com.obvinia.android");
        intent.putExtra("scanid", scanId);
        return intent;
    }

    /**
     * IntentService calls this on its worker thread, one intent at a time. Any exception is caught
     * and logged at the end, and the intent is not retried.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Without a positive GlobalVars.cid, registration is checked once through ApiClient;
            // if cid is still not positive, nothing is sent.
            if (GlobalVars.cid <= 0) {
                ApiClient.isDeviceRegistered(getApplicationContext());
            }
            if (GlobalVars.cid <= 0) {
                return;
            }

            // A missing extra reads as 0, which selects the extras path below.
            long scanId = intent.getLongExtra("scanid", 0);
            Gson gson = new Gson();
            Log.d(TAG, "scanid: " + scanId);

            SQLiteDatabase db = null;

            String scanJson = null;
            String infectionsJson = "[]";
            List<ContentValues> dbInfections = null;

            if (scanId != 0) {
                DatabaseHelper helper = new DatabaseHelper(this);
                ContentValues dbScan;
                try {
                    // One handle serves the scan and infection reads and the updates made in
                    // recordLocations and loadAppJsonList. The finally closes it even when a step
                    // throws, and the outer catch then ends the intent before any upload.
                    db = helper.getReadableDatabase();
                    dbScan = queryScan(db, helper, scanId);
                    dbInfections = queryInfections(db, helper, scanId);

                    // Record the hash of each infected package or file
                    recordLocations(db, helper, dbInfections, scanId);

                    // Parses the stored app list and, when it holds rows, deletes it from the
                    // database for this scan.
                    loadAppJsonList(db, helper, scanId);
                } finally {
                    if (db != null) {
                        db.close();
                    }
                }

                // Columns absent from the row come back null, and String.format prints them as
                // null. That is JSON null for the numeric fields but the string "null" for the
                // quoted dates.
                Long server_scan_id = dbScan.getAsLong("server_scan_id");
                Long files_scanned = dbScan.getAsLong("files_scanned");
                Long packages_scanned = dbScan.getAsLong("packages_scanned");
                String scan_finished = dbScan.getAsString("scan_finished");
                String scan_started = dbScan.getAsString("scan_started");
                Long infections = dbScan.getAsLong("infections");

                // The server's scan id, not the local one, is sent as scanid. The version string
                // and dates go inside quotes unescaped, so they must not contain a double quote.
                scanJson = String.format(
                        "{" +
                                "\"cid\": %d," +
                                "\"scanid\": %d," +
                                "\"files_scanned\": %d," +
                                "\"packages_scanned\": %d," +
                                "\"version\": \"%s\"," +
                                "\"scan_finished\": \"%s\"," +
                                "\"scan_started\": \"%s\"," +
                                "\"infections\": %d" +
                                "}",
                        GlobalVars.cid,
                        server_scan_id,
                        files_scanned,
                        packages_scanned,
                        GlobalVars.appVersionName,
                        scan_finished,
                        scan_started,
                        infections);
            } else {
                // Without a scan id, the count comes from the intent's infection rows and stays 0
                // when there are none.
                int num_infections = 0;
                if (intent.hasExtra("infections")) {
                    dbInfections = extractParcelables(intent, "infections");
                    if (dbInfections != null) {
                        num_infections = dbInfections.size();
                    }
                }

                scanJson = String.format(
                        "{" +
                                "\"cid\": %d," +
                                "\"version\": \"%s\"," +
                                "\"infections\": %d" +
                                "}",
                        GlobalVars.cid,
                        GlobalVars.appVersionName,
                        num_infections);
            }

            // dbInfections is null when there are no rows on either path, which leaves
            // infectionsJson as an empty array.
            if (dbInfections != null) {
                infectionsJson = "[";
                int i = 0;
                for (ContentValues infect : dbInfections) {
                    if (i > 0) {
                        infectionsJson += ",";
                    }
                    i++;
                    String jsonDetails = infect.getAsString("location");
                    String description = infect.getAsString("description");
                    int type = infect.getAsInteger("type");
                    int cid = infect.getAsInteger("cid");
                    long infect_scanid = infect.getAsLong("scanid");

                    // An infection with cid 5, scanid 12, location "com.x", description "Adware"
                    // and type 3 becomes {"cid": 5,"scanid": 12,"location": "com.x","description":
                    // "Adware","type": "3"}. Location and description are escaped by
                    // JSONObject.quote, and the type goes out as a string.
                    infectionsJson += String.format(
                            "{\"cid\": %d," +
                                    "\"scanid\": %d," +
                                    "\"location\": %s," +
                                    "\"description\": %s," +
                                    "\"type\": \"%s\"}",
                            cid,
                            infect_scanid,
                            JSONObject.quote(jsonDetails),
                            JSONObject.quote(description),
                            type);
                }
                infectionsJson += "]";
            }

            Log.d(TAG, scanJson);
            Log.d(TAG, infectionsJson);

            if (GlobalVars.cid <= 0) {
                Log.e(TAG, "CID is not valid");
                return;
            }

            uploadScan(scanJson, infectionsJson);

            Log.d(TAG, "Upload finished");

        } catch (Exception e) {
            Log.e(TAG, "Unexpected error in UploadDataService.onHandleIntent", e);
        }
    }

    /**
     * Wraps both parts as {"scan":...,"infections":...} and posts them to /scanfinished. It
     * returns the server's scanid only for status 200 with a scanid key; every other outcome,
     * including a timeout or a parse error, returns 0.
     */
    private long uploadScan(String scanJson, String infectionsJson) {
        try {
            String uri = "/scanfinished";
            String postBody = String.format("{\"scan\":%s,\"infections\":%s}", scanJson, infectionsJson);
            StringBuilder responseText = new StringBuilder();
            int status = ApiClient.postJsonWithReauth(this, uri, postBody, 4, responseText);
            Log.d(TAG, "uploadScanAndInfections: " + responseText.toString());
            if (status == 200) {
                // Parse response to find scanid (if available)
                try {
                    JSONObject json = new JSONObject(responseText.toString());
                    if (json.has("scanid")) {
                        return json.getLong("scanid");
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Unable to parse response JSON", ex);
                }
            }
            return 0;
        } catch (SocketTimeoutException e) {
            Log.e(TAG, "The request has timed out.", e);
            return 0;
        } catch (Exception ex) {
            Log.e(TAG, "uploadScanAndInfections failed", ex);
            return 0;
        }
    }

    private ContentValues queryScan(SQLiteDatabase db, DatabaseHelper helper, long scanId) {
        return helper.getScan(db, scanId);
    }

    /**
     * An empty result is turned into null so callers test a single case for no infections.
     */
    private List<ContentValues> queryInfections(SQLiteDatabase db, DatabaseHelper helper, long scanId) {
        ArrayList<ContentValues> dbInfections = helper.getInfections(db, scanId, GlobalVars.cid);
        if (dbInfections != null && dbInfections.size() == 0) {
            dbInfections = null;
        }
        return dbInfections;
    }

    /**
     * Reads the scan's appjson column and deserializes it with Gson into ContentValues rows. The
     * stored row is deleted only when the array has at least one element, and the rows are then
     * deduplicated. Returns null when there is no row, the JSON is null or empty, or the array is
     * empty.
     */
    private List<ContentValues> loadAppJsonList(SQLiteDatabase db, DatabaseHelper helper, long scanid) {
        Gson gson = new Gson();
        ContentValues scanApp = helper.getScanApps(db, scanid);
        if (scanApp != null) {
            String appJson = scanApp.getAsString("appjson");
            if (appJson != null && !appJson.isEmpty()) {
                ContentValues[] dbAppList = gson.fromJson(appJson, ContentValues[].class);
                ArrayList<ContentValues> dbGathered = null;
                if (dbAppList != null && dbAppList.length > 0) {
                    dbGathered = new ArrayList<>(Arrays.asList(dbAppList));
                    helper.deleteScanApps(db, scanid);
                    dbGathered = removeDuplicates(dbGathered);
                }
                return dbGathered;
            }
        }
        return null;
    }

    /**
     * Stores a hash for every distinct infected location on the app list row for this scan. Each
     * location is cut at its first "->", so "com.example->classes.dex" and "com.example" share one
     * entry, and the set skips repeats. Nothing happens for scan id 0 or a null list.
     */
    private void recordLocations(SQLiteDatabase db, DatabaseHelper helper, List<ContentValues> dbInfections, long scanid) {
        if (scanid == 0) {
            return;
        }
        if (dbInfections == null) {
            return;
        }

        PackageManager pm = getPackageManager();

        int cid = GlobalVars.cid;
        HashSet<String> uniqueSet = new HashSet<>();
        for (ContentValues row : dbInfections) {
            String location = row.getAsString("location");
            int dash = location.indexOf("->");
            if (dash > -1) {
                // Grab only the part before the arrow
                location = location.substring(0, dash);
            }
            if (uniqueSet.contains(location)) {
                continue;
            }
            uniqueSet.add(location);


            // A location not starting with '/' is treated as a package name and hashed from its
            // installed APK. getPackageHash may give null, which is still written.
            if (location.charAt(0) != '/') {
                Log.d(TAG, "pkg=" + location);
                String encodedHash = getPackageHash(pm, location);
                helper.updateAppListHash(db, location, encodedHash, scanid);
            }
            else {
                // If starts with slash then assume file instead
                String encodedHash = ServiceUtil.getEncodedHashFromFile(location);
                helper.updateAppListHash(db, location, encodedHash, scanid);
            }
        }

    }

    /**
     * Returns null both when the key is missing and when the array is empty, so the caller's null
     * check covers both; every element is cast to ContentValues.
     */
    private List<ContentValues> extractParcelables(Intent intent, String key) {
        List<ContentValues> retVal = new ArrayList<>();
        if (intent.hasExtra(key)) {
            Parcelable[] dbRecords = intent.getParcelableArrayExtra(key);
            for (Parcelable p : dbRecords) {
                retVal.add((ContentValues) p);
            }
        }
        if (retVal.size() == 0) {
            return null;
        }
        return retVal;
    }

    /**
     * Deduplicates rows by one key per row (pkg if set, else cont, else file) in one shared set,
     * so the first row with a given key wins. The first loop handles rows with a location and
     * steps past the rest by advancing i; the second takes what is left, and the input list ends
     * empty. Example: rows A(location, pkg p), B(no location, pkg p) and C(location, pkg p) return
     * only A, since C is a repeat in the first pass and B in the second.
     */
    private ArrayList<ContentValues> removeDuplicates(ArrayList<ContentValues> dbGoodList) {
        HashSet<String> uniqueSet = new HashSet<>();
        ArrayList<ContentValues> retVal = new ArrayList<>();
        String loc;
        String pkg;
        String cont;
        String file;

        int i = 0;
        while (dbGoodList.size() > 0 && i < dbGoodList.size()) {
            ContentValues row = dbGoodList.get(i);
            loc = row.getAsString("location");
            if (loc == null) {
                ++i;
                continue;
            }

            pkg = row.getAsString("pkg");
            cont = row.getAsString("cont");
            file = row.getAsString("file");
            if (pkg != null) {
                if (!uniqueSet.contains(pkg)) {
                    uniqueSet.add(pkg);
                    retVal.add(row);
                }
                // Remove even if it was a dupe
                dbGoodList.remove(i);
                // Don't increment i since we removed this index
                continue;
            }
            if (cont != null) {
                if (!uniqueSet.contains(cont)) {
                    uniqueSet.add(cont);
                    retVal.add(row);
                }
                dbGoodList.remove(i);
                continue;
            }
            // Rows with no pkg, cont or file all share the null key, so only the first such row is
            // kept.
            if (!uniqueSet.contains(file)) {
                uniqueSet.add(file);
                retVal.add(row);
            }
            dbGoodList.remove(i);
            // Don't also increment i since we removed this index
        }
        // Process the remaining entries without checking loc just the types
        while (dbGoodList.size() > 0) {
            ContentValues row = dbGoodList.get(0);
            pkg = row.getAsString("pkg");
            cont = row.getAsString("cont");
            file = row.getAsString("file");
            if (pkg != null) {
                if (!uniqueSet.contains(pkg)) {
                    uniqueSet.add(pkg);
                    retVal.add(row);
                }
                // Remove even if it was a dupe
                dbGoodList.remove(0);
                continue;
            }
            if (cont != null) {
                if (!uniqueSet.contains(cont)) {
                    uniqueSet.add(cont);
                    retVal.add(row);
                }
                dbGoodList.remove(0);
                continue;
            }
            if (!uniqueSet.contains(file)) {
                uniqueSet.add(file);
                retVal.add(row);
            }
            dbGoodList.remove(0);
        }

        return retVal;
    }

    /**
     * Hashes the installed APK at the application's sourceDir through ServiceUtil. Any failure,
     * such as a package that is not installed, is logged and gives null.
     */
    private String getPackageHash(PackageManager pm, String pkgName) {
        String encodedHash = null;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES | PackageManager.GET_META_DATA);
            ApplicationInfo appInfo = pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            encodedHash = ServiceUtil.getEncodedHashFromFile(appInfo.sourceDir);
        } catch (Exception ex) {
            Log.e(TAG, "Unable to get package hash for " + pkgName, ex);
        }
        return encodedHash;
    }

}
