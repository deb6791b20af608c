package org.jalrenor.security.crypto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.util.encoders.Hex;
import org.jalrenor.security.crypto.exception.CryptoRuntimeException;
import org.jalrenor.security.crypto.signing.gpg.PGPKeyPairGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class that provides methods for encryption and decryption.
 *
 *
 */
public abstract class JFrogCryptoHelper {

    private static final Logger log = LoggerFactory.getLogger(JFrogCryptoHelper.class);

    static final String ASYM_ALGORITHM = "RSA";
    public static final String COLON = ":";
    public static final String AES_ALGORITHM = "AES";
    static final String AES_CYPHER_INSTANCE = AES_ALGORITHM + "/CBC/PKCS5Padding";
    static final String AES_SYM_ALGORITHM = "PBKDF2WithHmacSHA1";
    static final int AES_ITERATION_COUNT = 65536;
    static final int AES_KEY_SIZE = 128;
    private static final byte[] AES_SALT = new byte[]{
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };
    static final String OLD_SYM_ALGORITHM = "PBEWithSHA1AndDESede";
    private static final byte[] PBE_SALT = new byte[]{
            0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00
    };
    private static final int PBE_ITERATION_COUNT = 20;
    private static final int DEFAULT_KEY_SIZE = 2048;

    private JFrogCryptoHelper() {
    }

    /**
     * provide a token that is guaranteed to be unique
     *
     * @return encoded API key token
     * @throws GeneralSecurityException if encoding fails
     */
    public static String generateUniqueApiKeyToken() throws GeneralSecurityException {
        String data = System.currentTimeMillis() + COLON + UUID.randomUUID().toString();
        return EncodingType.ARTIFACTORY_API_KEY.encode(EncodingType.stringToBytes(data));
    }

    /**
     * generate key pair
     *
     * @return KeyPair
     */
    public static KeyPair generateKeyPair() {
        return generateKeyPair(DEFAULT_KEY_SIZE);
    }

