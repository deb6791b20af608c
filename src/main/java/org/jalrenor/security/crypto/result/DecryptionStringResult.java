package org.jalrenor.security.crypto.result;

/**
 * Decrypted text with the status of the decryption.
 */
public class DecryptionStringResult {
    private final String decryptedData;
    private final DecryptionStatus status;

    public DecryptionStringResult(String decryptedData) {
        this(decryptedData, DecryptionStatus.SUCCESS);
    }

    public DecryptionStringResult(String decryptedData, DecryptionStatus status) {
        this.decryptedData = decryptedData;
        this.status = status;
    }

    public String getDecryptedData() {
        return decryptedData;
    }

    public DecryptionStatus getStatus() {
        return status;
    }
}
