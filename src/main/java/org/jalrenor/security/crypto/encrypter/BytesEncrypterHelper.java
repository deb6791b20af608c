package org.jalrenor.security.crypto.encrypter;

import java.io.File;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.crypto.SecretKey;

import org.apache.commons.codec.binary.Hex;
import org.jalrenor.security.crypto.EncodingType;
import org.jalrenor.security.crypto.JFrogBase58;
import org.jalrenor.security.crypto.JFrogCryptoHelper;
import org.jalrenor.security.crypto.JFrogEnvelop;
import org.jalrenor.security.crypto.exception.CryptoException;
import org.jalrenor.security.file.SecurityFolderHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BytesEncrypterHelper {

    private static final Logger log = LoggerFactory.getLogger(BytesEncrypterHelper.class);

    /**
     * Build a list of fallback encrypters, one per key file, chosen by the encoding type of the
     * file's first line (symmetric key or key pair). Empty files are skipped.
     *
     * @param fileList the key files
     * @return the new updated decrypter list
     */
    public static ArrayList<BytesEncrypterBase> buildFallbackBytesEncryptersList(List<File> fileList) {
        ArrayList<BytesEncrypterBase> updated = new ArrayList<>();

        fileList.forEach(it -> addEncrypterForKeyFile(updated, it));

        return updated;
    }

    static void addEncrypterForKeyFile(List<BytesEncrypterBase> encrypters, File keyFile) {
        List<JFrogEnvelop> lines = SecurityFolderHelper.getFileAsEncodedTypes(keyFile);

        if (lines.size() == 0) {
            log.warn("skip empty file {}", keyFile);
            return;
        }

        JFrogEnvelop firstLineKey = lines.get(0);
        if (EncodingType.SYMMETRIC_KEY.equals(firstLineKey.encodingType)){
            encrypters.add(getBytesEncrypterForSymKey(firstLineKey));
        } else {
            KeyPair keyPair = SecurityFolderHelper.getKeyPairFromFile(keyFile);
            encrypters.add(getDesedeBytesEncrypterForKeyPair(keyPair));
        }
    }

    public static BytesEncrypterBase getDesedeBytesEncrypterForKeyPair(KeyPair keyPair) {
        return getDesedeEncrypterCreateSecret(keyPair);
    }

    public static BytesEncrypterBase getBytesEncrypterForSymKey(JFrogEnvelop key) {
        if (!EncodingType.SYMMETRIC_KEY.equals(key.encodingType)){
            throw new RuntimeException(String.format("Use that method with %s", key.encodingType));
        }

        return new AesBytesEncrypter(JFrogCryptoHelper.getAesSecret(key.extractBytes()));
    }

    public static BytesEncrypterBase getDesedeEncrypterCreateSecret(KeyPair keyPair) {
        SecretKey secret = createDesedeSecret(keyPair);
        return new DESedeBytesEncrypter(secret);
    }

    public static BytesEncrypterBase getAESEncrypterCreateSecret(KeyPair keyPair) {
        SecretKey secret = createAesSecret(keyPair);
        return new AesBytesEncrypter(secret);
    }

    private static SecretKey createDesedeSecret(@Nonnull KeyPair keyPair) {
        return JFrogCryptoHelper.generatePbeKeyFromKeyPair(keyPair);
    }

    private static SecretKey createAesSecret(@Nonnull KeyPair keyPair) {
        return JFrogCryptoHelper.generateAesKeyFromKeyPair(keyPair);
    }

    /**
     * Get the fingerprint of the key as a sha-256 hex string
     *
     * @param encodedKey the der encoded key
     * @return the hex encoded sha-256 digest of the key
     * @throws CryptoException if the digest cannot be computed
     */
    public static String getFingerprint(@Nonnull byte[] encodedKey)
            throws CryptoException {
        try {
            MessageDigest digest = MessageDigest.getInstance("sha-256");
            digest.update(encodedKey);

            byte[] resultByte = digest.digest();
            return new String(Hex.encodeHex(resultByte));
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Get keyId from a full fingerprint, and does not need key bytes.
     *
     * @param fingerprint fingerprint string
     * @return key Id
     */
    public static String keyIdFromFingerPrint(String fingerprint) {
        return JFrogBase58.encode(fingerprint.getBytes()).substring(0, 5);
    }

    /**
     * Get keyId from key base 58 encoded.
     *
     * @param encodedKey public der bytes
     * @return the first 5 characters of the base 58 encoded fingerprint
     */
    public static String keyIdFromKey(@Nonnull byte[] encodedKey) throws CryptoException {
        return keyIdFromFingerPrint(getFingerprint(encodedKey));
    }

}
