package org.jalrenor.security.crypto.exception;

/**
 * Unchecked failure of a crypto operation.
 */
public class CryptoRuntimeException extends RuntimeException {

    public CryptoRuntimeException(String message) {
        super(message);
    }

    public CryptoRuntimeException(Throwable cause) {
        super(cause);
    }

    public CryptoRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
