package org.jalrenor.security.crypto;

/**
 * No decrypter matches the key id and algorithm of the encrypted data.
 */
public class KeyIdAlgCipherNotFound extends Exception {

    public KeyIdAlgCipherNotFound(String message) {
        super(message);
    }
}
