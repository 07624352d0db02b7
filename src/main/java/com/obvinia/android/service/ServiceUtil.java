/*
 * Static helpers for an Android service. They build a low-importance notification channel and the
 * foreground notification that uses it, post toasts on the main thread, and derive Base64 SHA-256
 * hashes and gzip-compressed public keys from package signatures and files. They also list storage
 * volume paths and schedule a periodic job for UpdateJobService. Hashes and keys go through
 * EncodingUtil, so they come back as single-line Base64 strings. Most helpers catch their own
 * exceptions, log them under TAG and return null rather than throw.
 */
package com.obvinia.android.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;
import android.widget.Toast;

import com.obvinia.android.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class ServiceUtil {
    private static final String TAG = ServiceUtil.class.toString();

    /**
     * The notification goes on the channel returned by createNotificationChannelId, so each call
     * also registers that channel. The text is fixed whatever title is passed, because title and
     * lightColor only shape the channel. setWhen(0) puts the timestamp at the epoch.
     */
    @TargetApi(33)
    public static synchronized Notification createForegroundNotification(Service service, String title, int lightColor) {
        Notification.Builder acBuilder = new Notification.Builder(service, createNotificationChannelId(service, title, lightColor));
        acBuilder.setSmallIcon(R.drawable.status_bar);
        acBuilder.setWhen(0);
        acBuilder.setContentText("Guardly");
        acBuilder.setOngoing(false);
        acBuilder.setContentTitle("Guardly Protection Running");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // show the foreground service notification immediately
            acBuilder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return acBuilder.build();
    }

    /**
     * The channel id is built from the title: "Sync" gives "Sync Channel", and the title itself is
     * the visible name. Without a NotificationManager the service is stopped, yet the id is still
     * returned.
     */
    @TargetApi(33)
    public static synchronized String createNotificationChannelId(Service service, String title, int lightColor) {
        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Create a notification channel
        String channelId = String.format("%s Channel", title);
        NotificationChannel channel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_LOW);
        channel.enableLights(true);
        channel.setLightColor(lightColor);
        // Register the channel with the system
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        } else {
            service.stopSelf();
        }
        return channel.getId();
    }

    /**
     * Holds the application context rather than the one passed in, so a queued toast does not keep
     * an activity or service context alive.
     */
    public static class ToastRunnable implements Runnable {
        private final Context appContext;
        String message;
        public ToastRunnable(Context mainContext, String message) {
            appContext = mainContext.getApplicationContext();
            this.message = message;
        }

        @Override
        public void run() {
            Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posting to the main looper lets this be called from any thread, including one without a
     * looper. The toast appears after this method returns.
     */
    public static void showToast(Context appContext, String msg) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new ToastRunnable(appContext, msg));
    }

    /**
     * Parses the signature bytes as an X.509 certificate. On a parse failure it logs and returns
     * null, so callers must check the result.
     */
    public static X509Certificate getCertificateFromSignature(Signature signature) {
        X509Certificate cert = null;
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X509");
            byte[] signatureBytes = signature.toByteArray();
            InputStream inputStream = new ByteArrayInputStream(signatureBytes);
            cert = (X509Certificate) factory.generateCertificate(inputStream);
        } catch (CertificateException e) {
            Log.e(TAG, "getCertificateFromSignature", e);
        }
        return cert;
    }

    /**
     * Compresses the text from the public key's toString(), not its encoded key bytes, so the
     * result follows that string form.
     */
    public static byte[] getPublicKeyBytes(X509Certificate cert) throws IOException {
        return EncodingUtil.gzipCompress(cert.getPublicKey().toString());
    }

    public static String getEncodedPublicKey(X509Certificate cert) {
        String encodedPublicKey;
        try {
             encodedPublicKey = EncodingUtil.base64Encode (ServiceUtil.getPublicKeyBytes(cert));
        } catch (IOException e) {
            encodedPublicKey = null;
            Log.e(TAG, "getEncodedCompressedPublicKey", e);
        }
        return encodedPublicKey;
    }

    /**
     * digest() completes the hash and resets md, so a second call without new updates would give
     * the hash of empty input.
     */
    public static String encodeDigest(MessageDigest md) {
        String encodedDigest;
        try {
            encodedDigest = EncodingUtil.base64Encode(md.digest());
        } catch (Exception e) {
            encodedDigest = null;
            Log.e(TAG, "getEncodedHash - could not create hash from data", e);
        }
        return encodedDigest;
    }

    /**
     * Hashes the whole array in one update. It returns null if the SHA256 algorithm is unavailable
     * or any other exception occurs.
     */
    public static String sha256Encoded(byte[] pubKeyBytes) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA256");
            md.update(pubKeyBytes);
            return EncodingUtil.base64Encode(md.digest());
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "getEncodedHash", e);
        } catch (Exception e) {
            Log.e(TAG, "getEncodedHash - could not create hash from data", e);
        }
        return null;
    }

    public static String getEncodedHashFromFile(String filename) {
        File aFile = new File(filename);
        if (aFile.exists() && aFile.canRead()) {
            FileInputStream fis = null;
            String encodedHash = null;
            // The file is read in 8192-byte chunks so it is never held whole in memory. Only the
            // bytes actually read in each pass are fed to the digest.
            byte [] buffer = new byte[8192];
            try {
                 fis = new FileInputStream(aFile);
                 MessageDigest digester = MessageDigest.getInstance("SHA256");
                 int size;
                 while ((size = fis.read(buffer)) != -1) {
                     digester.update(buffer,0, size);
                 }
                 encodedHash = encodeDigest(digester);
            } catch (NoSuchAlgorithmException e) {
                 Log.e(TAG, "getEncodedHashFromFile", e);
            } catch (Exception e) {
                 Log.e(TAG, "Unable to close FileInputStream", e);
            } finally {
                // Closing happens whether hashing succeeded or not. A failed close is only logged,
                // and encodedHash is still returned.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                        Log.e(TAG, "Unable to close FileInputStream", e);
                    }
                }
            }
            return encodedHash;
        }
        // A missing or unreadable file is logged as a warning and gives null, the same result as a
        // hashing failure.
        Log.w(TAG, String.format("Unable to read file: '%s'", filename));
        return null;
    }

    public static String getSignatureHash(Signature sig) {
        return ServiceUtil.sha256Encoded(sig.toByteArray());
    }

    /**
     * On API 30 and later, the public StorageVolume API collects only removable volumes that have
     * a directory. Below API 30, reflection gathers every volume whose path is readable. A failure
     * in either branch is logged, and the paths found so far are kept.
     */
    public static String[] getStorageVolumePaths(Context c) {
        ArrayList <String> pathList = new ArrayList<>();
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                StorageManager storageManager = (StorageManager) c.getSystemService(Context.STORAGE_SERVICE);
                List<StorageVolume> storageVolumes = null;
                if (Build.VERSION.SDK_INT >= 30) {
                    storageVolumes = storageManager.getStorageVolumes();
                }
                // A null volume list raises an exception, which the outer catch logs. A volume
                // that is not mounted has no directory and is skipped.
                for (int i = 0; i < storageVolumes.size(); i++) {
                    StorageVolume storageVolume = storageVolumes.get(i);
                    if (storageVolume.isRemovable() && storageVolume.getDirectory() != null && Build.VERSION.SDK_INT >= 30) {
                        pathList.add(storageVolume.getDirectory().toString());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Unknown Exception", e);
        }

        if (Build.VERSION.SDK_INT < 30) {
            // legacy lookup
            StorageManager mStorageManager = (StorageManager) c.getSystemService(Context.STORAGE_SERVICE);
            try {
                @SuppressLint("PrivateApi") Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
                // getVolumeList and getPath are reached by reflection because they are not in the
                // public SDK. If either is missing, the whole lookup ends in the catches below.
                Method getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
                Method getPath = storageVolumeClazz.getMethod("getPath");
                Object result = getVolumeList.invoke(mStorageManager);
                final int length = Array.getLength(result);
                for (int i = 0; i < length; i++) {
                    Object storageVolumeElement = Array.get(result, i);
                    String path = (String) getPath.invoke(storageVolumeElement);
                    File musbPath = new File(path);
                    try {
                        if (musbPath.canRead()) {
                            pathList.add(path);
                        }
                    } catch (Exception e) {
                        // continue on the next volume
                    }
                }
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "ClassNotFound", e);
            } catch (InvocationTargetException e) {
                Log.e(TAG, "InvocationTargetException", e);
            } catch (NoSuchMethodException e) {
                Log.e(TAG, "NoSuchMethodException", e);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "IllegalAccessException", e);
            } catch (Exception e) {
                Log.e(TAG, "Unknown Exception", e);
            }
        }
        Log.d(TAG, pathList.toString());
        String [] emptyList = new String[0];
        // An empty result comes back as null rather than an empty array, so callers must
        // null-check it.
        return (pathList.size() > 0) ? pathList.toArray(emptyList) : null;
    }

    /**
     * Schedules UpdateJobService to run every periodMillis. The job id is always 0, so a later
     * call replaces the scheduled job and its period instead of adding a second job.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void schedulePeriodicUpdate(Context c, long periodMillis) {
        ComponentName serviceComponent = new ComponentName(c, UpdateJobService.class);
        Context appContext = c.getApplicationContext();
        JobScheduler jobScheduler = (JobScheduler) appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo.Builder builder = new JobInfo.Builder(0, serviceComponent);
        Log.d(TAG, String.format("Set schedule period to %d ms", periodMillis));
        builder.setPeriodic(periodMillis);
        jobScheduler.schedule(builder.build());
    }
}
