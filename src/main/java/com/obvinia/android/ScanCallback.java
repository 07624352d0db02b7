package com.obvinia.android;

/**
 * Told by a MalwareScanner of each step of a scan; each item gets exactly one of the item calls,
 * made after the scanner's state describes that item.
 */
public interface ScanCallback {
    void onScanStarted(MalwareScanner scanner);

    /**
     * Under the one-call rule above, an infected item gets only this call and not onFileScanned or
     * onPackageScanned as well.
     */
    void onInfectionFound(MalwareScanner scanner, String path);

    void onFileScanned(MalwareScanner scanner, String path);

    void onPackageScanned(MalwareScanner scanner, String packageName);

    void onScanError(MalwareScanner scanner, String message);

    void onScanFinished(MalwareScanner scanner);
}
