package org.jalrenor.security.crypto;

import java.security.MessageDigest;

import org.apache.commons.codec.binary.Hex;
import org.jalrenor.security.crypto.exception.CryptoException;
import org.jalrenor.security.crypto.exception.CryptoRuntimeException;
import org.jalrenor.security.crypto.result.DecryptionBytesResult;
import org.jalrenor.security.crypto.result.DecryptionStringResult;

/**
 * Defines base operations of encryption/decryption according to the specific {@link EncodingType}.
 */
public interface EncryptionWrapper {

    /**
     * @return This wrapper encoding/decoding/encryption type
     */
    EncodingType getEncodingType();

    /**
     * @return The algorithm this wrapper encrypts with
     */
    CipherAlg getCipherAlg();

    /**
     * Determine if the given String was already encrypted by this security access
     */
    boolean isEncodedByMe(String in);

    /**
     * If the given string is not encrypted, then get the encrypted representation. In case it is already encrypted, the same String passed will return
     */
    String encryptIfNeeded(String in);

    /**
     * Encrypt the given string even if it looks encrypted already; null gives null
     */
    default String forceEncrypt(String in) {
        if (in == null) {
            return null;
        }
        if (!getEncodingType().isEncryptedFormat()) {
            throw new CryptoRuntimeException("Encrypting with plaintext encoding " + getEncodingType());
        }
        return getEncodingType().encode(encrypt(EncodingType.stringToBytes(in)));
    }

    /**
     * Encrypt data
     */
    byte[] encrypt(byte[] bytes);

    /**
     * Decrypt the given string in case it was encrypted. In case it is not encrypted, the same string will be returned as is
     */
    DecryptionStringResult decryptIfNeeded(String in);

    /**
     * Decrypt the given encrypted bytes.
     */
    DecryptionBytesResult decrypt(byte[] encrypted);

    /**
     * @return the key fingerprint
     */
    String getFingerprint() throws CryptoException;

    /**
     * The fingerprint is the lowercase hex of a SHA-256 digest over the key bytes; 32 digest bytes
     * give a 64-character string.
     */
    default String getFingerprint(byte[] encodedKey) throws CryptoException {
        try {
            MessageDigest digest = MessageDigest.getInstance("sha-256");
            digest.update(encodedKey);
            byte[] resultByte = digest.digest();
            return new String(Hex.encodeHex(resultByte));
        } catch (Exception e) {
            // Any failure, including an unknown algorithm name, is rethrown as a CryptoException.
            throw new CryptoException(e);
        }
    }
}
