/*
 * Stand-in for Play services' SafetyNet client (see SafetyNet).
 */
package com.google.android.gms.safetynet;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SafetyNetClient {
    /** Asks the user to turn on Verify Apps; the stand-in's user answers "no" at once. */
    public Task<SafetyNetApi.VerifyAppsUserResponse> enableVerifyApps() {
        return Tasks.forResult(new SafetyNetApi.VerifyAppsUserResponse(false));
    }
}
