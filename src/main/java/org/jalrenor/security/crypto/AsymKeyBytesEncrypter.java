package org.jalrenor.security.crypto;

import java.security.PrivateKey;
import java.security.PublicKey;

import org.jalrenor.security.crypto.encrypter.BytesEncrypterBase;

/**
 * RSA: encrypts with the public key, decrypts with the private key. With no private key it can
 * only encrypt.
 */
class AsymKeyBytesEncrypter extends BytesEncrypterBase {
    private final PublicKey publicKey;
    private final PrivateKey privateKey;

    AsymKeyBytesEncrypter(PublicKey publicKey, PrivateKey privateKey) {
        super(publicKey.getEncoded());
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    @Override
    public byte[] encrypt(byte[] bytes) {
        return JFrogCryptoHelper.encryptAsymmetric(bytes, publicKey);
    }

    @Override
    public byte[] decrypt(byte[] encrypted) {
        return JFrogCryptoHelper.decryptAsymmetric(encrypted, privateKey);
    }

    @Override
    public CipherAlg getCipherAlg() {
        return CipherAlg.RSA;
    }
}
