/*
 * Connects a client to AMService and drives scans through Messenger messages. bind stores the
 * listener and any saved Bundle, takes the shared ScannerHandler as the reply target, then starts
 * and binds the service. When the binding arrives, onServiceConnected wraps the binder, and
 * restoreState either registers a new scanner when scannerId is -1 or resends command 3 for the
 * known id. Each start method sends commands 3, 9 and 10, followed by a scan command, all with
 * scannerId in arg1. Each also records a status, which saveState and restoreState carry across a
 * Bundle.
 */
package com.obvinia.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.obvinia.android.service.AMUpdaterIntentService;
import com.obvinia.android.service.ServiceUtil;

public class ScannerConnection implements ServiceConnection {

    private static String TAG = ScannerConnection.class.getSimpleName();
    private ProgressListener listener = null;
    /**
     * 0 after stopScan or resetStatus. The start methods set 3 for a full scan, 2 for downloads,
     * and 1 for context and PUA scans.
     */
    private int status = 0;
    private Messenger service = null;
    /**
     * Kept only until the first connection: onServiceConnected hands it to restoreState and then
     * drops it.
     */
    private Bundle savedState = null;
    private boolean puaEnabled = false;
    /**
     * -1 means no scanner id is known. onServiceDisconnected resets it to -1, which makes the next
     * restoreState register again.
     */
    private int scannerId = -1;
    private ScannerHandler handler = null;
    private Messenger replyMessenger = null;

    class ScanMessenger extends ServiceMessenger {
        private int scannerId;

        ScanMessenger(Messenger service, Messenger replyTo, int scannerId) {
            super(service, replyTo);
            this.scannerId = scannerId;
        }

        @Override
        void sendMessage(int what, int arg2, Object obj) {
            try {
                // Every command carries this messenger's scannerId in arg1, plus the caller's arg2
                // and obj. The Message has no local target, since the Messenger delivers it.
                Message msg = Message.obtain(null, what, this.scannerId, arg2, obj);
                msg.replyTo = super.replyTo;
                super.service.send(msg);
            } catch (RemoteException remoteException) {
                Log.e(ScannerConnection.TAG, "sendMessageToService(): " + remoteException.getMessage());
            } catch (NullPointerException nullPointerException) {
                // A null service, as when a start method runs before the connection arrives, ends
                // up here and is only logged.
                Log.e(ScannerConnection.TAG, "sendMessageToService(): " + nullPointerException.getMessage());
            }
        }
    }

    class ServiceMessenger {
        private Messenger replyTo;
        private Messenger service;

        ServiceMessenger(Messenger service, Messenger replyTo) {
            this.service = service;
            this.replyTo = replyTo;
        }

        void sendCommand(int what, Object obj) {
            sendMessage(what, 0, obj);
        }

        /**
         * The base version throws a NullPointerException, so sending works only through a subclass
         * that overrides it, such as ScanMessenger.
         */
        void sendMessage(int what, int arg2, Object obj) {
            throw null;
        }
    }

    public void resetStatus() {
        this.status = 0;
    }

    public int getScannerId() {
        return this.scannerId;
    }

    public int getStatus() {
        return this.status;
    }

