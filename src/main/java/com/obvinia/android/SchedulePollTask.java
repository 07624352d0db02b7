package com.obvinia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the scan schedule stored on the server for this cid and keeps its interval and type in
 * "scanEngine".
 */
public class SchedulePollTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = SchedulePollTask.class.getSimpleName();
    private final Context context;

    public SchedulePollTask(Context context) {
        // The application context is kept so the running task does not hold on to the caller's
        // activity.
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Without a positive cid there is nothing to query, so no request is made and the stored
        // schedule is left alone.
        if (GlobalVars.cid <= 0) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(SetScheduleTask.scheduleUrl() + "?cid=" + GlobalVars.cid).openConnection();
            // The timeouts are in milliseconds: 15 seconds to connect and 10 seconds of waiting
            // for data.
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            // The second getResponseCode call in the log returns the code already read. No new
            // request is sent.
            if (connection.getResponseCode() != 200) {
                Log.w(TAG, "Schedule poll failed: " + connection.getResponseCode());
                return null;
            }
            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips the line breaks, so the lines are joined without them. JSON
                // parsing does not need them.
                body.append(line);
            }
            reader.close();
            JSONObject schedule = new JSONObject(body.toString());
            SharedPreferences.Editor editor = context.getSharedPreferences("scanEngine", Context.MODE_PRIVATE).edit();
            // Each key is written only when it is present, so a reply without it keeps the stored
            // value. A non-integer interval throws before commit, so nothing is saved.
            if (schedule.has("interval")) {
                editor.putInt("schedule", schedule.getInt("interval"));
            }
            if (schedule.has("type")) {
                editor.putString("scanType", schedule.getString("type"));
            }
            editor.commit();
        } catch (Exception e) {
            // Any failure, including a bad body, is only logged. No edit has been committed, so
            // the stored schedule stays as it was.
            Log.e(TAG, "Unable to read the schedule", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }
}
