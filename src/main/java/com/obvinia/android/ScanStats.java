/*
 * Collects the counters and timings of one scan. Callers bump counts as files, folders, threats,
 * errors and skips occur, and bracket the scan with markStart and markEnd. Each of those records
 * the time both as epoch milliseconds and as a Date.
 */
package com.obvinia.android;

import java.util.Date;

public class ScanStats {

    private String name = "";
    private String path = "";
    private String label = "";
    private long threats = 0;
    private long flags = 0;
    private long filesScanned = 0;
    private long errors = 0;
    private long folders = 0;
    private long skipped = 0;
    private long bytesRead = 0;
    private String notes = "";
    /**
     * Holds the construction time until markStart replaces it; endDate stays null until markEnd.
     */
    private java.util.Date startDate = new Date();
    private java.util.Date endDate = null;
    private long startMillis = 0;
    private long endMillis = 0;
    private long size = 0;

    public ScanStats() {
    }

    /**
     * Copies only the label and path from the request; name stays empty.
     */
    public ScanStats(ScanRequest request) {
        this.label = request.getLabel();
        this.path = request.getPath();
    }

    public void incrementFilesScanned() {
        this.filesScanned += 1;
    }

    public void incrementThreats() {
        this.threats += 1;
    }

    public void incrementErrors() {
        this.errors += 1;
    }

    public void incrementFolders() {
        this.folders += 1;
    }

    public void incrementSkipped() {
        this.skipped += 1;
    }

    public long getFilesScanned() {
        return this.filesScanned;
    }

    public String getLabel() {
        return this.label;
    }

    public String getName() {
        return this.name;
    }

    public long getFolders() {
        return this.folders;
    }

    public long getSkipped() {
        return this.skipped;
    }

    public long getSize() {
        return this.size;
    }

    /**
     * The milliseconds and the Date come from two separate clock reads, so they can differ
     * slightly.
     */
    public void markEnd() {
        this.endMillis = System.currentTimeMillis();
        this.endDate = new Date();
    }

    public void markStart() {
        this.startMillis = System.currentTimeMillis();
        this.startDate = new Date();
    }

    public void setSize(long value) {
        this.size = value;
    }
}
