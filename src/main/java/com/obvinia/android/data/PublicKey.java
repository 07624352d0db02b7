/*
 * Holds one public key row: an id, the raw key bytes, a sha string, subject, issuer, serial number
 * and a deleted flag, all set once in the constructor and read through getters.
 */
package com.obvinia.android.data;

public class PublicKey {

  private int pkeyId;

  private byte[] publicKey;

  private String sha;

  private String subject;

  private String issuer;

  private String serialNumber;

  private boolean deleted;

  /**
   * pkeyId arrives as an Integer and is unboxed into an int, so a null argument throws
   * NullPointerException.
   */
  public PublicKey(final Integer pkeyId, final byte[] publicKey, final String sha, final String subject, final String issuer, final String serialNumber, final boolean deleted) {
    this.pkeyId = pkeyId;
    this.publicKey = publicKey;
    this.sha = sha;
    this.subject = subject;
    this.issuer = issuer;
    this.serialNumber = serialNumber;
    this.deleted = deleted;
  }

  public boolean isDeleted() {
    return deleted;
  }

  public String getIssuer() {
    return issuer;
  }

  public int getPkeyId() {
    return pkeyId;
  }

  public byte[] getPublicKey() {
    return publicKey;
  }

  public String getSerialNumber() {
    return serialNumber;
  }

  public String getSha() {
    return sha;
  }

  public String getSubject() {
    return subject;
  }
}
