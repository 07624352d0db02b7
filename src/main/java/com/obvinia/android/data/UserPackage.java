/*
 * Holds one user_package row as UserPackageDaoImpl reads and writes it; every field is fixed at
 * construction except whitelist, which setWhitelist can change before the object is passed to
 * update.
 */
package com.obvinia.android.data;

public class UserPackage {
    private int apkId;
    private String apkName;
    private short whitelist;
    private long apkVersion;
    private String sha;
    private byte[] publicKey;
    private String pkeySha;
    private String source;
    private String label;

    /**
     * Argument order differs from field order: apkVersion comes before whitelist, and the DAO's
     * read methods pass them in that order.
     */
    public UserPackage(int apkId, String apkName, long apkVersion, String sha, byte[] publicKey, String pkeySha, short whitelist, String source, String label) {
        this.apkId = apkId;
        this.apkName = apkName;
        this.apkVersion = apkVersion;
        this.sha = sha;
        this.publicKey = publicKey;
        this.pkeySha = pkeySha;
        this.whitelist = whitelist;
        this.source = source;
        this.label = label;
    }

    public int getApkId() {
        return apkId;
    }

    public String getApkName() {
        return apkName;
    }

    public long getApkVersion() {
        return apkVersion;
    }

    public String getLabel() {
        return label;
    }

    public String getPkeySha() {
        return pkeySha;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to it show up in this object and
     * in what the DAO later binds.
     */
    public byte[] getPublicKey() {
        return publicKey;
    }

    public String getSha() {
        return sha;
    }

    public String getSource() {
        return source;
    }

    public short getWhitelist() {
        return whitelist;
    }

    public void setWhitelist(short value) {
        whitelist = value;
    }
}
