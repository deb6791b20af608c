/*
 * Implements EncryptionWrapper as a pass-through: encrypt methods return their input unchanged,
 * and decrypt methods wrap the input as given in a result object. It reports no encoding and the
 * DUMMY cipher.
 */
package org.jalrenor.security.crypto;

import org.jalrenor.security.crypto.result.DecryptionBytesResult;
import org.jalrenor.security.crypto.result.DecryptionStringResult;

public class DummyEncryptionWrapper implements EncryptionWrapper {

    @Override
    public EncodingType getEncodingType() {
        return EncodingType.NO_ENCODING;
    }

    @Override
    public CipherAlg getCipherAlg() {
        return CipherAlg.DUMMY;
    }

    @Override
    public boolean isEncodedByMe(String s) {
        // Returns false for every string, so this wrapper never claims any input as its own
        // ciphertext.
        return false;
    }

    @Override
    public String encryptIfNeeded(String s) {
        return s;
    }

    @Override
    public DecryptionStringResult decryptIfNeeded(String s) {
        return new DecryptionStringResult(s);
    }

    @Override
    public byte[] encrypt(byte[] bytes) {
        return bytes;
    }

    @Override
    public DecryptionBytesResult decrypt(byte[] bytes) {
        return new DecryptionBytesResult(bytes);
    }

    @Override
    public String getFingerprint() {
        return "";
    }
}
