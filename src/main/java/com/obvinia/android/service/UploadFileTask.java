/*
 * Uploads one local file to S3 on a background thread and reacts to transfer callbacks. run builds
 * the key from the encoded folder and the file's name, then hands the file to the shared
 * TransferUtility and registers itself as listener. When the transfer reports COMPLETED, it queues
 * a NotifyUploadTask and may delete the local copy. Errors are only logged, with no retry.
 */
package com.obvinia.android.service;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;

import java.io.File;
import java.lang.ref.WeakReference;

public class UploadFileTask implements Runnable, TransferListener {
    private static final String TAG = UploadFileTask.class.toString();

    private WeakReference<Context> contextRef;
    private String filePath;
    private String fileName;
    private TransferObserver observer = null;
    private boolean isPackage;
    private String s3Folder = null;
    private boolean deleteAfterUpload = false;

    private String s3Key = null;

    /**
     * The fileName argument is kept as s3Folder and later passed on as the sha; the fileName field
     * is set in run from the file itself. A null context leaves every field unset, so run returns
     * at the first check.
     */
    public UploadFileTask(Context c, String filePath, String fileName, boolean isPackage, boolean deleteAfterUpload) {
        if (c == null) return;

        this.filePath = filePath;
        this.s3Folder = fileName;
        this.contextRef = new WeakReference<>(c.getApplicationContext());
        this.isPackage = isPackage;
        this.deleteAfterUpload = deleteAfterUpload;
    }

    @Override
    public void onStateChanged(int id, TransferState newState) {
        if (TransferState.COMPLETED == newState) {
            if (observer != null) {
                Log.d(TAG, String.format("File %s transfered: %d total %d", filePath, observer.getBytesTransferred(), observer.getBytesTotal()));
            }
            try {
                // contextRef.get() can be null if the context was collected, and a null context
                // makes NotifyUploadTask's constructor return without setting its fields.
                CommandProcessor.execute(new NotifyUploadTask(contextRef.get(), s3Folder, isPackage, s3Key));

                // Package files are never deleted, whatever deleteAfterUpload says.
                if (deleteAfterUpload && !isPackage) {
                    File file = new File(filePath);
                    file.delete();
                }
            } catch (Exception e) {
                Log.e(TAG, "Unexpected error queue notify task", e);
            }
        }
    }

    @Override
    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
        // With an unknown total of 0, nothing is logged; 512 of 2048 bytes logs 25%.
        if (bytesTotal > 0) {
            Log.d(TAG, String.format("File '%s' ID: %d  bytesCurrent: %d  bytesTotal: %d %d%%", filePath, id, bytesCurrent, bytesTotal, (int) ((((float)bytesCurrent) / ((float)bytesTotal)) * 100)));
        }
    }

    @Override
    public void onError(int id, Exception ex) {
        Log.e(TAG, "Upload failed for " + filePath, ex);
    }

    @Override
    public void run() {
        // Run the upload at background priority
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        try {
            if (filePath == null || filePath.isEmpty()) {
                return;
            }

            if (s3Folder == null || s3Folder.isEmpty()) {
                return;
            }

            // The folder name passes through base64Decode and then toHex; an exception here ends
            // run through the catch below.
            String s3FolderName = EncodingUtil.toHex(EncodingUtil.base64Decode(s3Folder), true);

            File file = new File(filePath);
            if (!file.exists() || !file.canRead()) {
                return;
            }
            fileName = file.getName();
            // Folder "ab12" and path "/data/x/base.apk" give key "ab12/base.apk", which
            // onStateChanged later forwards.
            s3Key = String.format("%s/%s", s3FolderName, fileName);

            Log.d(TAG, String.format("Uploading file '%s' %s", filePath, s3Key));

            // Throws IllegalStateException when AwsUploadConfig.init has not run.
            observer = AwsUploadConfig.getTransferUtility().upload(s3Key, file);

            // Attach a listener to the observer to get state update and progress notifications
            observer.setTransferListener(this);

        } catch (Exception ex) {
            Log.e(TAG, "Unexpected error", ex);
        }
    }

}
