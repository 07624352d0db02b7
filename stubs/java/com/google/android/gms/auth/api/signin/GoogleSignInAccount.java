/*
 * Stand-in for Play services' sign-in account (a sign-in service that cannot be had here): the
 * account read from its stored JSON.
 */
package com.google.android.gms.auth.api.signin;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignInAccount {
    private final String id;
    private final String email;

    private GoogleSignInAccount(String id, String email) {
        this.id = id;
        this.email = email;
    }

    public static GoogleSignInAccount fromJsonString(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        return new GoogleSignInAccount(object.optString("id", null), object.optString("email", null));
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }
}
