package org.jalrenor.security.crypto;

import java.security.KeyPair;
import java.security.PublicKey;

/**
 * The DER bytes of an RSA key pair; the private key may be absent (null).
 */
public class DecodedKeyPair {
    public final byte[] privateKey;
    public final byte[] publicKey;

    public DecodedKeyPair(byte[] privateKey, byte[] publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    public DecodedKeyPair(KeyPair keyPair) {
        this(keyPair.getPrivate().getEncoded(), keyPair.getPublic().getEncoded());
    }

    public boolean hasPrivateKey() {
        return privateKey != null;
    }

    public KeyPair createKeyPair() {
        return JFrogCryptoHelper.convertToKeyPair(privateKey, publicKey);
    }

    public PublicKey createPublicKey() {
        return JFrogCryptoHelper.convertToPublicKey(publicKey);
    }
}
