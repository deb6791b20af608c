/*
 * Encrypts and decrypts UTF-8 strings with AES-GCM under one fixed key, packaging results as
 * EncryptedString values whose encoded form is keyId.alg.cipherText. The constructor derives the
 * key, its six-character id and its algorithm label once, and every later call compares input
 * against them. Encryption draws a fresh 12-byte IV per call and prepends it to the GCM output.
 * Decryption first checks the input with isEncryptedByMe, then splits the IV back off before
 * decrypting.
 */
package org.jalrenor.security.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.jalrenor.security.crypto.encoder.EncryptedString;
import org.jalrenor.security.crypto.exception.CryptoRuntimeException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to encrypt/decrypt data using the JFrog format for AES GCM (12 bytes IV prepended to the cipher text)
 */
public class JFrogMasterKeyEncrypter {
    private static final Logger log = LoggerFactory.getLogger(JFrogMasterKeyEncrypter.class);

    public static final String AES_CYPHER_TRANSFORM = "AES/GCM/NoPadding";
    public static final String ALG_AES_GCM_128 = "aesgcm128";
    public static final String ALG_AES_GCM_256 = "aesgcm256";
    /**
     * Tag length in bytes; it is multiplied by 8 wherever GCMParameterSpec is built, because that
     * class takes bits (128 here).
     */
    private static final int GCM_TAG_LENGTH = 16;
    private static final int GCM_IV_LENGTH = 12;
    private final SecretKey secretKey;
    final String keyId;
    final String alg;

    /**
     * Encrypter with master key
     * @param key - string representation of the key
     */
    public JFrogMasterKeyEncrypter(String key){
        this.secretKey = JFrogCryptoHelper.aesFromString(key);
        // The key id is computed once, so every encrypt call stamps the same id and
        // isEncryptedByMe can reject data that carries a different one.
        this.keyId = calculateKeyId(secretKey);
        // Only a 16-byte key is labelled aesgcm128; any other length, such as a 32-byte key, gets
        // aesgcm256.
        this.alg = secretKey.getEncoded().length==16 ? ALG_AES_GCM_128 : ALG_AES_GCM_256;
    }

    /**
     * Encrypt data according to AES GCM rules
     * @param plainText text to encrypt
     * @return cipher text
     */
    @Nonnull
    public EncryptedString encrypt(@Nonnull String plainText){
        Objects.requireNonNull(plainText, "Cannot encrypt null value");
        byte [] cipherText = encryptInternal(plainText);
        return new EncryptedString(keyId, alg, cipherText);
    }

