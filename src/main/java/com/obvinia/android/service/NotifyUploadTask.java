/*
 * Tells the server that a file reached S3 by posting its sha, package flag and S3 key to
 * /samplesuploaded through ApiClient. UploadFileTask queues it on CommandProcessor once an upload
 * completes.
 */
package com.obvinia.android.service;

import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;

public class NotifyUploadTask implements Runnable {
    private static final String TAG = NotifyUploadTask.class.toString();

    private WeakReference<Context> contextRef;
    private String sha;
    private String s3Key;
    private boolean isPackage;

    /**
     * A null context returns before any field is set, so s3Key is still null when run checks it.
     */
    public NotifyUploadTask(Context c, String sha, boolean isPkg, String newKey) {
        if (c == null) return;

        this.sha = sha;
        this.s3Key = newKey;
        this.contextRef = new WeakReference<>(c.getApplicationContext());
        this.isPackage = isPkg;
    }

    @Override
    public void run() {
        try {
            if (TextUtil.isNullOrEmpty(s3Key)) {
                return;
            }
            StringBuilder responseText = new StringBuilder();
            String uri = "/samplesuploaded";

            // Values are inserted as given: sha "abc", a package and key "ab/x.apk" give
            // {"uploads":[{"sha":"abc","isPkg":1,"s3key":"ab/x.apk"}]}.
            String postBody = String.format("{\"uploads\":[{\"sha\":\"%s\",\"isPkg\":%d,\"s3key\":\"%s\"}]}", sha, isPackage?1:0, s3Key);

            Log.d(TAG, postBody);
            int status = 0;
            try {
                status = ApiClient.postJsonWithReauth(this.contextRef.get(), uri, postBody, 4, responseText);
                // A status of 0 is logged as a timeout; any other status, error codes included,
                // only logs the reply body.
                if (status==0) {
                    Log.e(TAG, "The request has timed out.");
                }
                else {
                    Log.d(TAG, responseText.toString());
                }
            } catch (Exception ex) {
                Log.e(TAG, "Error in notifyServerOfUpload", ex);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Unexpected error onStateChanged", ex);
        }
    }

}
