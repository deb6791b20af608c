package org.jalrenor.security.crypto.exception;

/**
 * Checked failure of a crypto operation.
 */
public class CryptoException extends Exception {

    public CryptoException(Throwable cause) {
        super(cause);
    }
}
