/*
 * Unchecked exception for master key storage failures, built from a message, a cause, or both.
 */
package org.jalrenor.security.masterkey.exception;

public class MasterKeyStorageException extends RuntimeException {

    public MasterKeyStorageException(String message) {
        super(message);
    }

    public MasterKeyStorageException(String message, Throwable cause) {
        super(message, cause);
    }

    public MasterKeyStorageException(Throwable cause) {
        super(cause);
    }
}
