/*
 * Parses a device file details request into a SHA, a numeric name id and the accepted detail
 * kinds, logging and skipping unsupported kinds.
 */
package com.obvinia.android.service;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceFileDetailsRequest {
    private static final String TAG = DeviceFileDetailsRequest.class.toString();

    long nameId;
    String sha;
    ArrayList<String> details;

    /**
     * Missing keys give a null sha, a nameId of 0 and a null details list rather than an empty
     * one. A JSONException stops parsing and returns the partly filled object.
     */
    static DeviceFileDetailsRequest fromJson(JSONObject json) {
        DeviceFileDetailsRequest request = new DeviceFileDetailsRequest();
        try {
            request.sha = json.has("sha")  ? json.getString("sha") : null;
            request.nameId = json.has("name_id") ? json.getLong("name_id") : 0L;
            JSONArray details = json.has("details") ? json.getJSONArray("details") : null;
            if (details != null) {
                request.details = new ArrayList<>();
                for (int i=0;i<details.length();i++) {
                    String val = details.getString(i);
                    // Three kinds are accepted; they are compared without regard to case and
                    // stored in their original spelling.
                    if (val.equalsIgnoreCase("public_key_zip_base64")  || val.equalsIgnoreCase("file_sample") || val.equalsIgnoreCase("file_path")) {
                        request.details.add(val);
                    }
                    else {
                        Log.w(TAG, String.format("DeviceAppDetailsRequested - unsupported 'details' value '%s'", val));
                    }
                }
            }
        } catch (JSONException ex) {
            Log.e(TAG, "Parse DeviceFileDetailsRequested JSON", ex);
        }
        return request;
    }

}
