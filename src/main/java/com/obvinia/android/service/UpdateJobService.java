/*
 * Runs as a scheduled job on API 21 and above; each run requests a periodic scan and sync from
 * AMUpdaterIntentService.
 */
package com.obvinia.android.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.util.Log;

import java.text.DateFormat;
import java.util.Date;

/**
 * A job service that starts the updater service for a periodic update.
 */
@TargetApi(21)
public class UpdateJobService extends JobService {
    public static final String TAG = UpdateJobService.class.toString();


    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d(TAG, "onStartJob at " + DateFormat.getDateTimeInstance().format(new Date()));

        Intent intent = AMUpdaterIntentService.createPeriodicIntent(getApplicationContext());
        AMUpdaterIntentService.startService(getApplicationContext(), intent);

        // false marks the job finished on return; the work goes on in that service.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // true asks the scheduler to reschedule a job stopped early.
        return true;
    }
}
