/*
 * Encrypts and decrypts strings and bytes with a single symmetric PBE key supplied at
 * construction, and reports DESede as its cipher. The string methods use the encoding type both to
 * turn ciphertext into text and to recognise it, so encryptIfNeeded and decryptIfNeeded leave
 * input untouched when it is already in the form they would produce.
 */
package org.jalrenor.security.crypto;

import javax.crypto.SecretKey;

import org.jalrenor.security.crypto.exception.CryptoException;
import org.jalrenor.security.crypto.result.DecryptionBytesResult;
import org.jalrenor.security.crypto.result.DecryptionStringResult;

/**
 * Used to encrypt sensitive data locally (non RSA) encryptor
 */
class SecretKeyEncryptionWrapper implements EncryptionWrapper {
    private final EncodingType encodingType;
    private final SecretKey pbeKey;

    public SecretKeyEncryptionWrapper(EncodingType encodingType, SecretKey pbeKey) {
        // The ciphertext must be encoded into a string, and isEncodedByMe relies on that
        // encoding to recognise output, so NO_ENCODING is rejected.
        if (encodingType == EncodingType.NO_ENCODING) {
            throw new IllegalArgumentException("Symmetric encryption cannot use a no encoder for byte to string");
        }
        this.encodingType = encodingType;
        this.pbeKey = pbeKey;
    }

    public SecretKey getPbeKey() {
        return pbeKey;
    }

    @Override
    public EncodingType getEncodingType() {
        return encodingType;
    }

    @Override
    public CipherAlg getCipherAlg() {
        return CipherAlg.DESede;
    }

    @Override
    public boolean isEncodedByMe(String in) {
        return encodingType.isEncodedByMe(in);
    }

    @Override
    public String encryptIfNeeded(String in) {
        // Input that already carries this encoding is returned as is, so calling this twice never
        // encrypts twice.
        if (isEncodedByMe(in)) {
            return in;
        }

        return encodingType.encode(encrypt(EncodingType.stringToBytes(in)));
    }

    @Override
    public DecryptionStringResult decryptIfNeeded(String in) {
        if (isEncodedByMe(in)) {
            DecryptionBytesResult decryptionResult = decrypt(encodingType.decode(in));
            return new DecryptionStringResult(EncodingType.bytesToString(decryptionResult.getDecryptedData()), decryptionResult.getStatus());
        }

        // Strings not in this encoding are treated as plaintext and wrapped without any
        // decryption.
        return new DecryptionStringResult(in);
    }

    @Override
    public byte[] encrypt(byte[] bytes) {
        return JFrogCryptoHelper.encryptSymmetric(bytes, pbeKey);
    }

    @Override
    public DecryptionBytesResult decrypt(byte[] bytes) {
        // Only pbeKey is used: there is no reload or fallback key here, so any exception from
        // decryptSymmetric goes straight to the caller.
        return new DecryptionBytesResult(JFrogCryptoHelper.decryptSymmetric(bytes, pbeKey));
    }

    @Override
    public String getFingerprint() throws CryptoException {
        // The fingerprint comes from the key's raw encoded bytes, passed to the byte-array
        // overload of getFingerprint.
        byte[] encoded = pbeKey.getEncoded();
        return getFingerprint(encoded);
    }

}
