/*
 * Sends the client id with a schedule interval and type to a remote schedule endpoint as a
 * form-encoded HTTP POST, off the main thread. The constructor stores the interval and type.
 * doInBackground calls postSchedule, which checks GlobalVars.cid, connects to the address from
 * scheduleUrl, writes the query and reads the reply body through readStream. The outcome is kept
 * only in errorMessage: it is empty after a 200 reply and otherwise holds the server's body or a
 * description of the exception.
 */
package com.obvinia.android;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class SetScheduleTask extends AsyncTask<Void, Void, Void> {


    private int interval;
    private String type;
    /**
     * Package-private and reset to empty at the start of every post, so after a run it holds a
     * message only if that run failed.
     */
    String errorMessage = "";

    /**
     * The schedule server's address: the "obvinia.schedule.url" system property, by default the
     * service's own.
     */
    static String scheduleUrl() {
        return System.getProperty("obvinia.schedule.url", "https://android.service.example/schedule");
    }

    public SetScheduleTask(int interval, String type) {
        this.interval = interval;
        this.type = type;
    }

    private boolean postSchedule() {
        errorMessage = "";

        // A cid of zero or below is rejected before any network work, so no connection is opened
        // and the finally block has nothing to disconnect.
        if (GlobalVars.cid <= 0) {
            errorMessage = "No cid in setSchedule";
            return false;
        }

        URL url;
        HttpURLConnection urlConnection = null;
        try {
            url = new URL(scheduleUrl());

            urlConnection = (HttpURLConnection) url.openConnection();
            // Reads may stall up to 10 s and connecting up to 15 s; going past either raises
            // SocketTimeoutException, which gets its own message below.
            urlConnection.setReadTimeout(10000 /* milliseconds */);
            urlConnection.setConnectTimeout(15000 /* milliseconds */);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            // A chunk length of 0 selects the default chunk size, so the body is streamed in
            // chunks rather than sent with a Content-Length header.
            urlConnection.setChunkedStreamingMode(0);

            // Uri.Builder percent-encodes each value, and getEncodedQuery gives a string such as
            // cid=7&interval=30&type=daily with no leading '?'. A null type is sent as the text
            // "null" through String.valueOf.
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("cid", String.valueOf(GlobalVars.cid))
                    .appendQueryParameter("interval", String.valueOf(this.interval))
                    .appendQueryParameter("type", String.valueOf(this.type));
            String query = builder.build().getEncodedQuery();

            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            // The body must be written and closed before getResponseCode, which waits for the
            // server's reply to this request.
            writer.close();
            os.close();

            int responseCode = urlConnection.getResponseCode();
            InputStream inputStream;
            // For status 400 and above getInputStream throws, so the body of such a reply has to
            // be read from the error stream.
            if (responseCode >= 400) {
                inputStream = urlConnection.getErrorStream();
            } else {
                inputStream = urlConnection.getInputStream();
            }
            String jsonString = readStream(inputStream);
            Log.d("SetSchedule", jsonString);

            // Only exactly 200 counts as success; any other status, including other 2xx codes,
            // stores the reply body as the error message.
            if (responseCode == 200) {
                return true;
            } else {
                errorMessage = jsonString;
                return false;
            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            errorMessage = "The login request has timed out.";

        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = e.toString();
            if (errorMessage == null || errorMessage.equals("")) {
                errorMessage = "Error";
            }

        } finally {
            // Runs on every path out of the try, including the two returns inside it.
            if (urlConnection != null) urlConnection.disconnect();
        }
        return false;
    }

    /**
     * Joins all lines with their line breaks dropped, so a multi-line body comes back as one line.
     * It decodes with the platform default charset, and on a read error it returns whatever was
     * read up to that point.
     */
    private String readStream(InputStream is) {
        String ret = "";
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = reader.readLine()) != null) {
                ret += line;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The boolean from postSchedule is dropped here; errorMessage is the only record of the
        // result.
        postSchedule();
        return null;
    }
}
