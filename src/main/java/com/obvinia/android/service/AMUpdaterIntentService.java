/*
 * Scans the installed packages on the IntentService worker thread, records each one through
 * PackageRecorder, and reports new or changed ones to the server in batches of at most 20. The
 * server answers each batch with the files it wants detailed. For those files the service collects
 * signing-key data and the APK path, and it can queue an upload of the APK itself. After the scan
 * it asks the server for status changes since the last check, writes whitelist status and category
 * into the database, and keeps the highest tracker value as the next check time. An intent
 * carrying the periodic extra also syncs missing files, the user whitelist and failed deletions.
 * Check times live in the "loginPrefs" preferences, and instance is set in onCreate and cleared in
 * onDestroy.
 */
package com.obvinia.android.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.JsonWriter;
import android.util.Log;

import com.obvinia.android.AMService;
import com.obvinia.android.GlobalVars;
import com.obvinia.android.data.AMDatabase;
import com.obvinia.android.data.ChangeFlag;
import com.obvinia.android.data.FailedDeleteEntry;
import com.obvinia.android.data.PackageRecord;
import com.obvinia.android.data.PackageRecordDao;
import com.obvinia.android.data.PackageRecorder;
import com.obvinia.android.data.UserPackage;

import java.io.File;
import java.io.StringWriter;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AMUpdaterIntentService extends IntentService {
    private final static String TAG = AMUpdaterIntentService.class.toString();
    /**
     * Maximum number of package rows posted in one /devicefiles request; uploadInBatches takes at
     * most this many rows per round.
     */
    private final static int BATCH_SIZE = 20;
    /**
     * Non-null only between onCreate and onDestroy; startService reads it to decide whether
     * Context.startService is called at all.
     */
    private static AMUpdaterIntentService instance;

    /**
     * One entry of the "updates" array returned by /devicefileupdates; requestStatusUpdates uses
     * its name, sha, whitelist, category and tracker.
     */
    class DeviceFileDetailRequested {
        String name;
        String sha;
        long ver;
        short whitelist;
        String category;
        long tracker;

        public DeviceFileDetailRequested() {}

        /**
         * Returns a new object rather than filling this one, so callers must assign the result.
         * Absent or null numbers default to 0 for ver and tracker and to 1 for whitelist, a
         * missing category becomes "None", and a missing name or sha stays null. On a
         * JSONException the fields read before the failure are kept, later ones keep Java defaults
         * (null or 0), and the partly filled object is still returned.
         */
        DeviceFileDetailRequested fromJson(JSONObject file) {
            DeviceFileDetailRequested res = new DeviceFileDetailRequested();
            try {
                res.name = file.has("name") ? file.getString("name") : null;
                res.sha = file.has("sha") ? file.getString("sha") : null;
                res.ver = file.has("ver") && !file.isNull("ver") ? file.getLong("ver") : 0L;
                // The int is narrowed to short, so values outside the short range wrap.
                res.whitelist = (short) (file.has("whitelist") && !file.isNull("whitelist") ? file.getInt("whitelist") : 1);
                res.tracker = file.has("tracker") && !file.isNull("tracker") ? file.getLong("tracker") : 0L;
                res.category = file.has("category") ? file.getString("category") : "None";
            } catch (JSONException e) {
                Log.e(TAG, "Parse DeviceFileDetailsRequested JSON: " + file.toString(), e);
            }
            return res;
        }
    }

    /**
     * Detail record for one file, built by buildFileDetails and posted by sendFileDetail through
     * toJson.
     */
    class DeviceFileDetail {
        String packageName;
        String sha;
        String pkeySha;
        String publicKeyZip;
        String issuer;
        String subject;
        String serialNumber;
        String filePath;
        long nameId;

        DeviceFileDetail(String packageName, String sha, String pkeySha, String publicKeyZipBase64,
                         String issuer, String subject, String serialNumber,
                         long nameId, String filePath) {

            this.packageName = packageName;
            this.sha = sha;
            this.pkeySha = pkeySha;
            publicKeyZip = publicKeyZipBase64;
            this.issuer = issuer;
            this.subject = subject;
            this.serialNumber = serialNumber;
            this.filePath = filePath;
            this.nameId = nameId;
        }

        /**
         * Convert the details to JSON.
         * @param includePackageName include the packageName property (used for reporting).
         * @return A JSON object containing the file detail properties.
         */
        String toJson(boolean includePackageName) {
            // Stays "" if writing fails, so callers get an empty string rather than null.
            String json = "";
            StringWriter output = new StringWriter();
            JsonWriter writer = new JsonWriter(output);
            try {
                writer.beginObject();
                if (includePackageName) {
                    writer.name("packageName").value(packageName);
                }
                writer.name("sha").value(sha);
                // The nested "pkey" object is written only when a key hash exists; inside it, an
                // empty subject, issuer or serial number is written as JSON null rather than "".
                if (!TextUtil.isNullOrEmpty(pkeySha)) {
                    writer.name("pkey").beginObject();
                    writer.name("pkeySha").value(pkeySha);
                    writer.name("public_key_zip_base64").value(publicKeyZip);
                    writer.name("subject");
                    if (!TextUtil.isNullOrEmpty(subject)) {
                        writer.value(subject);
                    } else {
                        writer.nullValue();
                    }
                    writer.name("issuer");
                    if (!TextUtil.isNullOrEmpty(issuer)) {
                        writer.value(issuer);
                    } else {
                        writer.nullValue();
                    }
                    writer.name("serialNumber");
                    if (!TextUtil.isNullOrEmpty(serialNumber)) {
                        writer.value(serialNumber);
                    } else {
                        writer.nullValue();
                    }
                    writer.endObject();
                }
                // The "path" object, which carries nameId together with the path, is written only
                // when a path was collected; otherwise nameId is not sent.
                if (!TextUtil.isNullOrEmpty(filePath)) {
                    writer.name("path").beginObject();
                    writer.name("nameId").value(nameId);
                    writer.name("path").value(filePath);
                    writer.endObject();
                }
                writer.endObject();
                // Closing completes the writer before output is read.
                writer.close();
                json = output.toString();
                Log.d(TAG, json);
            } catch (Exception ex) {
                Log.e(TAG, "DeviceFileDetail.toJSON", ex);
            }
            return json;
        }
    }

    /**
     * Create a basic intent to start the updater service.
     *
     * @param context The application context.
     * @return An intent to start the updater service.
     */
    public static Intent createIntent(Context context) {
        // Without the periodic extra, onHandleIntent runs only the installed-app scan.
        Intent intent = new Intent(context, AMUpdaterIntentService.class);
        intent.setPackage("com.obvinia.android");
        return intent;
    }


    /**
     * Create an intent to start the updater service with a periodic update.
     *
     * @param context The application context.
     * @return An intent to start the updater service.
     */
    public static Intent createPeriodicIntent(Context context) {
        Intent intent = new Intent(context, AMUpdaterIntentService.class);
        intent.setPackage("com.obvinia.android");
        // onHandleIntent checks only hasExtra, so the presence of the key selects the periodic
        // sync, whatever its value.
        intent.putExtra("extra_periodic", true);
        return intent;
    }


    public AMUpdaterIntentService() {
        // IntentService uses this name for its worker thread and handles queued intents one at a
        // time on it.
        super("AMUpdaterIntentService");
    }

    /**
     * Write a list of files to a JSON writer to upload to the server
     * @param writer JsonWriter to output files to.
     * @param files List of files to serialize.
     */
    private void writeFilesJson(JsonWriter writer, List<PackageRecordDao.PackageSignatureRow> files) {
        // GlobalVars.cid is read once and written as "cid" ahead of the "files" array.
        int cid = GlobalVars.cid;
        try {
            writer.beginObject();
            writer.name("cid").value(cid);
            writer.name("files");
            writer.beginArray();
            for (PackageRecordDao.PackageSignatureRow f : files) {
                writer.beginObject();
                writer.name("name").value(f.name);
                writer.name("sha").value(f.hash);
                writer.name("ver").value(f.version);
                // Rows reach this method only from the scan of installed packages, so each one is
                // flagged installed.
                writer.name("isInstalled").value(true);
                // A missing or empty pkeySha, installer or label, and a null or zero fileSize, are
                // written as JSON null, so every file object has the same eight keys.
                if (f.pkeySha != null && !f.pkeySha.isEmpty()) {
                    writer.name("pkeySha").value(f.pkeySha);
                } else {
                    writer.name("pkeySha").nullValue();
                }
                if (f.installer != null && !f.installer.isEmpty()) {
                    writer.name("installer").value(f.installer);
                } else {
                    writer.name("installer").nullValue();
                }
                if (f.fileSize != null && f.fileSize != 0L) {
                    writer.name("fileSize").value(f.fileSize);
                } else {
                    writer.name("fileSize").nullValue();
                }
                if (f.label != null && !f.label.isEmpty()) {
                    writer.name("label").value(f.label);
                } else {
                    writer.name("label").nullValue();
                }
                writer.endObject();
            }
            writer.endArray();
            writer.endObject();
        } catch (Exception ex) {
            // Errors are only logged; the caller still closes the writer and posts whatever text
            // it holds.
            Log.e(TAG, "uploadNewApps.toJSON", ex);
        }
    }

    /**
     * Build the details for the files requested by the server.
     * @param requestedFiles The list of files for which we need detailed info.
     * @param files The files that were uploaded.
     */
    private List<DeviceFileDetail> buildFileDetails(List<DeviceFileDetailsRequest> requestedFiles, List<PackageRecordDao.PackageSignatureRow> files) {
        // Requests with no matching uploaded row are skipped. A matched request yields one detail
        // unless reading the package info throws.
        ArrayList<DeviceFileDetail> fileDetails = new ArrayList<>();
        PackageManager pm = getPackageManager();

        DeviceFileDetailsRequest currentRequest = null;
        for (DeviceFileDetailsRequest dfr : requestedFiles) {
            // Linear search by hash, ignoring case; the first matching row wins, so with duplicate
            // hashes later rows are never chosen.
            int i = 0;
            PackageRecordDao.PackageSignatureRow packageSig = null;
            while (i < files.size()) {
                PackageRecordDao.PackageSignatureRow candidate = files.get(i);
                if (dfr.sha != null) {
                    if ((dfr.sha.equalsIgnoreCase(candidate.hash))) {
                        packageSig = candidate;
                        // The request that matched; its nameId goes into the detail built below.
                        currentRequest = dfr;
                        break;
                    }
                }
                ++i;
            }

            if (packageSig != null) {
                try {
                    // dfr.details is checked by name for each kind of data. For "file_sample", an
                    // upload of the APK at sourceDir is queued with the request's sha. A missing
                    // package is only logged, and the remaining details are still collected.
                    if (dfr.details.contains("file_sample")) {
                        try {
                            ApplicationInfo appInfo = pm.getApplicationInfo(packageSig.name, 0);
                            Log.d(TAG, "Upload package: " + packageSig.name);
                            CommandProcessor.execute(new UploadFileTask(getApplicationContext(), appInfo.sourceDir, dfr.sha, true, false));
                        } catch (PackageManager.NameNotFoundException ex) {
                            // The package couldn't be found for some reason??
                            Log.e(TAG, "Unable to find package " + packageSig.name, ex);
                        }
                    }

                    // Signatures are read fresh from the package manager rather than from the row.
                    // If the package was removed after the scan, NameNotFoundException drops this
                    // request from the result.
                    PackageInfo pi = pm.getPackageInfo(packageSig.name, PackageManager.GET_SIGNATURES | PackageManager.GET_META_DATA);
                    // Both key fields stay "" unless "public_key_zip_base64" is requested and the
                    // package has a signature; only the first signature is used. An error while
                    // decoding is logged and the detail is still added, keeping whatever was set
                    // before it.
                    String pkeySha = "";
                    String pkeyZipBase64 = "";
                    if (dfr.details.contains("public_key_zip_base64")) {
                        try {
                            if (pi.signatures.length > 0) {
                                final X509Certificate cert = ServiceUtil.getCertificateFromSignature(pi.signatures[0]);
                                pkeyZipBase64 = ServiceUtil.getEncodedPublicKey(cert);
                                pkeySha = ServiceUtil.getSignatureHash(pi.signatures[0]);
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, String.format("Unexpected error in getAppInfo for package '%s'.  Package will not be included", packageSig.name), ex);
                        }
                    }

                    // Stays null unless "file_path" is requested, and toJson then leaves out the
                    // path object.
                    String path = null;
                    if (dfr.details.contains("file_path")) {
                        pi.applicationInfo = pm.getApplicationInfo(pi.packageName, PackageManager.GET_META_DATA);
                        path = pi.applicationInfo.sourceDir;
                    }
                    // issuer, subject and serialNumber come from the stored row, not from the
                    // certificate read above.
                    fileDetails.add(new DeviceFileDetail(
                            packageSig.name, packageSig.hash, pkeySha, pkeyZipBase64,
                            packageSig.issuer, packageSig.subject, packageSig.serialNumber,
                            currentRequest.nameId, path));
                } catch (PackageManager.NameNotFoundException ex) {
                    Log.e(TAG, "Unable to read package info for " + packageSig.name, ex);
                } catch (Exception ex) {
                    Log.e(TAG, "Unexpected error in getAppInfo", ex);
                }
            }
        }

        return fileDetails;

    }

    /**
     * Returns null when the package manager gives no label or throws; writeFilesJson then sends
     * label as JSON null.
     */
    private String getAppLabel(PackageManager pm, ApplicationInfo app) {
        String label = null;
        try {
            CharSequence cLabel = pm.getApplicationLabel(app);
            if (cLabel != null) {
                label = cLabel.toString();
            }
        } catch (Exception ex) {
            Log.e(TAG, "Unable to read application label: " + app.packageName, ex);
        }
        return label;
    }

    private void logBlacklisted(AMDatabase db) {
        // Each record returned by getAll is logged as blacklisted; no filtering happens in this
        // method.
        List<PackageRecord> blacklisted = db.packageRecordDao().getAll();
        for (PackageRecord pr : blacklisted) {
            Log.e(TAG, String.format("'%s' is blacklisted", pr.getPackageName()));
        }
    }

    /**
     * The three syncs run in this order. An exception that escapes one of them, such as from a
     * database read outside its own try, skips the ones after it.
     */
    private void performPeriodicUpdate() {
        // Sync the device files, the user whitelist and the
        // files that failed to delete with the server.
        try {
            AMDatabase db = AMDatabase.getInstance(getApplicationContext());
            syncDeviceFiles(db);
            syncUserWhitelist(db);
            syncDeviceFailedToDelete(db);
        } catch (Exception ex) {
            Log.e(TAG, "Error in performPeriodicUpdate", ex);
        }
    }

    private void checkInstalledApps() {
        // take the check time before scanning the installed packages
        long currentTimeStamp = System.currentTimeMillis();

        try {
            // wait a little for the categories to be loaded
            if (!AMService.hasCategories()) {
                Thread.sleep(200);
            }
            if (!AMService.hasCategories()) {
                Thread.sleep(500);
            }
            if (!AMService.hasCategories()) {
                Thread.sleep(100);
            }
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("loginPrefs", MODE_PRIVATE);
            // On the first run the default of 1 is below any real install time, so every recorded
            // package is reported.
            long lastUpdate = prefs.getLong("lastUpdateCheck", 1L);
            AMDatabase db = AMDatabase.getInstance(getApplicationContext());
            PackageManager pm = getPackageManager();
            List<PackageInfo> installedApps = pm.getInstalledPackages(PackageManager.GET_META_DATA | PackageManager.GET_SIGNATURES);
            List<PackageRecordDao.PackageSignatureRow> newApps = new ArrayList<>();
            List<PackageRecord> processedApps = new ArrayList<>();
            for (PackageInfo p : installedApps) {
                try {
                    // retrieve the application info only once
                    p.applicationInfo = pm.getApplicationInfo(p.packageName, PackageManager.GET_META_DATA);
                } catch (Exception ex) {
                    Log.e(TAG, "Unable to get application info for package: " + p.packageName, ex);
                }
                // A package whose application info could not be read is skipped, so its id is not
                // among those passed to updateInstalledState.
                if (p.applicationInfo != null) {
                    File f = new File(p.applicationInfo.sourceDir);
                    String installerPackage = pm.getInstallerPackageName(p.packageName);
                    String appLabel = getAppLabel(pm, p.applicationInfo);
                    // File.length returns 0 for a missing file, and writeFilesJson sends zero as
                    // null.
                    Long fileSize = f.length();
                    // addPackage may set the flag; when it is set, the package is reported even if
                    // its install and update times are older than lastUpdate.
                    ChangeFlag changeFlag = new ChangeFlag();
                    PackageRecord pr = PackageRecorder.addPackage(db, p, installerPackage, fileSize, changeFlag, appLabel);
                    // When addPackage returns null, the package is neither kept as processed nor
                    // reported.
                    if (pr != null) {
                        processedApps.add(pr);
                        // look for apps that have been updated since the last update check
                        if (p.lastUpdateTime >= lastUpdate || p.firstInstallTime >= lastUpdate || changeFlag.isSet()) {
                            // The reported row is looked up by the record's sha; if none is found,
                            // the package is not uploaded.
                            PackageRecordDao.PackageSignatureRow ps = db.packageRecordDao().findSignature(pr.getSha());
                            if (ps != null) {
                                newApps.add(ps);
                            }
                        }

                    }
                }
            }

            // Runs on every scan, even when nothing new was found.
            updateInstalledState(db, processedApps);

            // With no new apps this stays true, so the scan time is still saved.
            boolean uploaded = true;
            if (newApps.size() > 0) {
                // upload new apps in batches
                uploaded = uploadInBatches(pm, newApps);
            }

            // update the last check time, unless new apps could not be reported
            if (uploaded) prefs.edit().putLong("lastUpdateCheck", currentTimeStamp).apply();

            // check for status updates from the server
            long lastCheckTimestamp = prefs.getLong("lastServerCheck", 1L);
            // Returns 0 when the request fails or no update has a positive tracker, which keeps
            // the stored value. With stored 100 and trackers 150 and 120, 150 is saved and used.
            long newTimestamp = requestStatusUpdates(db, lastCheckTimestamp);

            // Log the blacklisted applications.
            logBlacklisted(db);

            if (newTimestamp > 0) {
                // store the new server check time
                prefs.edit().putLong("lastServerCheck", newTimestamp).apply();
                lastCheckTimestamp = newTimestamp;
            }

            // keep the last server check time in a static variable
            if (lastCheckTimestamp > 0) {
                // Gets the new tracker if one arrived, otherwise the stored value, which is the
                // default 1 before any server check succeeded.
                GlobalVars.lastCheckTime = lastCheckTimestamp;
            }

        } catch (Exception ex) {
            Log.e(TAG, "Unexpected error", ex);
        }
    }

    /**
     * Collects the ids of the records kept in this scan and hands them to
     * PackageRecorder.purgeVersions.
     */
    private void updateInstalledState(AMDatabase db, List<PackageRecord> processedApps) {

        // collect the ids of the processed packages
        int count = processedApps.size();
        int[] ids = new int[count];

        for (int i = 0; i < count; ++i) {
            ids[i] = processedApps.get(i).getId();
        }

        // purge the versions of packages that are not in the list
        PackageRecorder.purgeVersions(db, ids, false);
    }

    /**
     * Posts cid and the last check time, then applies each update that has both a name and a sha
     * to the record with that sha. It returns the largest tracker among the updates that
     * succeeded. A failed database update is logged and the loop goes on. A parse error stops the
     * loop and returns the maximum so far, and a status other than 200 returns 0.
     */
    private long requestStatusUpdates(AMDatabase db, long lastCheckTimestamp) {
        StringBuilder buffer = new StringBuilder();
        String jsonPost = String.format("{\"cid\":%d,\"lastCheck\":%d}", GlobalVars.cid, lastCheckTimestamp);
        Log.d(TAG, jsonPost);
        long newTimestamp = 0L;
        try {
            int responseCode = ApiClient.postJsonWithReauth(this, "/devicefileupdates", jsonPost, 4, buffer);
            if (responseCode == 200) {
                // Serves only to call fromJson, whose fresh result replaces fileDetail on each
                // pass.
                DeviceFileDetailRequested fileDetail = new DeviceFileDetailRequested();
                JSONObject update = new JSONObject(buffer.toString());
                JSONArray updateFiles = update.getJSONArray("updates");
                for (int i = 0; i < updateFiles.length(); ++i) {
                    fileDetail = fileDetail.fromJson(updateFiles.getJSONObject(i));
                    if (!TextUtil.isNullOrEmpty(fileDetail.name) && !TextUtil.isNullOrEmpty(fileDetail.sha)) {
                        try {
                            Log.d(TAG, String.format("update status for %s to %d", fileDetail.name, fileDetail.whitelist));
                            db.packageRecordDao().updateStatus(fileDetail.sha, fileDetail.whitelist, fileDetail.category);
                            // Only updates whose database write succeeded can raise the returned
                            // timestamp.
                            if (fileDetail.tracker > newTimestamp) {
                                newTimestamp = fileDetail.tracker;
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "Unable to update status", ex);
                        }
                    } else {
                        Log.w(TAG, String.format("skipping update status for %s to %d", TextUtil.isNullOrEmpty(fileDetail.sha) ? "" : fileDetail.sha, fileDetail.whitelist));
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error in requestStatusUpdates", ex);
        }
        return newTimestamp;
    }

    /**
     * Upload the details of a file to the server.
     *
     * @param appFile App file details.
     */
    private void sendFileDetail(DeviceFileDetail appFile) {
        try {
            if (!TextUtil.isNullOrEmpty(appFile.publicKeyZip) || !TextUtil.isNullOrEmpty(appFile.filePath)) {
                // false keeps packageName out of the posted JSON.
                String jsonPost = appFile.toJson(false);
                Log.d(TAG, jsonPost);
                StringBuilder fileDetail = new StringBuilder();
                int responseCode = ApiClient.postJsonWithReauth(this, "/devicefiledetails", jsonPost, 4, fileDetail);
                if (responseCode == 0) {
                    Log.e(TAG, "The request has timed out.");
                } else if (responseCode < 400) {
                    Log.d(TAG, fileDetail.toString());
                } else {
                    Log.e(TAG, String.format("Unable to upload certificate info for '%s': %s", appFile.packageName, fileDetail.toString()));
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "sendFileDetail", ex);
        }
    }

    /**
     * Synchronized on the class so the writes from onCreate and onDestroy are serialized.
     */
    private static synchronized void setInstance(AMUpdaterIntentService value) {
        instance = value;
    }

    /**
     * While a service instance exists, the intent is dropped rather than queued. A periodic
     * request that arrives during a plain scan therefore does not run the sync.
     * IllegalStateException, which Android throws when a background service start is not allowed,
     * is logged and swallowed.
     */
    public static void startService(Context context, Intent intent) {
        if (instance == null) {
            // start the service only if it is not already running
            try {
                Log.v(TAG, "Start DataUpdataService");
                context.startService(intent);
            } catch (IllegalStateException ex) {
                Log.e(TAG, "Unable to start DataUpdataService", ex);
            }
        }
    }

    /**
     * Synchronize the device files with the server by reporting
     * the files that are no longer found on the device.
     *
     * @param db Application data context.
     */
    private void syncDeviceFiles(AMDatabase db) {
        // Fetches the server's file list from /getdevicefilesync and collects each file_id whose
        // sha has no local record or is empty. It then posts those ids as "fid" to
        // /devicefilesync. With entries (7, "ab") and (9, "") and no local "ab", the ids 7 and 9
        // are sent. A failed lookup leaves that id out, and an entry without "file_id" ends the
        // whole sync through the outer catch.
        StringBuilder syncBuffer = new StringBuilder();
        String jsonPost = String.format("{\"cid\":%d}", GlobalVars.cid);
        Log.d(TAG, jsonPost);

        ArrayList<Long> devices = new ArrayList<>();
        try {
            int responseCode = ApiClient.postJsonWithReauth(this, "/getdevicefilesync", jsonPost, 4, syncBuffer);
            if (responseCode == 200) {
                DeviceFileDetailRequested fileDetail = new DeviceFileDetailRequested();
                JSONObject sync = new JSONObject(syncBuffer.toString());
                JSONArray syncFiles = sync.getJSONArray("sync");
                for (int i = 0; i < syncFiles.length(); ++i) {
                    JSONObject file = syncFiles.getJSONObject(i);
                    long deviceFileId = file.getLong("file_id");
                    String sha = file.getString("sha");
                    if (!TextUtil.isNullOrEmpty(sha)) {
                        try {
                            Log.d(TAG, String.format("sync file for %s", sha));
                            if (db.packageRecordDao().findBySha(sha) == null) {
                                // record the deviceFileId as long as the file doesn't exist
                                devices.add(deviceFileId);
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "Unable to locate packageversion", ex);
                        }
                    } else {
                        // a file without a SHA is reported as well
                        devices.add(deviceFileId);
                    }
                }
                if (devices.size() > 0) {
                    // The buffer is reused: cleared to build the comma-separated id list, then
                    // cleared again to receive the second response.
                    syncBuffer.setLength(0);
                    for (int i = 0; i < devices.size(); ++i) {
                        if (i > 0) {
                            syncBuffer.append(",");
                        }
                        syncBuffer.append(devices.get(i));
                    }
                    // The ids are joined with commas inside the brackets, so 7 and 9 give
                    // "fid":[7,9].
                    jsonPost = String.format("{\"cid\":%d,\"fid\":[%s]}", GlobalVars.cid, syncBuffer.toString());
                    Log.d(TAG, jsonPost);
                    syncBuffer.setLength(0);
                    responseCode = ApiClient.postJsonWithReauth(this, "/devicefilesync", jsonPost, 4, syncBuffer);
                    if (responseCode == 200) {
                        Log.d(TAG, "Device file sync successful");
                    } else {
                        Log.w(TAG, "Device file sync failed with response: " + syncBuffer.toString());
                    }
                }
            } else {
                Log.w(TAG, "Get device file sync failed with response: " + syncBuffer.toString());
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error in syncDeviceFiles", ex);
        }
    }

    /**
     * Get the user whitelist files from the local database and sync them to the server.
     *
     * @param db Application data context.
     */
    private void syncUserWhitelist(AMDatabase db) {
        // This read is outside the try, so a failure here reaches performPeriodicUpdate's catch
        // and skips the failed-delete sync.
        List<UserPackage> oldWhitelist = db.userPackageDao().getAll();

        if (oldWhitelist != null && oldWhitelist.size() > 0) {
            StringBuilder syncBuffer = new StringBuilder();
            String jsonPost;
            // The body is built by hand; two stored entries give
            // {"cid":<cid>,"uwl":["<sha1>","<sha2>"]}. Nothing is removed locally after a
            // successful post.
            syncBuffer.append("{\"cid\":").append(GlobalVars.cid).append(",\"uwl\":[");

            // first puts commas only between items.
            boolean first = true;
            for (UserPackage file : oldWhitelist) {
                if (!first) {
                    syncBuffer.append(",");
                } else {
                    first = false;
                }
                syncBuffer.append("\"").append(file.getSha()).append("\"");
            }
            syncBuffer.append("]}");
            jsonPost = syncBuffer.toString();
            // Cleared so the same buffer can receive the response body.
            syncBuffer.setLength(0);
            Log.d(TAG, jsonPost);

            try {
                int responseCode = ApiClient.postJsonWithReauth(this, "/syncuserwhitelist", jsonPost, 4, syncBuffer);
                if (responseCode == 200) {
                    Log.d(TAG, "Device user whitelist sync successful");
                } else {
                    Log.w(TAG, "Device user whitelist sync failed with response: " + syncBuffer.toString());
                }
            } catch (Exception ex) {
                Log.e(TAG, "Error in syncUserWhitelist", ex);
            }
        } else {
            Log.d(TAG, "No user whitelist items");
        }
    }

    /**
     * Get the files that failed to delete from the local database and sync them to the server.
     *
     * @param db Application data context.
     */
    private void syncDeviceFailedToDelete(AMDatabase db) {

        // Works like syncUserWhitelist, sending each stored file name in a "files" array to
        // /syncdevicefaileddelete. Local entries are kept whatever the response.
        List<FailedDeleteEntry> oldFailedToDelete = db.failedDeleteDao().getAll();

        if (oldFailedToDelete != null && oldFailedToDelete.size() > 0) {
            StringBuilder syncBuffer = new StringBuilder();
            String jsonPost;
            syncBuffer.append("{\"cid\":").append(GlobalVars.cid).append(",\"files\":[");

            boolean first = true;
            for (FailedDeleteEntry file : oldFailedToDelete) {
                if (!first) {
                    syncBuffer.append(",");
                } else {
                    first = false;
                }
                syncBuffer.append("\"").append(file.getFileName()).append("\"");
            }
            syncBuffer.append("]}");
            jsonPost = syncBuffer.toString();
            syncBuffer.setLength(0);
            Log.d(TAG, jsonPost);

            try {
                int responseCode = ApiClient.postJsonWithReauth(this, "/syncdevicefaileddelete", jsonPost, 4, syncBuffer);
                if (responseCode == 200) {
                    Log.d(TAG, "Device failed delete sync successful");
                } else {
                    Log.w(TAG, "Device failed delete sync failed with response: " + syncBuffer.toString());
                }
            } catch (Exception ex) {
                Log.e(TAG, "Error in syncDeviceFailedToDelete", ex);
            }
        } else {
            Log.d(TAG, "No failed to delete items");
        }
    }

    /**
     * Split the input list and upload all new applications to the server.
     *
     * @param newApps List of application information to upload.
     */
    private boolean uploadInBatches(PackageManager pm, List<PackageRecordDao.PackageSignatureRow> newApps) {
        // This empties the caller's list, since items are removed from the front as batches are
        // taken. Returns whether every batch was uploaded.
        if (newApps.size() == 0) {
            return true;
        }
        boolean uploaded = true;

        // Reused for every round and cleared before refilling; uploadBatch only reads it during
        // the call.
        ArrayList<PackageRecordDao.PackageSignatureRow> batch = new ArrayList<>(BATCH_SIZE);
        // Starts at BATCH_SIZE only so the loop is entered; each round then takes the smaller of
        // the remaining count and 20. For example, 45 rows go up as batches of 20, 20 and 5.
        int batchCount = BATCH_SIZE;

        while (newApps.size() > 0 && batchCount > 0) {
            if (newApps.size() > BATCH_SIZE) {
                batchCount = BATCH_SIZE;
            } else {
                batchCount = newApps.size();
            }

            batch.clear();
            for (int i = 0; i < batchCount; ++i) {
                // Removing index 0 shifts the list, so each step takes the next row in order.
                batch.add(newApps.get(0));
                newApps.remove(0);
            }
            // &= still calls uploadBatch for every batch after one fails, and the result is true
            // only if all succeed.
            uploaded &= uploadBatch(pm, batch);
        }
        return uploaded;
    }

    private boolean uploadBatch(PackageManager pm, List<PackageRecordDao.PackageSignatureRow> batch) {
        // Returns true when the server answered 200 and "details_requested" parsed, even if no
        // details were built. Any other status or an exception returns false. Details are sent
        // after the try, so send failures do not change the result.
        if (batch.size() == 0) {
            return true;
        }

        List<DeviceFileDetail> details = null;
        StringBuilder buffer = new StringBuilder();

        try {
            StringWriter output = new StringWriter();
            JsonWriter writer = new JsonWriter(output);
            writeFilesJson(writer, batch);
            writer.close();
            String json = output.toString();
            Log.d(TAG, json);

            int responseCode = ApiClient.postJsonWithReauth(this, "/devicefiles", json, 1, buffer);
            if (responseCode == 200) {
                ArrayList<DeviceFileDetailsRequest> requestedFiles = new ArrayList<>();
                JSONObject request = new JSONObject(buffer.toString());
                JSONArray requestFiles = request.getJSONArray("details_requested");
                for (int i = 0; i < requestFiles.length(); ++i) {
                    DeviceFileDetailsRequest file = new DeviceFileDetailsRequest();
                    file = file.fromJson(requestFiles.getJSONObject(i));
                    // Requests without a sha cannot match a row and are dropped before matching.
                    if (!TextUtil.isNullOrEmpty(file.sha)) {
                        requestedFiles.add(file);
                    }
                }
                details = buildFileDetails(requestedFiles, batch);
            } else {
                Log.e(TAG, String.format("HTTP status %d - %s", responseCode, buffer.toString()));
            }

        } catch (Exception ex) {
            Log.e(TAG, "uploadNewApps", ex);
        }

        // details is null only when the request or its parsing failed.
        if (details != null) {
            for (DeviceFileDetail detail : details) {
                sendFileDetail(detail);
            }
        }
        return details != null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Marks the service as running so startService ignores further starts until onDestroy.
        setInstance(this);
        Log.d(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        // Cleared before super.onDestroy, so a start requested from then on can create a new
        // instance.
        setInstance(null);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // scan the system to see if there are new applications
        checkInstalledApps();

        // run the periodic sync when requested
        if (intent != null && intent.hasExtra("extra_periodic")) {
            performPeriodicUpdate();
        }
    }
}
