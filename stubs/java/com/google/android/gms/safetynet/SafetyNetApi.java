/*
 * Stand-in for Play services' SafetyNet answers: the Verify Apps answer.
 */
package com.google.android.gms.safetynet;

public class SafetyNetApi {
    public static class VerifyAppsUserResponse {
        private final boolean enabled;

        public VerifyAppsUserResponse(boolean enabled) {
            this.enabled = enabled;
        }

        /** Whether the user turned Verify Apps on. */
        public boolean isVerifyAppsEnabled() {
            return enabled;
        }
    }
}
