/*
 * Parses a server reply body into an auth flag and a message, and gives null instead of throwing
 * when the text is not a JSON object.
 */
package com.obvinia.android.service;

import android.util.Log;

import org.json.JSONObject;

public class AuthFailureResponse {
    public String message;
    public boolean auth;

    /**
     * Absent keys leave auth false and message null. Any exception, including a value of the wrong
     * type, is logged together with the raw text.
     */
    public static AuthFailureResponse parseAuthResponse(String responseText) {
        AuthFailureResponse response = new AuthFailureResponse();
        try {
            JSONObject jsonResp = new JSONObject(responseText);
            if (jsonResp.has("auth")) {
                response.auth = jsonResp.getBoolean("auth");
            }
            if (jsonResp.has("message")) {
                response.message = jsonResp.getString("message");
            }
        } catch (Exception e) {
            Log.e("AuthFailureResponse", "Unable to parse JSON: " + responseText, e);
            return null;
        }
        return response;
    }

}
