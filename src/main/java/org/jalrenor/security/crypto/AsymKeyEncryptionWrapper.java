/*
 * Encrypts with a public key and decrypts with a private key under whatever encoding type it is
 * given. The key-pair constructor allows both directions, while the public-key constructor leaves
 * the private key null and makes the instance encrypt-only. String calls convert UTF-8 text to
 * bytes, and the encoding type's two-character marker decides whether a string counts as already
 * encrypted. Values without the marker pass through decryptIfNeeded untouched.
 */
package org.jalrenor.security.crypto;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.jalrenor.security.crypto.exception.CryptoException;
import org.jalrenor.security.crypto.result.DecryptionBytesResult;
import org.jalrenor.security.crypto.result.DecryptionStringResult;

/**
 * Utilize provided public/private keys.
 */
class AsymKeyEncryptionWrapper implements EncryptionWrapper {

    private final EncodingType encodingType;
    private final PublicKey publicKey;
    private final PrivateKey privateKey;

    public AsymKeyEncryptionWrapper(EncodingType encodingType, KeyPair keyPair) {
        this.encodingType = encodingType;
        this.publicKey = keyPair.getPublic();
        this.privateKey = keyPair.getPrivate();
    }

    /**
     * constructor for encrypting only (public only)
     */
    public AsymKeyEncryptionWrapper(EncodingType encodingType, PublicKey publicKey) {
        this.encodingType = encodingType;
        this.publicKey = publicKey;
        // A null private key is what decrypt checks to refuse work on an encrypt-only instance.
        this.privateKey = null;
    }

    @Override
    public EncodingType getEncodingType() {
        return encodingType;
    }

    @Override
    public CipherAlg getCipherAlg() {
        return CipherAlg.RSA;
    }

    @Override
    public boolean isEncodedByMe(String in) {
        return encodingType.isEncodedByMe(in);
    }

    @Override
    public String encryptIfNeeded(String in) {
        if (isEncodedByMe(in)) {
            return in;
        }
        return encodingType.encode(encrypt(EncodingType.stringToBytes(in)));
    }

    @Override
    public byte[] encrypt(byte[] bytes) {
        return JFrogCryptoHelper.encryptAsymmetric(bytes, publicKey);
    }

    @Override
    public DecryptionStringResult decryptIfNeeded(String in) {
        if (isEncodedByMe(in)) {
            byte[] bytes = encodingType.decode(in);
            DecryptionBytesResult decryptionResult = decrypt(bytes);
            // The status of the byte-level result is passed on with the decoded text.
            return new DecryptionStringResult(EncodingType.bytesToString(decryptionResult.getDecryptedData()), decryptionResult.getStatus());
        }
        return new DecryptionStringResult(in);
    }

    @Override
    public DecryptionBytesResult decrypt(byte[] bytes) {
        // The check runs before the helper is called, so an encrypt-only instance fails with
        // IllegalStateException.
        if (privateKey == null) {
            throw new IllegalStateException("Cannot decrypt without private key! This wrapper can only only encrypt!");
        }
        return new DecryptionBytesResult(JFrogCryptoHelper.decryptAsymmetric(bytes, privateKey));
    }

    @Override
    public String getFingerprint() throws CryptoException {
        // The fingerprint comes from the private key's encoded form, not from the public key.
        byte[] encoded = privateKey.getEncoded();
        return getFingerprint(encoded);
    }
}