    /**
     * generate key pair with given size
     *
     * @param keySize key size
     * @return KeyPair
     */
    public static KeyPair generateKeyPair(int keySize) {
        try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(ASYM_ALGORITHM);
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
            keyPairGenerator.initialize(keySize, secureRandom);
            return keyPairGenerator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoRuntimeException(e);
        }
    }

    /**
     * generate a PGP key pair with the generator's defaults
     *
     * @return PGPKeyPair
     */
    public static PGPKeyPair generatePgpKeyPair() {
        try {
            return new PGPKeyPairGenerator().generate();
        } catch (PGPException e) {
            throw new CryptoRuntimeException(e);
        }
    }

    /**
     * creates KeyPair object from encoded keys
     *
     * @param priKey encoded private key
     * @param pubKey encoded public key
     * @return KeyPair object
     */
    static KeyPair convertToKeyPair(byte[] priKey, byte[] pubKey) {
        try {
            KeyFactory kf = KeyFactory.getInstance(ASYM_ALGORITHM);
            EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(priKey);
            PrivateKey privateKey = kf.generatePrivate(privateKeySpec);

            EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(pubKey);
            PublicKey publicKey = kf.generatePublic(publicKeySpec);
            return new KeyPair(publicKey, privateKey);
        } catch (Exception e) {
            throw new CryptoRuntimeException("Failed to create KeyPair from provided encoded keys", e);
        }
    }

    /**
     * creates PublicKey object from encoded keys
     *
     * @param pubKey encoded public key
     * @return PublicKey object
     */
    static PublicKey convertToPublicKey(byte[] pubKey) {
        try {
            KeyFactory kf = KeyFactory.getInstance(ASYM_ALGORITHM);
            EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(pubKey);
            return kf.generatePublic(publicKeySpec);
        } catch (Exception e) {
            throw new CryptoRuntimeException("Failed to create PublicKey from provided encoded key", e);
        }
    }

    /**
     * Used for Artifactory Password to generate encryption key from key pair.
     * <p>
     * The method internally calls {@link #generatePbeKey(String)} with the Base64 encoded private key.
     * </p>
     *
     * @param keyPair Key pair to use for encryption.
     * @return An encryption key derived from the given key pair.
     */
    public static SecretKey generatePbeKeyFromKeyPair(KeyPair keyPair) {
        return generatePbeKey(EncodingType.bytesToString(Base64.encodeBase64(keyPair.getPrivate().getEncoded())));
    }

    /**
     * Used to generate a key to be used in Artifactory Password encoding.
     *
     * @param password A string to be used as key for encryption.
     * @return An encryption key derived from the given string.
     */
    static SecretKey generatePbeKey(String password) {
        try {
            PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray());
            SecretKeyFactory keyFac = SecretKeyFactory.getInstance(OLD_SYM_ALGORITHM);
            return keyFac.generateSecret(keySpec);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new CryptoRuntimeException(e);
        }
    }

    /**
     * creates a AES key using key pair as seed
     *
     * @param keyPair input key pair
     * @return AES key
     */
    public static SecretKey generateAesKeyFromKeyPair(KeyPair keyPair) {
        byte[] bytes = keyPair.getPrivate().getEncoded();
        byte[] aesKeySalt = new byte[AES_SALT.length];
        System.arraycopy(bytes, 0, aesKeySalt, 0, aesKeySalt.length);
        byte[] bytesForSha256 = new byte[2 * AES_SALT.length + bytes.length];
        System.arraycopy(AES_SALT, 0, bytesForSha256, 0, AES_SALT.length);
        System.arraycopy(bytes, 0, bytesForSha256, AES_SALT.length, bytes.length);
        System.arraycopy(AES_SALT, 0, bytesForSha256, AES_SALT.length + bytes.length, AES_SALT.length);
        String password = JFrogBase58.encode(
                JFrogBase58.getSha256MessageDigest().digest(bytesForSha256));
        return generateAesKeyUsingPbe(password, aesKeySalt);
    }

    /**
     * Used to generate a key to be used in AES encoding.
     *
     * @param password A string to be used as key for encryption.
     * @return An encryption key derived from the given string.
     */
    static SecretKey generateAesKeyUsingPbe(String password, byte[] salt) {
        try {
            if (salt == null) {
                salt = AES_SALT;
            }
            PBEKeySpec keySpec =
                    new PBEKeySpec(password.toCharArray(), salt,
                            AES_ITERATION_COUNT,
                            AES_KEY_SIZE);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(AES_SYM_ALGORITHM);
            SecretKey tmpSecret = keyFactory.generateSecret(keySpec);
            return new SecretKeySpec(tmpSecret.getEncoded(), AES_ALGORITHM);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new CryptoRuntimeException(e);
        }
    }

    /**
     * Generate 128-bit AES Key
     *
     * @return AES key
     */
    static SecretKey generateAesKey() {
        // A 128-bit key
        try {
            KeyGenerator keygen = KeyGenerator.getInstance(AES_ALGORITHM);
            keygen.init(AES_KEY_SIZE);
            return keygen.generateKey();
        } catch (NoSuchAlgorithmException e) {
            log.error("Could not generate key. {}", e.getMessage());
            log.trace("Could not generate key.");
            throw new RuntimeException("Could not generate key. " + e.getMessage());
        }
    }

    /**
     * Load a 128 or 256-bit AES Key from file
     *
     * @param keyFile File from which the key is loaded
     * @return AES key
     */
    static SecretKey loadAesKeyFromFile(File keyFile) {
        if (keyFile == null) {
            throw new IllegalArgumentException("Key file must be supplied");
        } else if (!keyFile.exists()) {
            throw new RuntimeException("Could not find key file: " + keyFile.getAbsolutePath());
        }
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(keyFile))) {
            String aesKeyFileAsString = bufferedReader.readLine();
            byte[] aesKeyFileBytes = null;
            if (StringUtils.isNotBlank(aesKeyFileAsString)) {
                aesKeyFileBytes = sanitizedKey(aesKeyFileAsString).getBytes();
            }
            validateAesKey(aesKeyFileBytes);
            byte[] aesKeyBytes = Hex.decode(aesKeyFileBytes);
            return new SecretKeySpec(aesKeyBytes, AES_ALGORITHM);
        } catch (IOException e) {
            log.error("Could not load key. {}", e);
            log.trace("Could not load key.");
            throw new CryptoRuntimeException("Could not load key. " + e.getMessage());
        }
    }

    /**
     * Load a 128 or 256-bit AES Key from a hexadecimal encoded string
     *
     * @param key hex encoded key
     * @return AES key
     */
    static SecretKey aesFromString(String key) {
        key = sanitizedKey(key);
        validateAesKey(key);
        byte[] decodedKey = Hex.decode(key);
        return new SecretKeySpec(decodedKey, AES_ALGORITHM);
    }

    private static String sanitizedKey(String key) {
        if (StringUtils.isNotBlank(key)) {
            key = StringUtils.substringBefore(key, System.lineSeparator()).trim();
        } else {
            key = "";
        }
        return key;
    }

    /**
     * @param keyBytes raw AES key bytes, as kept in a symmetric key file
     * @return AES key
     */
    public static SecretKey getAesSecret(byte[] keyBytes) {
        return new SecretKeySpec(keyBytes, AES_ALGORITHM);
    }

    /**
     * Encrypts using AES128 and the secret key passed
     *
     * @param bytes  Bytes to encrypt, cannot be null
     * @param aesKey Key to encrypt with, cannot be null
     * @return The {@link AesEncryptData} containing initialization vector and encrypted bytes
     */
    public static AesEncryptData encryptAes(byte[] bytes, SecretKey aesKey) {
        if (!AES_ALGORITHM.equals(aesKey.getAlgorithm())) {
            throw new IllegalArgumentException(
                    "This method encrypts using AES keys only not " + aesKey.getAlgorithm());
        }
        try {
            Cipher encryptCipher = Cipher.getInstance(AES_CYPHER_INSTANCE);
            // initialize the cipher for encrypt mode
            encryptCipher.init(Cipher.ENCRYPT_MODE, aesKey);
            // Retrieve the initialization vector, later to be used in the decryption process.
            IvParameterSpec initParams = encryptCipher.getParameters().getParameterSpec(IvParameterSpec.class);
            // encrypt the message.
            byte[] encrypted = encryptCipher.doFinal(bytes);
            return new AesEncryptData(initParams, encrypted);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException |
                IllegalBlockSizeException | InvalidKeyException | InvalidParameterSpecException e) {
            throw new CryptoRuntimeException(e);
        }
    }

    /**
     * Decrypts using AES128 and the secret key and init vector passed
     *
     * @param data   {@link AesEncryptData} containing initialization vector and encrypted data
     * @param aesKey Key to use for the data decryption
     * @return decrypted byte array
     */
    public static byte[] decryptAes(AesEncryptData data, SecretKey aesKey) {
        if (!AES_ALGORITHM.equals(aesKey.getAlgorithm())) {
            throw new IllegalArgumentException(
                    "This method encrypts using AES keys only not " + aesKey.getAlgorithm());
        }
        try {
            Cipher decryptCipher = Cipher.getInstance(AES_CYPHER_INSTANCE);
            decryptCipher.init(Cipher.DECRYPT_MODE, aesKey, data.getInitVector());
            return decryptCipher.doFinal(data.getEncryptedData());
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException |
                IllegalBlockSizeException | InvalidKeyException | InvalidAlgorithmParameterException e) {
            throw new CryptoRuntimeException(e);
        }
    }

    /**
     * encrypt given data using secret key
     *
     * @param bytes            input data to encrypt
     * @param encryptionSecret encryption key
     * @return encrypted data
     */
    public static byte[] encryptSymmetric(byte[] bytes, SecretKey encryptionSecret) {
        if (AES_ALGORITHM.equals(encryptionSecret.getAlgorithm())) {
            throw new IllegalArgumentException("This method cannot encrypt using AES keys!");
        }
        try {
            Cipher cipher = Cipher.getInstance(OLD_SYM_ALGORITHM);
            PBEParameterSpec paramSpec =
                    new PBEParameterSpec(PBE_SALT, PBE_ITERATION_COUNT);
            cipher.init(Cipher.ENCRYPT_MODE, encryptionSecret, paramSpec);
            return cipher.doFinal(bytes);
        } catch (Exception e) {
            throw new CryptoRuntimeException(e);
        }
    }

    /**
     * decrypt given data using secret key
     *
     * @param encryptedBytes   encypted data
     * @param encryptionSecret decryption key
     * @return decrypted data
     */
    public static byte[] decryptSymmetric(byte[] encryptedBytes, SecretKey encryptionSecret) {
        if (AES_ALGORITHM.equals(encryptionSecret.getAlgorithm())) {
            throw new IllegalArgumentException("This method cannot decrypt using AES keys!");
        }
        try {
            Cipher cipher = Cipher.getInstance(OLD_SYM_ALGORITHM);
            PBEParameterSpec paramSpec =
                    new PBEParameterSpec(PBE_SALT, PBE_ITERATION_COUNT);
            cipher.init(Cipher.DECRYPT_MODE, encryptionSecret, paramSpec);
            return cipher.doFinal(encryptedBytes);
        } catch (Exception e) {
            throw new CryptoRuntimeException(e);
        }
    }

    /**
     * encrypt with public key
     *
     * @param bytes     data to encrypt
     * @param publicKey encryption key
     * @return encrypted data
     */
    static byte[] encryptAsymmetric(byte[] bytes, PublicKey publicKey) {
        try {
            Cipher cipher = Cipher.getInstance(ASYM_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return cipher.doFinal(bytes);
        } catch (Exception e) {
            throw new CryptoRuntimeException(e);
        }
    }

    /**
     * decrypt with private key
     *
     * @param bytes      data to decrypt
     * @param privateKey decryption key
     * @return decrypted data
     */
    static byte[] decryptAsymmetric(byte[] bytes, PrivateKey privateKey) {
        try {
            Cipher cipher = Cipher.getInstance(ASYM_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return cipher.doFinal(bytes);
        } catch (Exception e) {
            throw new CryptoRuntimeException(e);
        }
    }


    /**
     * encode given key pair, assume that keypair is not encrypted and uses SAVED_PRIVATE_KEY and SAVED_PUBLIC_KEY
     * as on no encoding scheme
     *
     * @param keyPair unencrypted KeyPair
     * @return EncodedKeyPair
     */
    public static EncodedKeyPair encodeKeyPair(KeyPair keyPair) {
        return new EncodedKeyPair(
                EncodingType.SAVED_PRIVATE_KEY.encode(keyPair.getPrivate().getEncoded()),
                EncodingType.SAVED_PUBLIC_KEY.encode(keyPair.getPublic().getEncoded())
        );
    }

    /**
     * returns a string containing the first 4 characters of each given string, masking the rest, and the length
     * of strings that are longer than 10 characters
     *
     * @param fields the array of strings
     * @return string suitable for debug logs.
     */
    public static String debugMessageForSensitiveStrings(String... fields) {
        StringBuilder sb = new StringBuilder("[");
        for (String v : fields) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            if (v != null) {
                sb.append('\'');
                for (int i = 0; i < v.length(); ++i) {
                    char c = v.charAt(i);
                    if (i < 4) {
                        sb.append(c);
                    } else {
                        sb.append('X');
                    }
                    if (i >= 10) {
                        sb.append('_').append(v.length());
                        break;
                    }
                }
                sb.append('\'');
            } else {
                sb.append("null");
            }
        }
        sb.append(']');
        return sb.toString();
    }


    /**
     * Validate the AES key, throws if the key is not valid.
     *
     * @param key The key in Hex format to validate.
     */
    private static void validateAesKey(String key) {
        if (StringUtils.isBlank(key)) {
            throw new CryptoRuntimeException("Key cannot be empty.");
        }

        byte[] keyBytes = key.getBytes();
        validateAesKey(keyBytes);
    }

    /**
     * Validate the AES key, throws if the key is not valid.
     *
     * @param keyBytes The byte array representation of the key in Hex format to validate.
     */
    private static void validateAesKey(byte[] keyBytes) {
        if (keyBytes == null || keyBytes.length == 0) {
            throw new CryptoRuntimeException("Invalid empty key. Key must be 128 or 256 bits hexadecimal encoded.");
        }

        byte[] decodedKeyBytes;
        try {
            decodedKeyBytes = Hex.decode(keyBytes);
        } catch (Exception e) {
            throw new CryptoRuntimeException("Could not decode key. Key must be 128 or 256 bits hexadecimal encoded.", e);
        }
        if (decodedKeyBytes.length < AES_KEY_SIZE / 8 || decodedKeyBytes.length > 256 / 8) {
                throw new CryptoRuntimeException("Invalid key size of " + decodedKeyBytes.length * 8 + " bits. Expected key size is 128 or 256 bits.");
        }
    }
}
