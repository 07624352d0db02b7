package com.obvinia.android.data;

/**
 * A row of the package_version table. The DAO binds the members to columns as follows: installer
 * to label, source to installer, timestamp to file_size, whitelisted to deleted and status to
 * whitelist.
 */
public class PackageRecord {
    /**
     * An id of 0 marks a record that was never saved. The DAO's insert gives it a new version_id.
     */
    private int id;
    private String packageName;
    /**
     * pkeyId and timestamp are boxed because their columns may be NULL. The DAO binds and reads
     * null for them.
     */
    private Integer pkeyId;
    /**
     * The status is a short, and the DAO reads it back from the whitelist column with getShort.
     */
    private short status;
    private long versionCode;
    private String sha;
    private String source;
    private Long timestamp;
    private boolean whitelisted;
    private String category;
    private String installer;

    /**
     * Several String parameters sit next to each other, with installer last. Swapping two of them
     * still compiles but files the values under other columns.
     */
    public PackageRecord(int id, String packageName, Integer pkeyId, short status, long versionCode, String sha,
                         String source, Long timestamp, boolean whitelisted, String category, String installer) {
        this.id = id;
        this.packageName = packageName;
        this.pkeyId = pkeyId;
        this.status = status;
        this.versionCode = versionCode;
        this.sha = sha;
        this.source = source;
        this.timestamp = timestamp;
        this.whitelisted = whitelisted;
        this.category = category;
        this.installer = installer;
    }

    public int getId() {
        return id;
    }

    public String getPackageName() {
        return packageName;
    }

    public Integer getPkeyId() {
        return pkeyId;
    }

    public short getStatus() {
        return status;
    }

    public long getVersionCode() {
        return versionCode;
    }

    public String getSha() {
        return sha;
    }

    public String getSource() {
        return source;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public boolean isWhitelisted() {
        return whitelisted;
    }

    public String getCategory() {
        return category;
    }

    public String getInstaller() {
        return installer;
    }
}
