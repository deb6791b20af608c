package org.jalrenor.security.crypto.encrypter;

import org.jalrenor.security.crypto.CipherAlg;

/**
 * Encrypts and decrypts bytes with one key.
 */
public interface BytesEncrypter {

    byte[] encrypt(byte[] bytes);

    byte[] decrypt(byte[] encrypted);

    CipherAlg getCipherAlg();

    String getFingerprint();

    String getKeyId();
}
