package com.obvinia.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Receives the scheduled-scan alarm and asks the main screen, through the in-process broadcast
 * manager it registers with, to start the stored scan type.
 */
public class ScheduleReceiver extends BroadcastReceiver {
    private static final String TAG = ScheduleReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Scheduled scan alarm");
        // A local broadcast reaches only receivers registered in this process. If the main screen
        // is not registered, the alarm does nothing.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.obvinia.av.SCAN"));
    }
}
