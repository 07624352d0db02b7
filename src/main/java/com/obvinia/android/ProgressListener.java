package com.obvinia.android;

import android.os.Bundle;

/**
 * Receives what ScannerHandler dispatches from the scan service's replies.
 */
public interface ProgressListener {
    /** The scanner id the service registered for this client. */
    void onClientRegistered(int scannerId, int errors);

    /** One scanned item. */
    void onStatus(ThreatInfo threat);

    /** The connection restored its saved state. */
    void onResult(Bundle state);

    /** The scan finished. */
    void onScanComplete(ScanStats stats, int type);

    /** The scanner's version information. */
    void onScannerInformation(ScanRequest req, int hr);
}
