/*
 * Encrypts and decrypts with one AES secret key given at construction. The string methods convert
 * between UTF-8 text and bytes and mark the result with the encoding type's two leading
 * characters. The byte methods pack the helper's AES output into one array through AesEncryptData
 * and rebuild it on decryption, so only arrays produced by encrypt here can be decrypted.
 */
package org.jalrenor.security.crypto;

import javax.crypto.SecretKey;

import org.jalrenor.security.crypto.exception.CryptoException;
import org.jalrenor.security.crypto.result.DecryptionBytesResult;
import org.jalrenor.security.crypto.result.DecryptionStringResult;

/**
 * Utilize provided AES key.
 */
class AesKeyEncryptionWrapper implements EncryptionWrapper {

    private final EncodingType encodingType;
    private final SecretKey aesKey;

    public AesKeyEncryptionWrapper(EncodingType encodingType, SecretKey aesKey) {
        // Any other type, including NO_ENCODING, is rejected before a field is set, so every
        // instance carries an AES marker.
        if (encodingType != EncodingType.JFROG_AES_128 && encodingType != EncodingType.JFROG_AES_256) {
            throw new IllegalArgumentException("AES symmetric encryption can use only " + EncodingType.JFROG_AES_128
                + " or " + EncodingType.JFROG_AES_256 + " encoding types!");
        }
        this.encodingType = encodingType;
        this.aesKey = aesKey;
    }

    @Override
    public EncodingType getEncodingType() {
        return encodingType;
    }

    @Override
    public CipherAlg getCipherAlg() {
        return CipherAlg.AES128;
    }

    @Override
    public boolean isEncodedByMe(String in) {
        return encodingType.isEncodedByMe(in);
    }


    @Override
    public String encryptIfNeeded(String in) {
        // Input that already starts with this type's marker is returned unchanged, so repeated
        // calls never encrypt twice.
        if (isEncodedByMe(in)) {
            return in;
        }
        return encodingType.encode(encrypt(EncodingType.stringToBytes(in)));
    }

    @Override
    public DecryptionStringResult decryptIfNeeded(String in) {
        if (isEncodedByMe(in)) {
            // Only the decrypted text is kept here; the result is built from the string alone.
            return new DecryptionStringResult(EncodingType.bytesToString(decrypt(encodingType.decode(in)).getDecryptedData()));
        }
        return new DecryptionStringResult(in);
    }

    @Override
    public byte[] encrypt(byte[] bytes) {
        AesEncryptData aesEncryptData = JFrogCryptoHelper.encryptAes(bytes, aesKey);
        return aesEncryptData.convertToBytes();
    }

    @Override
    public DecryptionBytesResult decrypt(byte[] bytes) {
        AesEncryptData aesEncryptData = new AesEncryptData(bytes);
        return new DecryptionBytesResult(JFrogCryptoHelper.decryptAes(aesEncryptData, aesKey));
    }

    @Override
    public String getFingerprint() throws CryptoException {
        // The fingerprint is the SHA-256 hex digest of the raw key bytes.
        byte[] encoded = aesKey.getEncoded();
        return getFingerprint(encoded);
    }
}
