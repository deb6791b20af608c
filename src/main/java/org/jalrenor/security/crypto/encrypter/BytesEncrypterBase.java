package org.jalrenor.security.crypto.encrypter;

import javax.annotation.Nonnull;

import org.jalrenor.security.crypto.exception.CryptoException;

/**
 * Simple implementation of {@link BytesEncrypter} get the cipherAlg from the actual implementation
 * keyId calculated as part of construction process
 */
public abstract class BytesEncrypterBase implements BytesEncrypter{
    protected final String fingerprint;
    protected final String keyId;

    /**
     * Construct the base encrypter, responsible to calculate keyId and fingerPrint
     * @param keyData encryption key data
     * @throws RuntimeException if there is an error reading the keyData
     */
    @SuppressWarnings("java:S112")
    public BytesEncrypterBase(byte[] keyData) {
        // Fingerprint must be computed first because the key id is derived from it.
        try {
            fingerprint = BytesEncrypterHelper.getFingerprint(keyData);
            keyId = BytesEncrypterHelper.keyIdFromFingerPrint(fingerprint);
        } catch (CryptoException e) {
            // The checked CryptoException is wrapped so the constructor throws unchecked and a
            // subclass cannot be built with an unreadable key.
            throw new RuntimeException("CryptoException ", e);
        }
    }

    /**
     * Get Key fingerprint of the key
     * @return the key fingerprint
     */
    @Override
    @Nonnull
    public String  getFingerprint(){
        return fingerprint;
    }

    /**
     * Return key id, derived from the key fingerprint
     */
    @Override
    @Nonnull
    public String getKeyId(){
        return keyId;
    }

    public boolean keyMatch(String keyId){
        // Plain equals, so the comparison is case-sensitive.
        return getKeyId().equals(keyId);
    }

    @Override
    public String toString() {
        // Shows only the algorithm and key id; the fingerprint is left out.
        return
            "BytesEncrypterBase{" +
            " Cipher='" + getCipherAlg() + '\'' +
            ",  keyId='" + keyId + '\'' +
            '}';
    }
}
