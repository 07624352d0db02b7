/*
 * Stand-in for Play services' SafetyNet entry point. Play services is a device service that cannot
 * be had here: this plain stand-in hands out a client whose request completes at once.
 */
package com.google.android.gms.safetynet;

import android.content.Context;

public class SafetyNet {
    public static SafetyNetClient getClient(Context context) {
        return new SafetyNetClient();
    }
}
