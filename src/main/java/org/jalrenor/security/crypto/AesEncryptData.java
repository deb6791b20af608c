package org.jalrenor.security.crypto;

import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;

/**
 * AES initialization vector and encrypted bytes. As bytes: one byte holding the IV length, then
 * the IV, then the encrypted data.
 */
public class AesEncryptData {
    private final IvParameterSpec initVector;
    private final byte[] encryptedData;

    public AesEncryptData(IvParameterSpec initVector, byte[] encryptedData) {
        this.initVector = initVector;
        this.encryptedData = encryptedData;
    }

    /**
     * @param bytes the layout written by {@link #convertToBytes()}
     */
    public AesEncryptData(byte[] bytes) {
        int ivLength = bytes[0];
        this.initVector = new IvParameterSpec(bytes, 1, ivLength);
        this.encryptedData = Arrays.copyOfRange(bytes, 1 + ivLength, bytes.length);
    }

    public IvParameterSpec getInitVector() {
        return initVector;
    }

    public byte[] getEncryptedData() {
        return encryptedData;
    }

    public byte[] convertToBytes() {
        byte[] iv = initVector.getIV();
        byte[] res = new byte[1 + iv.length + encryptedData.length];
        res[0] = (byte) iv.length;
        System.arraycopy(iv, 0, res, 1, iv.length);
        System.arraycopy(encryptedData, 0, res, 1 + iv.length, encryptedData.length);
        return res;
    }
}
