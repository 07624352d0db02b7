/*
 * Receives the replies sent back from the scanner service and passes the ones it understands to a
 * ProgressListener. One instance is shared process-wide: the first getInstance call creates it,
 * and each later call only swaps in the new listener, so replies reach whichever listener was set
 * last. handleMessage drops all messages while no listener is set, and otherwise dispatches on
 * what. Only registration (1), scanner information (5), results (26) and stats (27) reach the
 * listener; the other handlers log or do nothing. Exceptions from any handler are caught and
 * logged so they do not escape handleMessage.
 */
package com.obvinia.android;

import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class ScannerHandler<T extends ContextWrapper, H extends ProgressListener> extends Handler {

    /**
     * Shared by all callers; it lives as long as the process and holds the latest listener.
     */
    private static ScannerHandler<ContextWrapper, ProgressListener> instance = null;

    private static String TAG = ScannerHandler.class.getSimpleName();
    private ProgressListener listener;

    /**
     * The context argument is not stored.
     */
    private ScannerHandler(T context, H listener) {

        this.listener = listener;
    }

    /**
     * Synchronized so two first calls cannot create two instances. The instance uses the
     * no-argument Handler constructor, so it is tied to the Looper of the thread that makes the
     * first call, and that thread must have one.
     */
    public static synchronized ScannerHandler<ContextWrapper, ProgressListener> getInstance(ContextWrapper context, ProgressListener listener) {
        if (instance == null) {
            instance = new ScannerHandler(context, listener);
        } else {
            instance.listener = listener;
        }
        return instance;
    }

    /**
     * After this, handleMessage ignores everything until getInstance sets a new listener.
     */
    public void clearListener() {
        this.listener = null;
    }


    public void onAddFolderToMonitor(Message message) {
        Log.d(TAG, "onHandleAddFolderToMonitor not implemented");
    }

    public void onAttachClient(Message message) {
        Log.d(TAG, "onHandleAttachClient not implemented");
    }

    public void onDetachClient(Message message) {
        Log.d(TAG, "onHandleDetachClient not implemented");
    }

    public void onGetScannerInformation(Message message) {
        Log.d(TAG, "onHandleGetScannerInformation()");
        try {
            // An obj that is not a ScanRequest throws ClassCastException, which the catch below
            // logs with its stack trace. arg2 is passed on as an error code.
            ScanRequest request = (ScanRequest) message.obj;
            int errorCode = message.arg2;
            // Checked again here because these methods are public and can be called without going
            // through handleMessage.
            if (this.listener != null) {
                this.listener.onScannerInformation(request, errorCode);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "onHandleGetScannerInformation(): " + e.getMessage(), e);
        }
        Log.d(TAG, "onHandleGetScannerInformation() - finished");
    }

    /**
     * arg1 carries the scanner id passed to onClientRegistered, with the second argument always 0.
     */
    public void onRegisterClient(Message message) {
        int scannerId = message.arg1;
        if (this.listener != null) {
            this.listener.onClientRegistered(scannerId, 0);
        }

    }

    public void onRemoveFolderFromMonitor(Message message) {
        Log.d(TAG, "onHandleRemoveFolderFromMonitor not implemented");
    }

    /**
     * Command 10 is accepted but has no effect here.
     */
    public void onSetPuaFlag(Message message) {
    }

    @Override
    public void handleMessage(Message message) {

        try{
            // Messages are ignored once the listener has been cleared
            if (this.listener == null) {
                return;
            }

            // The what codes use the same numbers as the commands ScannerConnection sends, such as
            // 3 and 17, alongside report codes 26 and 27.
            switch (message.what) {
                case 1:
                    onRegisterClient(message); //Reg
                    break;
                case 2:
                    onUnregisterClient(message); //unreg
                    break;
                case 3:
                    onAttachClient(message); //attach
                    break;
                case 4:
                    onDetachClient(message); //detach
                    break;
                case 5: //get scanner info
                    onGetScannerInformation(message);
                    break;
                case 9: //PUA handling
                    onSetPuaHandling(message);
                    break;
                case 10: //PUA Flag
                    onSetPuaFlag(message);
                    break;
                case 11:
                    onStartScanFolder(message);
                    break;
                case 12:
                    onStartScanContext(message);
                    break;
                case 13:
                    onStartScanDownloads(message);
                    break;
                case 14:
                    onStartScanMountPoints(message);
                    break;
                case 15:
                    onStartScanDevice(message);
                    break;
                case 16:
                    onStartScanMessages(message);
                    break;
                case 17:
                    onStopScan(message);
                    break;
                case 20:
                    onStartWatching(message);
                    break;
                case 21:
                    onStopWatching(message);
                    break;
                case 22:
                    onAddFolderToMonitor(message); //Add folder
                    break;
                case 23:
                    onRemoveFolderFromMonitor(message); //Remove folder
                    break;
                case 26: //Report result
                    onReportResult(message);
                    break;
                case 27://report stats
                    onReportStats(message);
                    break;
                default:
                    // Unknown codes fall through to Handler's default, which does nothing.
                    super.handleMessage(message);
                    break;
            }
        }catch (RuntimeException e) {
            Log.e(TAG, "Runtime exception: "+e.getMessage(), e);
        }catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage(), e);
        }
    }



    /**
     * Expects ScanStats in obj and a count in arg2, forwarded to onScanComplete.
     */
    public void onReportStats(Message message) {
        Log.d(TAG, "onHandleGetScannerInformation()");
        try {
            // obj must be a ScanStats. A wrong type is caught below and logged without a stack
            // trace, unlike in the other report handlers.
            ScanStats stats = (ScanStats) message.obj;
            int count = message.arg2;
            if (this.listener != null) {
                this.listener.onScanComplete(stats, count);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "onHandleGetScannerInformation(): " + e.getMessage());
        }
    }

    public void onReportResult(Message message) {
        try {
            // Each result message carries one ThreatInfo, which is forwarded to onStatus as it
            // arrives.
            ThreatInfo threat = (ThreatInfo) message.obj;

            if (this.listener != null) {
                this.listener.onStatus(threat);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "onHandleGetScannerInformation(): " + e.getMessage(), e);
        }
    }

    public void onSetPuaHandling(Message message) {
        Log.d(TAG, "onHandleSetPuaHandling not implemented");
    }

    public void onStartScanContext(Message message) {
        Log.d(TAG, "onHandleStartScanContext not implemented");
    }

    public void onStartScanDevice(Message message) {
        Log.d(TAG, "onHandleStartScanDevice not implemented");
    }

    public void onStartScanDownloads(Message message) {
        Log.d(TAG, "onHandleStartScanDownloads not implemented");
    }

    public void onStartScanFolder(Message message) {
        Log.d(TAG, "onHandleStartScanFolder not implemented");
    }

    public void onStartScanMessages(Message message) {
        Log.d(TAG, "onHandleStartScanMessages not implemented");
    }

    public void onStartScanMountPoints(Message message) {
        Log.d(TAG, "onHandleStartScanMountPoints not implemented");
    }

    public void onStartWatching(Message message) {
        Log.d(TAG, "onHandleStartWatching not implemented");
    }

    public void onStopScan(Message message) {
        Log.d(TAG, "onHandleStopScan not implemented");
    }

    public void onStopWatching(Message message) {
        Log.d(TAG, "onHandleStopWatching not implemented");
    }

    /**
     * Code 2 reaches only this log; nothing is forwarded to the listener.
     */
    public void onUnregisterClient(Message message) {
        Log.d(TAG, "onHandleUnregisterClient");
    }
}
