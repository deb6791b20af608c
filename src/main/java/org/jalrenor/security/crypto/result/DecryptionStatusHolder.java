package org.jalrenor.security.crypto.result;

/**
 * Collects, over several decryptions, whether any of them needed a fallback key.
 */
public class DecryptionStatusHolder {
    private boolean fallback;

    public void addSuccessWithFallback() {
        fallback = true;
    }

    public boolean hadFallback() {
        return fallback;
    }
}
