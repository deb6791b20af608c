package org.jalrenor.security.crypto.encrypter;

import javax.crypto.SecretKey;

import org.jalrenor.security.crypto.AesEncryptData;
import org.jalrenor.security.crypto.CipherAlg;
import org.jalrenor.security.crypto.JFrogCryptoHelper;
import org.jalrenor.security.crypto.SecretProvider;

/**
 * AES/CBC with a random IV, kept in front of the encrypted bytes.
 */
public class AesBytesEncrypter extends BytesEncrypterBase implements SecretProvider {
    private final SecretKey secretKey;

    public AesBytesEncrypter(SecretKey secretKey) {
        super(secretKey.getEncoded());
        this.secretKey = secretKey;
    }

    @Override
    public byte[] encrypt(byte[] bytes) {
        return JFrogCryptoHelper.encryptAes(bytes, secretKey).convertToBytes();
    }

    @Override
    public byte[] decrypt(byte[] encrypted) {
        return JFrogCryptoHelper.decryptAes(new AesEncryptData(encrypted), secretKey);
    }

    @Override
    public CipherAlg getCipherAlg() {
        return CipherAlg.AES128;
    }

    @Override
    public SecretKey getSecret() {
        return secretKey;
    }
}
