/*
 * Stand-in for Play services' SafetyNet client (see SafetyNet).
 */
package com.google.android.gms.safetynet;

import com.google.android.gms.tasks.Task;

public class SafetyNetClient {
    /** Asks the user to turn on Verify Apps; the stand-in's user answers "no". */
    public Task<SafetyNetApi.VerifyAppsUserResponse> enableVerifyApps() {
        return new Task<>(new SafetyNetApi.VerifyAppsUserResponse(false));
    }
}
