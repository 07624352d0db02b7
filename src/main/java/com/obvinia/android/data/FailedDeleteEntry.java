package com.obvinia.android.data;

/**
 * A row of the failed_delete table: a malware file that could not be removed.
 */
public class FailedDeleteEntry {
    /**
     * Never reassigned after construction. It is null when read from a NULL file_name.
     */
    private String fileName;

    public FailedDeleteEntry(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
