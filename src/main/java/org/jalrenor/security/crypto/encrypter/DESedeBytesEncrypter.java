package org.jalrenor.security.crypto.encrypter;

import javax.crypto.SecretKey;

import org.jalrenor.security.crypto.CipherAlg;
import org.jalrenor.security.crypto.JFrogCryptoHelper;
import org.jalrenor.security.crypto.SecretProvider;

/**
 * Triple DES with a password based key.
 */
public class DESedeBytesEncrypter extends BytesEncrypterBase implements SecretProvider {
    private final SecretKey secretKey;

    public DESedeBytesEncrypter(SecretKey secretKey) {
        super(secretKey.getEncoded());
        this.secretKey = secretKey;
    }

    @Override
    public byte[] encrypt(byte[] bytes) {
        return JFrogCryptoHelper.encryptSymmetric(bytes, secretKey);
    }

    @Override
    public byte[] decrypt(byte[] encrypted) {
        return JFrogCryptoHelper.decryptSymmetric(encrypted, secretKey);
    }

    @Override
    public CipherAlg getCipherAlg() {
        return CipherAlg.DESede;
    }

    @Override
    public SecretKey getSecret() {
        return secretKey;
    }
}
