/*
 * Declares storing a public key and finding one by sha or pkey id.
 */
package com.obvinia.android.data;

public interface PublicKeyDao {
  void insert(PublicKey publicKey);

  Integer getPkeyIdBySha(String sha);

  PublicKey getByPkeyId(int pkeyId);
}
