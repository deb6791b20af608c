package org.jalrenor.security.crypto.encrypter;

import org.jalrenor.security.crypto.CipherAlg;

/**
 * Pass-through: encrypt and decrypt return their input.
 */
public class DummyBytesEncrypter extends BytesEncrypterBase {

    public DummyBytesEncrypter() {
        super(new byte[0]);
    }

    @Override
    public byte[] encrypt(byte[] bytes) {
        return bytes;
    }

    @Override
    public byte[] decrypt(byte[] encrypted) {
        return encrypted;
    }

    @Override
    public CipherAlg getCipherAlg() {
        return CipherAlg.DUMMY;
    }
}
