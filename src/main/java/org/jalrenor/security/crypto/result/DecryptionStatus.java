/*
 * Enumerates two success outcomes a decryption can report, one of them marked as fallback.
 */
package org.jalrenor.security.crypto.result;

public enum DecryptionStatus {
    SUCCESS,
    SUCCESS_WITH_FALLBACK
}
