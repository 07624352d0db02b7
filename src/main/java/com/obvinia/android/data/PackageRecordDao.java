package com.obvinia.android.data;

import java.util.List;

/**
 * Lookups and updates on package_version.
 */
public interface PackageRecordDao {
    void insert(PackageRecord packageVersion);

    /**
     * Rows whose status is 3 (known bad).
     */
    List<PackageRecord> getAll();

    /**
     * Rows whose deleted column is 0.
     */
    List<PackageRecord> getAllLive();

    /**
     * The first matching row, or null.
     */
    PackageRecord findByNameAndVersion(String packageName, long packageVersion);

    /**
     * Writes the status and category to every row with this sha.
     */
    void updateStatus(String sha, short status, String category);

    void updatePkeyId(int versionId, Integer pkeyId);

    /**
     * Null when no row has this sha. Key fields are null when no key matches.
     */
    PackageSignatureRow findSignature(String packageVersionSha);

    PackageRecord findBySha(String sha);

    /**
     * A package_version row joined with its signing key, as sent to the server.
     */
    class PackageSignatureRow {
        public int versionId;
        public String name;
        public long version;
        public String hash;
        public String pkeySha;
        public String installer;
        public Long fileSize;
        public boolean deleted;
        public String issuer;
        public String subject;
        public String serialNumber;
        public String label;
    }
}