    /**
     * GCM verifies the authentication tag inside doFinal, so altered cipher text, or text made
     * under another key with the same id, fails with a GeneralSecurityException that is rethrown
     * unchecked.
     */
    private byte[] decryptInternal(byte[] cipherText) {
        try {
            Cipher cipher = Cipher.getInstance(AES_CYPHER_TRANSFORM);
            // Splitting assumes at least 12 bytes; on the decrypt path isEncryptedByMe has already
            // required 28.
            AesCipherText aesCipherText = AesCipherText.fromCipherTextWithIv(cipherText);
            GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(8 * GCM_TAG_LENGTH, aesCipherText.iv);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmParameterSpec);
            return cipher.doFinal(aesCipherText.cipherNoIv);
        } catch (GeneralSecurityException e) {
            throw new CryptoRuntimeException(e);
        }
    }

    /**
     * Will throw runtime exception if input is not correct or was not encrypted by current key.
     * For an option to bulk process data see {@link JFrogMasterKeyEncrypter#isEncryptedByMe(String) }
     * @param encrypted string to be decrypted
     * @return decrypted value
     */
    public String decrypt(String encrypted) {
        return decrypt(EncryptedString.parse(encrypted));
    }

    public String decrypt(EncryptedString encrypted) {
        // Re-encoding the object runs it through the same string checks as string input, and a
        // mismatch throws instead of returning false.
        if(!isEncryptedByMe(encrypted.encode())){
            throw new CryptoRuntimeException("Input is not encrypted by current encrypter");
        }
        return new String(decryptInternal(encrypted.getCipherText()), StandardCharsets.UTF_8);
    }

    /**
     * This will validate that encrypted value can be decrypted by current encrypter
     * @param encryptedString string to check its encoded
     * @return true if the string can be decrypted by current key
     */
    public boolean isEncryptedByMe(String encryptedString) {
        if(!EncryptedString.isEncodedByMe(encryptedString)){
            return false;
        }
        EncryptedString encrypted = EncryptedString.parse(encryptedString);
        if(!keyId.equalsIgnoreCase(encrypted.getKeyId())){
            log.warn("Encrypted data with key id {} is not encrypted with current key id of {}",
                    encrypted.getKeyId(),
                    keyId);
            logStackTraceIfNeeded();
            return false;
        }
        if(!alg.equalsIgnoreCase(encrypted.getAlg())){
            log.warn("Encrypted data with algorithm {} is not encrypted with current algorithm of {}",
                    encrypted.getAlg(),
                    alg);
            logStackTraceIfNeeded();
            return false;
        }
        // 28 bytes is the smallest possible output: an empty plaintext encrypts to a 12-byte IV
        // plus a 16-byte tag.
        if(encrypted.getCipherText().length < GCM_TAG_LENGTH + GCM_IV_LENGTH){
            log.warn("Encrypted data size of {} is smaller than the minimum required of {}",
                    encrypted.getCipherText().length,
                    GCM_TAG_LENGTH + GCM_IV_LENGTH);
            logStackTraceIfNeeded();
            return false;
        }
        return true;
    }

    /**
     * Logs the current stack trace at trace level to help locate the caller of a mismatching decryption
     */
    private void logStackTraceIfNeeded() {
        // The trace is only built when trace logging is on, so rejected input costs no stack walk
        // otherwise.
        if(log.isTraceEnabled()){
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Decryption mismatch stacktrace:");
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            for (StackTraceElement element : stackTrace) {
                stringBuilder.append(System.lineSeparator());
                stringBuilder.append("\tat ").append(element);
            }
            log.trace(stringBuilder.toString());
        }
    }

    private byte [] encryptInternal(String plainText) {
        try {
            Cipher cipher = Cipher.getInstance(AES_CYPHER_TRANSFORM);
            // GCM needs a distinct IV for every encryption under the same key, so a new random one
            // is drawn on each call instead of being kept as a field.
            byte[] iv = generateRandomInitializationVector();
            GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(8 * GCM_TAG_LENGTH, iv);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmParameterSpec);
            // doFinal returns the plaintext-length cipher bytes with the 16-byte tag appended.
            byte [] cipherNoIv = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            // The stored layout is the IV followed by cipher and tag. For example, a 5-byte
            // plaintext gives 12 + 5 + 16 = 33 bytes.
            return AesCipherText.fromIvAndCipher(iv,cipherNoIv).getCipherText();
        } catch (GeneralSecurityException e) {
            throw new CryptoRuntimeException(e);
        }
    }

    private byte[] generateRandomInitializationVector() {
        SecureRandom random = new SecureRandom();
        byte[] iv = new byte[GCM_IV_LENGTH];
        random.nextBytes(iv);
        return iv;
    }

    private String calculateKeyId(SecretKey secretKey){
        // The first six hex characters of the key's SHA-256 digest match the six-character length
        // that EncryptedString.verifyKeyId accepts. They are lowercased to agree with
        // EncryptedString, which lowercases ids.
        return DigestUtils.sha256Hex(secretKey.getEncoded()).substring(0,6).toLowerCase();
    }

    /**
     * Holds the IV and the GCM output (cipher bytes plus tag) separately, and converts between
     * that pair and the single IV-prefixed array that is stored.
     */
    private static class AesCipherText {
        private final byte [] iv;
        private final byte [] cipherNoIv;

        private static AesCipherText fromIvAndCipher(byte [] iv, byte [] cipherNoIv) {
            return new AesCipherText(iv, cipherNoIv);
        }

        private static AesCipherText fromCipherTextWithIv(byte[] cipherText) {
            byte [] iv = extractInitializationVector(cipherText);
            byte [] cipherNoIv = removeInitializationVector(cipherText);
            return new AesCipherText(iv, cipherNoIv);
        }

        private AesCipherText(byte [] iv, byte [] cipherNoIv) {
            this.iv = iv;
            this.cipherNoIv = cipherNoIv;
        }

        private byte[] getCipherText() {
            // Sizing by GCM_IV_LENGTH relies on the IV having exactly that length, which both
            // factories guarantee.
            byte [] cipherText = new byte[cipherNoIv.length + GCM_IV_LENGTH];
            System.arraycopy(iv, 0, cipherText, 0,iv.length);
            System.arraycopy(cipherNoIv, 0, cipherText, iv.length,cipherNoIv.length);
            return cipherText;
        }

        private static byte[] extractInitializationVector(byte[] cipherText) {
            return Arrays.copyOfRange(cipherText, 0, GCM_IV_LENGTH);
        }

        private static byte[] removeInitializationVector(byte[] cipherText){
            // The remainder keeps the trailing tag, which decryption's doFinal expects at the end
            // of its input.
            return Arrays.copyOfRange(cipherText, GCM_IV_LENGTH, cipherText.length);
        }
    }
}