    public void bind(ContextWrapper contextWrapper, Bundle bundle, ProgressListener progressListener) {
        this.listener = progressListener;
        this.savedState = bundle;
        this.handler = ScannerHandler.getInstance(contextWrapper, progressListener);
        this.replyMessenger = new Messenger(this.handler);
        String[] storageVolumePaths = ServiceUtil.getStorageVolumePaths(contextWrapper);
        // With no saved state this is a fresh start, so the "enablePua" preference in "scanEngine"
        // is reset to false.
        if (this.savedState == null) {
            SharedPreferences.Editor edit = contextWrapper.getSharedPreferences("scanEngine", Context.MODE_PRIVATE).edit();
            edit.putBoolean("enablePua", false);
            edit.commit();
            Log.d(TAG, "Wrote scanEngine shared preferences");
        }
        Intent intent = new Intent(contextWrapper, AMService.class);
        intent.setPackage("com.obvinia.android");
        intent.putExtra("enablePua", this.puaEnabled);
        // The storage paths are passed only when ServiceUtil returned some.
        if (storageVolumePaths != null) {
            intent.putExtra("ExternalStorageDirs", storageVolumePaths);
        }
        try {
            // The service is started before binding. If launch throws IllegalStateException, the
            // exception is logged and bindService is skipped.
            AMService.launch(contextWrapper, intent);
            // BIND_AUTO_CREATE: binding also creates the service if it is not running.
            boolean bound = contextWrapper.bindService(intent, this, Context.BIND_AUTO_CREATE);
            Log.d(TAG, "bindService(): " + bound + ", scannerStatus: " + this.status + ", scannerId: " + this.scannerId);
        } catch (IllegalStateException e) {
            Log.e(TAG, "Unable to start AMService", e);
        }
    }

    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // Clears the listener on the shared handler so that replies arriving later are dropped
        // there; handler must already have been set by bind.
        this.handler.clearListener();
        this.listener = null;
        this.handler = null;
    }

    protected void cancelScan() {
        if (this.service != null) {
            new ScanMessenger(this.service, this.replyMessenger, this.scannerId).sendCommand(3, null);
        }
    }

    protected void saveState(Bundle bundle) {
        Log.d(TAG, "onSaveInstanceState() " + bundle);
        bundle.putInt("scannerId", this.scannerId);
        bundle.putInt("scanStatus", this.status);
        if (this.service != null) {
            new ScanMessenger(this.service, this.replyMessenger, this.scannerId).sendCommand(4, null);
        }
        Log.d(TAG, "onSaveInstanceState(): scannerId: " + this.scannerId + ", scanStatus: " + this.status);
    }

    public int startFullScan() {
        // Sends, in order, 3, then 9 with the current PUA setting, 10 with false and 15 with the
        // root path "/", then reports status 3. If the service is not connected the sends are only
        // logged, but the status is still set.
        ServiceMessenger scanMessenger = new ScanMessenger(this.service, this.replyMessenger, this.scannerId);
        scanMessenger.sendCommand(3, null);
        scanMessenger.sendCommand(9, Boolean.valueOf(this.puaEnabled));
        scanMessenger.sendCommand(10, Boolean.valueOf(false));
        scanMessenger.sendCommand(15, "/");
        this.status = 3;
        return this.status;
    }

    public int startDownloadsScan() {
        ServiceMessenger scanMessenger = new ScanMessenger(this.service, this.replyMessenger, this.scannerId);
        scanMessenger.sendCommand(3, null);
        scanMessenger.sendCommand(9, Boolean.valueOf(this.puaEnabled));
        scanMessenger.sendCommand(10, Boolean.valueOf(false));
        // Same sequence as startFullScan, but it ends with 13 and no path, giving status 2.
        scanMessenger.sendCommand(13, null);
        this.status = 2;
        return this.status;
    }

    public int startContextScan() {
        ServiceMessenger scanMessenger = new ScanMessenger(this.service, this.replyMessenger, this.scannerId);
        scanMessenger.sendCommand(3, null);
        scanMessenger.sendCommand(9, Boolean.valueOf(this.puaEnabled));
        scanMessenger.sendCommand(10, Boolean.valueOf(false));
        scanMessenger.sendCommand(12, null);
        this.status = 1;
        return this.status;
    }

    public int startPuaScan() {
        ServiceMessenger scanMessenger = new ScanMessenger(this.service, this.replyMessenger, this.scannerId);
        scanMessenger.sendCommand(3, null);
        scanMessenger.sendCommand(9, Boolean.valueOf(this.puaEnabled));
        // Differs from startContextScan only by sending true with command 10.
        scanMessenger.sendCommand(10, Boolean.valueOf(true));
        scanMessenger.sendCommand(12, null);
        this.status = 1;
        return this.status;
    }

    public void stopScan() {
        // Sends 17 with no null check. With no connection the failure is logged and status still
        // becomes 0.
        new ScanMessenger(this.service, this.replyMessenger, this.scannerId).sendCommand(17, null);
        this.status = 0;
    }

    public void registerScanner() {
        try {
            if (this.service != null) {
                // arg1 is 0 because no id is known yet, and obj is this object's toString. Replies
                // go to replyMessenger, which wraps the shared ScannerHandler.
                Message msg = Message.obtain(this.handler, 1, 0, 0, toString());
                msg.replyTo = this.replyMessenger;
                this.service.send(msg);
                return;
            }
            Log.e(TAG, "registerScanner(): service is not connected");
        } catch (RemoteException e) {
            Log.e(TAG, "registerScanner(): " + e.getMessage());
        } catch (RuntimeException e) {
            Log.e(TAG, "registerScanner(): " + e.getMessage());
        }
    }

    void restoreState(Bundle bundle) {
        if (bundle != null) {
            this.scannerId = bundle.getInt("scannerId");
            this.status = bundle.getInt("scanStatus");
            Log.d(TAG, "restoreInstance(): scannerId: " + this.scannerId);
        }
        // The listener is told of the restore even when bundle is null.
        if (this.listener != null) {
            this.listener.onResult(bundle);
        }
        if (this.service != null) {
            ServiceMessenger scanMessenger = new ScanMessenger(this.service, this.replyMessenger, this.scannerId);
            // After a disconnect scannerId is -1, so this registers and sends 20. With a restored
            // id such as 5 it only sends 3 for scanner 5.
            if (this.scannerId == -1) {
                registerScanner();
                scanMessenger.sendCommand(20, null);
            } else if (this.service != null) {
                scanMessenger.sendCommand(3, null);
            }
        } else {
            // Reached only when restoreState is called directly without a connection, since
            // onServiceConnected sets service first.
            throw new RuntimeException("Service is not connected");
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Log.v(TAG, "onServiceConnected(): " + componentName);
        this.service = new Messenger(iBinder);
        restoreState(this.savedState);
        // Dropping the state means a later reconnection restores from null and keeps the current
        // scannerId and status.
        this.savedState = null;
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Log.v(TAG, "onServiceDisconnected(): " + componentName);
        // Unregistering must happen before service is nulled below; otherwise unregisterScanner
        // would find no service and only log.
        if (this.status != 0) {
            unregisterScanner();
        }
        this.scannerId = -1;
        this.service = null;
    }

    public void setScannerId(int scannerId) {
        this.scannerId = scannerId;
    }

    public void updateService(ContextWrapper contextWrapper) {
        Log.d(TAG, "Update service started");
        AMUpdaterIntentService.startService(contextWrapper, AMUpdaterIntentService.createIntent(contextWrapper));
    }

    public void unregisterScanner() {
        try {
            if (this.service != null) {
                // Unlike registerScanner, this sends the current scannerId in arg1 and sets no
                // target handler.
                Message msg = Message.obtain(null, 2, this.scannerId, 0, toString());
                msg.replyTo = this.replyMessenger;
                this.service.send(msg);
                return;
            }
            Log.e(TAG, "unregisterScanner(): service is not connected");
        } catch (RemoteException e) {
            Log.e(TAG, "unregisterScanner(): " + e.getMessage());
        } catch (RuntimeException e) {
            Log.e(TAG, "unregisterScanner():" + e.getMessage());
        }
    }
}
