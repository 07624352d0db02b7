/*
 * Turns a JSON request into a plain holder of name, hash, type and a filtered list of requested
 * detail kinds. Only the two zip base64 kinds are kept; anything else is logged and dropped.
 */
package com.obvinia.android.service;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppDetailsRequest {
    private static final String TAG = AppDetailsRequest.class.toString();

    public String name;
    public String hash;
    public String type;
    public ArrayList<String> details = new ArrayList<>();

    /**
     * Fills and returns a new object and leaves the receiver untouched. Absent keys give null
     * strings, and details stays an empty list. A JSONException partway through returns whatever
     * was set before it.
     */
    public AppDetailsRequest fromJson(JSONObject json) {
        AppDetailsRequest request = new AppDetailsRequest();
        try {
            request.name = json.has("name") ? json.getString("name") : null;
            request.hash = json.has("hash") ? json.getString("hash") : null;
            request.type = json.has("type") ? json.getString("type") : null;
            JSONArray details = json.has("details") ? json.getJSONArray("details") : null;
            if (details != null) {
                request.details = new ArrayList<>();
                for (int i=0;i<details.length();i++) {
                    String val = details.getString(i);
                    // Matching ignores case, but the entry is stored as sent, so "FILE_ZIP_BASE64"
                    // is kept in upper case.
                    if (val.equalsIgnoreCase("public_key_zip_base64") || val.equalsIgnoreCase("file_zip_base64")) {
                        request.details.add(val);
                    }
                    else {
                        Log.w(TAG, String.format("AppDetailsRequested - unsupported 'publicKey' value '%s'", val));
                    }
                }
            }
        } catch (JSONException ex) {
            Log.e(TAG, "Parse AppDetailsRequested JSON", ex);
        }
        return request;
    }

}
