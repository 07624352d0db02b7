/*
 * Application subclass that starts Rollbar error reporting when the process is created. Its static
 * fields hold session and device data shared across the app, such as ids, the token and its
 * expiry.
 */
package com.obvinia.android;

import android.app.Application;

import com.rollbar.android.Rollbar;

public class GlobalVars extends Application
{
    public static int uid;
    public static int cid;

    public static String token;
    /**
     * Absolute time in milliseconds, set at registration to the current time plus the server's
     * duration.
     */
    public static Long tokenExpiry;
    public static Long lastCheckTime;
    public static Long lastSyncTime;

    public static String deviceSerial;
    public static Long deviceIdNumber;
    public static String imei;

    public static String appVersionName;
    public static Integer appVersionCode;

    public static Long affiliateId;
    public static String affiliateType;
    public static Long accountId;

    @Override
    public void onCreate(){
        super.onCreate();

        Rollbar.init(this, "ACCESS_TOKEN_PLACEHOLDER", "production");
    }
}
