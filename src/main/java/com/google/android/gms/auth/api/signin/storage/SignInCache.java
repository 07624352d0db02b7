/*
 * Reads the saved Google sign-in account from a private SharedPreferences file through a single
 * shared instance. getDefaultSignInAccount first reads the id stored under
 * "defaultGoogleSignInAccount", then looks up "googleSignInAccount:<id>" and parses that JSON into
 * an account. A static lock guards creation of the instance, and a per-instance lock wraps each
 * preference read.
 */
package com.google.android.gms.auth.api.signin.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.json.JSONException;

public class SignInCache {
    @GuardedBy("sLk")
    private static SignInCache instance;

    private static final Lock instanceLock = new ReentrantLock();
    private final Lock lock = new ReentrantLock();

    @GuardedBy("mLk")
    private final SharedPreferences prefs;


    private SignInCache(Context context) {
        this.prefs = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    /**
     * The first caller's application context opens the preferences file. Later calls return that
     * same instance whatever context they pass, and a null context fails the precondition check.
     */
    public static SignInCache getInstance(Context context) {
        Preconditions.checkNotNull(context);

        Lock lock = instanceLock;
        lock.lock();

        try {
            if(instance == null) {
                instance = new SignInCache(context.getApplicationContext());
            }
            return instance;
        } finally {
            instanceLock.unlock();
        }
    }

    /**
     * Joins prefix and id with a colon, so id "42" gives "googleSignInAccount:42". String.valueOf
     * sizes a null part as the four letters of "null".
     */
    private static String buildKey(String prefix, String id) {
        int capacity = String.valueOf(prefix).length() + 1 + String.valueOf(id).length();
        return (new StringBuilder(capacity)).append(prefix).append(":").append(id).toString();
    }

    /**
     * Returns null for a null or empty id, for a missing entry, or when the stored JSON fails to
     * parse.
     */
    @Nullable
    private final GoogleSignInAccount readAccount(String id) {
        if(!TextUtils.isEmpty(id)) {
            String json = this.readPref(buildKey("googleSignInAccount", id));
            if(json != null) {
                try {
                    GoogleSignInAccount account = GoogleSignInAccount.fromJsonString(json);
                    return account;
                } catch (JSONException e) {
                    return null;
                }
            }
        }

        return null;
    }

    @Nullable
    private final String readPref(String key) {
        this.lock.lock();

        String value;
        try {
            value = this.prefs.getString(key, (String)null);
        } finally {
            this.lock.unlock();
        }

        return value;
    }
    @Nullable
    public GoogleSignInAccount getDefaultSignInAccount() {
        return this.readAccount(this.readPref("defaultGoogleSignInAccount"));
    }
}
