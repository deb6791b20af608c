/*
 * Unit tests for the crypto helper, the encryption wrappers and the envelope format. They cover
 * key generation and restoration, AES key parsing from strings and files, and encrypt/decrypt
 * round trips per encoding type. They also layer a master wrapper over other encodings and check
 * fallback to older key files in a folder. Most tests build a wrapper through
 * EncryptionWrapperFactory, encrypt a value, then check the encoding that
 * EncodingType.findEncodedBy reports, the decrypted text and the DecryptionStatus. Key-folder
 * tests copy classpath resources into a temporary folder and set increasing modification times, so
 * the files have a known age order before any wrapper is built.
 */
package org.jalrenor.security.crypto;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.SecretKey;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.util.encoders.Hex;
import org.jalrenor.common.test.FileTestUtils;
import org.jalrenor.security.common.NoopKeyFileFilter;
import org.jalrenor.security.crypto.encrypter.DESedeBytesEncrypter;
import org.jalrenor.security.crypto.exception.CryptoRuntimeException;
import org.jalrenor.security.crypto.result.DecryptionStatus;
import org.jalrenor.security.crypto.result.DecryptionStatusHolder;
import org.jalrenor.security.crypto.result.DecryptionStringResult;
import org.jalrenor.security.file.SecurityFolderHelper;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The tests share no fields apart from the salt. Three of them use one fixed folder under
 * java.io.tmpdir for key files and delete it when they finish.
 */
class JFrogCryptoHelperTest {
    /**
     * A fixed 8-byte salt makes password-based key derivation give the same AES key for the same
     * password on every run.
     */
    private static final byte[] SALT_TEST = new byte[]{1, 2, 3, 4, 5, 6, 7, 8};

    /**
     * Checks that a generated key pair has both halves, that both report an algorithm, and that
     * the public half is RSA.
     */
    @Test
    void generateKeyPair() {
        // init
        System.nanoTime();
        KeyPair keyPair = JFrogCryptoHelper.generateKeyPair();

        // check validity
        assertNotNull(keyPair);
        assertNotNull(keyPair.getPrivate());
        assertNotNull(keyPair.getPublic());
        assertNotNull(keyPair.getPrivate().getAlgorithm());
        assertNotNull(keyPair.getPublic().getAlgorithm());
        assertEquals(keyPair.getPublic().getAlgorithm(), "RSA");
        // Comparing the private algorithm with the public one pins the private half to RSA as
        // well.
        assertEquals(keyPair.getPublic().getAlgorithm(), keyPair.getPrivate().getAlgorithm());
    }

    /**
     * Builds a key wrapper from a fresh key pair passed through DecodedKeyPair and then
     * EncodedKeyPair. When the encoding type given is null, the assertion expects the wrapper to
     * report the password encoding type.
     */
    @Test
    void generateSecretKey() {
        // init
        System.nanoTime();
        KeyPair keyPair = JFrogCryptoHelper.generateKeyPair();


        DecodedKeyPair decodedKeyPair = new DecodedKeyPair(keyPair);
        EncryptionWrapper keyWrapper = EncryptionWrapperFactory.createKeyWrapper(null, new EncodedKeyPair(decodedKeyPair, null));

        // check validity
        assertNotNull(keyWrapper);
        assertEquals(keyWrapper.getEncodingType(), EncodingType.ARTIFACTORY_PASSWORD);
    }


    /**
     * Derives an AES key from a password and the fixed salt, then encrypts 20 ASCII digits.
     * AesEncryptData carries both the ciphertext and the IV, and decryptAes needs both to return
     * the exact text.
     */
    @Test
    void encryptAesSymmetric() throws UnsupportedEncodingException {
        // init
        String password = "edxtcvjhb6657needs to be longer";
        SecretKey aesKey = JFrogCryptoHelper.generateAesKeyUsingPbe(password, SALT_TEST);

        // check validity
        assertNotNull(aesKey);

        // init
        String toEncrypt = "12345678901234567890";

        // test
        AesEncryptData aesEncryptData = JFrogCryptoHelper.encryptAes(toEncrypt.getBytes(StandardCharsets.UTF_8), aesKey);

        // check validity
        assertNotNull(aesEncryptData);
        assertNotNull(aesEncryptData.getEncryptedData());
        assertNotNull(aesEncryptData.getInitVector());

        // test
        byte[] decryptAes = JFrogCryptoHelper.decryptAes(aesEncryptData, aesKey);

        // check validity
        assertNotNull(decryptAes);
        assertEquals(new String(decryptAes, StandardCharsets.UTF_8), toEncrypt);
    }


    /**
     * Same round trip as above, but with a randomly generated AES key instead of a
     * password-derived one and an 11-character input.
     */
    @Test
    void encryptAesSymmetric2() {
        // init
        String toEncrypt = "Encrypt me.";
        SecretKey aesKey = JFrogCryptoHelper.generateAesKey();

        // check validity
        assertNotNull(aesKey);

        // test
        AesEncryptData aesEncryptData = JFrogCryptoHelper.encryptAes(toEncrypt.getBytes(StandardCharsets.UTF_8), aesKey);

        // check validity
        assertNotNull(aesEncryptData);
        assertNotNull(aesEncryptData.getEncryptedData());
        assertNotNull(aesEncryptData.getInitVector());

        // test
        byte[] decryptAes = JFrogCryptoHelper.decryptAes(aesEncryptData, aesKey);

        // check validity
        assertNotNull(decryptAes);
        assertEquals(new String(decryptAes, StandardCharsets.UTF_8), toEncrypt);
    }

    /**
     * Text that is not hexadecimal is rejected with a message naming the two accepted sizes, 128
     * and 256 bits.
     */
    @Test
    void aesFromStringInvalidNonHexKeyTest() {
        // test
        CryptoRuntimeException e = assertThrows(CryptoRuntimeException.class, () -> JFrogCryptoHelper.aesFromString("invalid"));

        // check validity
        assertEquals("Could not decode key. Key must be 128 or 256 bits hexadecimal encoded.", e.getMessage());
    }

    /**
     * The input is the ten hex characters 511d28369c repeated nine times. 90 hex digits decode to
     * 45 bytes, and 45 × 8 gives the 360 bits the message reports.
     */
    @Test
    void aesFromStringInvalidBigKeyTest() {
        // test
        CryptoRuntimeException e = assertThrows(CryptoRuntimeException.class, () -> JFrogCryptoHelper.aesFromString("511d28369c511d28369c511d28369c511d28369c511d28369c511d28369c511d28369c511d28369c511d28369c"));

        // check validity
        assertEquals("Invalid key size of 360 bits. Expected key size is 128 or 256 bits.", e.getMessage());

    }

    /**
     * Eight hex digits decode to 4 bytes, so the reported size is 4 × 8 = 32 bits, below the
     * 128-bit minimum.
     */
    @Test
    void aesFromStringInvalidSmallKeyTest() {
        // test
        CryptoRuntimeException e = assertThrows(CryptoRuntimeException.class, () -> JFrogCryptoHelper.aesFromString("af05671c"));

        // check validity
        assertEquals("Invalid key size of 32 bits. Expected key size is 128 or 256 bits.", e.getMessage());

    }

    /**
     * A null key string gets its own message, distinct from the non-hex and wrong-size messages.
     */
    @Test
    void aesFromStringInvalidNullKeyTest() {
        // test
        CryptoRuntimeException e = assertThrows(CryptoRuntimeException.class, () -> JFrogCryptoHelper.aesFromString(null));

        // check validity
        assertEquals("Key cannot be empty.", e.getMessage());

    }

    /**
     * 32 hex digits decode to 16 bytes, a 128-bit key. The key bytes must equal the plain hex
     * decoding, with no derivation step in between.
     */
    @Test
    void aesFromStringValidKeyTest() {
        // init
        String keyData = "511d28369c9e2e2f39a91eeb521efc0b";

        // test
        SecretKey key = JFrogCryptoHelper.aesFromString(keyData);

        // check validity
        assertEquals("AES", key.getAlgorithm());
        assertEquals(16, key.getEncoded().length, "Key length expected to be 16 bytes (128 bits)");
        assertArrayEquals(key.getEncoded(), Hex.decode(keyData));
    }

    /**
     * 64 hex digits decode to 32 bytes, the 256-bit case.
     */
    @Test
    void aesFromStringValid256BitKeyTest() {
        // init
        String keyData = "bca2fafd3b39649b24269de29300ce21de87c3c4e44cf6106f6871c336e12ea2";

        // test
        SecretKey key = JFrogCryptoHelper.aesFromString(keyData);

        // check validity
        assertEquals("AES", key.getAlgorithm());
        assertEquals(32, key.getEncoded().length, "Key length expected to be 32 bytes (256 bits)");
        assertArrayEquals(key.getEncoded(), Hex.decode(keyData));
    }

    /**
     * Only the first line of the input is used as key material. A second line of text, or trailing
     * blank lines, leave the key equal to the decoded first line.
     */
    @Test
    void aesFromStringValidKeyWithNewLineTest() {
        // init
        String keyData = "511d28369c9e2e2f39a91eeb521efc0b" + System.lineSeparator() + "ignored";

        // test
        SecretKey key = JFrogCryptoHelper.aesFromString(keyData);

        assertNotNull(key);
        assertArrayEquals(key.getEncoded(), Hex.decode("511d28369c9e2e2f39a91eeb521efc0b"));

        // init
        keyData = "511d28369c9e2e2f39a91eeb521efc0b" + System.lineSeparator() + System.lineSeparator();

        // test
        key = JFrogCryptoHelper.aesFromString(keyData);

        assertNotNull(key);
        assertArrayEquals(key.getEncoded(), Hex.decode("511d28369c9e2e2f39a91eeb521efc0b"));
    }

    /**
     * loadAesKeyFromFile reads hex text from a file and must give the same AES key that decoding
     * that text directly gives.
     */
    @Test
    void aesFromFileValidKeyTest() throws IOException {
        // prepare
        Path keyFile = createTempKeyFile();
        // The file is written without a trailing newline; the newline case is covered by a
        // separate test below.
        Files.write(keyFile, "511d28369c9e2e2f39a91eeb521efc0b".getBytes());

        // test
        SecretKey key = JFrogCryptoHelper.loadAesKeyFromFile(keyFile.toFile());

        // check validity
        assertEquals("AES", key.getAlgorithm());
        assertArrayEquals(key.getEncoded(), Hex.decode("511d28369c9e2e2f39a91eeb521efc0b"));
    }

    /**
     * A file with no content fails with wording different from the null-string case of
     * aesFromString, so loading from a file reports emptiness in its own way.
     */
    @Test
    void aesFromEmptyFile() {
        // prepare
        Path tempKeyFile = createTempKeyFile();

        // test
        CryptoRuntimeException e = assertThrows(CryptoRuntimeException.class, () -> JFrogCryptoHelper.loadAesKeyFromFile(tempKeyFile.toFile()));

        // check validity
        assertEquals("Invalid empty key. Key must be 128 or 256 bits hexadecimal encoded.", e.getMessage());
    }

    /**
     * As with the string form, any text after the first line separator in the file is ignored.
     */
    @Test
    void aesFromFileWithNewLineSeparatorAndValidKeyTest() throws IOException {
        // prepare
        Path keyFile = createTempKeyFile();
        Files.write(keyFile, ("511d28369c9e2e2f39a91eeb521efc0b" + System.lineSeparator() + "ignored").getBytes());

        // test
        SecretKey key = JFrogCryptoHelper.loadAesKeyFromFile(keyFile.toFile());

        assertNotNull(key);
        assertArrayEquals(key.getEncoded(), Hex.decode("511d28369c9e2e2f39a91eeb521efc0b"));
    }

    /**
     * Serialises AesEncryptData to one byte array and rebuilds it with the byte-array constructor
     * before decrypting. The layout written by convertToBytes must therefore be readable by that
     * constructor.
     */
    @Test
    void encryptAesSymmetricThroughBytes() {
        // init
        String password = "Just another password";
        SecretKey aesKey = JFrogCryptoHelper.generateAesKeyUsingPbe(password, SALT_TEST);

        // check validity
        assertNotNull(aesKey);

        // init
        String toEncrypt = "Why only numbers";

        // test
        AesEncryptData aesEncryptData = JFrogCryptoHelper.encryptAes(toEncrypt.getBytes(StandardCharsets.UTF_8), aesKey);

        // check validity
        assertNotNull(aesEncryptData);
        assertNotNull(aesEncryptData.getEncryptedData());
        assertNotNull(aesEncryptData.getInitVector());

        // test
        byte[] bytes = aesEncryptData.convertToBytes();

        // check validity
        assertNotNull(bytes);
        // The serialised form holds the IV and the ciphertext plus exactly one extra byte.
        // Changing the layout breaks this check as well as the rebuild below.
        assertEquals(bytes.length, 1 + aesEncryptData.getInitVector().getIV().length + aesEncryptData.getEncryptedData().length);

        // test
        AesEncryptData aesEncryptDataAfter = new AesEncryptData(bytes);

        // test
        byte[] decryptAes = JFrogCryptoHelper.decryptAes(aesEncryptDataAfter, aesKey);

        // check validity
        assertNotNull(decryptAes);
        assertEquals(new String(decryptAes, StandardCharsets.UTF_8), toEncrypt);
    }

    /**
     * For each of two encrypted encoding types, encryptIfNeeded must produce a string that
     * findEncodedBy maps back to the wrapper's own type. The output therefore carries a marker
     * that identifies its encoding.
     */
    @Test
    void encryptSymmetric() {
       // init
        EncodingType[] encodingTypes = {EncodingType.ARTIFACTORY_PASSWORD, EncodingType.MASTER_LEVEL};

        for (EncodingType encodingType : encodingTypes) {
            EncryptionWrapper encryptionWrapper = EncryptionWrapperFactory.createKeyWrapper(encodingType, "TGHHGCXHJTGHNMIJGFCYT");

            // test
            String encrypted = encryptionWrapper.encryptIfNeeded("toto");

            // check validity
            assertNotNull(encrypted);
            assertEquals(EncodingType.findEncodedBy(encrypted), encodingType);
        }
    }

    /**
     * forceEncrypt and encryptIfNeeded may produce different strings, but decryptIfNeeded must
     * turn both back into the same plaintext. Only the encryptIfNeeded output has its encoding
     * type checked.
     */
    @Test
    void testForceEncrypt() {
        // init
        EncodingType[] encodingTypes = {EncodingType.ARTIFACTORY_PASSWORD, EncodingType.MASTER_LEVEL};

        for (EncodingType encodingType : encodingTypes) {
            EncryptionWrapper encryptionWrapper = EncryptionWrapperFactory.createKeyWrapper(encodingType, "TGHHGCXHJTGHNMIJGFCYT");

            // test
            String encrypted = encryptionWrapper.encryptIfNeeded("toto");
            String encryptedByForce = encryptionWrapper.forceEncrypt("toto");
            String decrypt = encryptionWrapper.decryptIfNeeded(encrypted).getDecryptedData();
            String decryptForceEncrypted = encryptionWrapper.decryptIfNeeded(encryptedByForce).getDecryptedData();

            // check validity
            assertEquals(decrypt, decryptForceEncrypted);
            assertNotNull(encrypted);
            assertNotNull(encryptedByForce);
            assertEquals(EncodingType.findEncodedBy(encrypted), encodingType);
        }
    }

    /**
     * forceEncrypt is expected to return null for a null input rather than throw.
     */
    @Test
    void testForceEncryptNull() {
        // init
        EncryptionWrapper encryptionWrapper = EncryptionWrapperFactory.createKeyWrapper(EncodingType.ARTIFACTORY_PASSWORD, "TGHHGCXHJTGHNMIJGFCYT");

        // test
        String encrypted = encryptionWrapper.forceEncrypt(null);

        // check validity
        assertNull(encrypted);
    }

    /**
     * forceEncrypt on a wrapper built for the saved-private-key type is expected to throw
     * CryptoRuntimeException.
     */
    @Test
    void testForceEncryptWithNoEncryptedFormat() {
        // init
        EncryptionWrapper encryptionWrapper = EncryptionWrapperFactory.createKeyWrapper(EncodingType.SAVED_PRIVATE_KEY, "TGHHGCXHJTGHNMIJGFCYT");

        // The flag stands in for assertThrows: the test passes only if the catch block ran.
        boolean exceptionCaught = false;
        // test
        try {
            encryptionWrapper.forceEncrypt("toto");
        } catch (CryptoRuntimeException e) {
            exceptionCaught = true;
        }
        // check validity
        assertTrue(exceptionCaught);
    }

    /**
     * Round trip for each wrapper: the ciphertext carries the wrapper's encoding, and the
     * decrypted value carries none.
     */
    @Test
    void encryptDecryptSymmetric() {
        // init
        EncryptionWrapper[] wrappers = {
                EncryptionWrapperFactory.createKeyWrapper(EncodingType.ARTIFACTORY_PASSWORD, "TGHHGCXHJTGvsdvsvd"),
                EncryptionWrapperFactory.createKeyWrapper(EncodingType.MASTER_LEVEL, "TGHHGCXHJTGvsdvsvd")
        };

        for (EncryptionWrapper encryptionWrapper : wrappers) {
            String toEncrypt = "12345678901234567890";

            // test
            String encrypted = encryptionWrapper.encryptIfNeeded(toEncrypt);

            // check validity
            assertEquals(EncodingType.findEncodedBy(encrypted), encryptionWrapper.getEncodingType());

            // test
            String decrypted = encryptionWrapper.decryptIfNeeded(encrypted).getDecryptedData();

            // check validity
            assertNotNull(decrypted);
            // Null here means the recovered plaintext is not taken for any encoded form.
            assertNull(EncodingType.findEncodedBy(decrypted));
            assertEquals(decrypted, toEncrypt);
        }
    }

    /**
     * Encodes raw private and public key bytes with the two saved-key encoding types and checks
     * that each string is recognised as its own type. It then rebuilds a KeyPair from the two
     * strings and compares it with the original.
     */
    @Test
    void toBase58String() {
        // init
        KeyPair keyPair = JFrogCryptoHelper.generateKeyPair();

        // test
        String base58EncodedPrivate = EncodingType.SAVED_PRIVATE_KEY.encode(keyPair.getPrivate().getEncoded());

        // check validity
        assertNotNull(base58EncodedPrivate);
        assertEquals(EncodingType.findEncodedBy(base58EncodedPrivate), EncodingType.SAVED_PRIVATE_KEY);

        // test
        String base58EncodedPublic = EncodingType.SAVED_PUBLIC_KEY.encode(keyPair.getPublic().getEncoded());

        // check validity
        assertNotNull(base58EncodedPublic);
        assertEquals(EncodingType.findEncodedBy(base58EncodedPublic), EncodingType.SAVED_PUBLIC_KEY);
        // isEncodedByMeAndValid is true only for the matching type. The no-encoding type answers
        // false both for an encoded string and for null.
        assertTrue(EncodingType.SAVED_PUBLIC_KEY.isEncodedByMeAndValid(base58EncodedPublic));
        assertFalse(EncodingType.NO_ENCODING.isEncodedByMeAndValid(base58EncodedPublic));
        assertFalse(EncodingType.NO_ENCODING.isEncodedByMeAndValid(null));

        // test
        EncodedKeyPair encodedKeyPair = new EncodedKeyPair(base58EncodedPrivate, base58EncodedPublic);

        // test
        KeyPair keyPair1 = encodedKeyPair.decode(null, new DecryptionStatusHolder()).createKeyPair();

        // check validity
        assertEquals(keyPair1.getPrivate(), keyPair.getPrivate());
        assertEquals(keyPair1.getPublic(), keyPair.getPublic());
    }

    /**
     * convertToKeyPair rebuilds keys from their getEncoded() bytes. Equality with the originals
     * shows nothing is lost in that conversion.
     */
    @Test
    void restorePrivateKey() {
        // init
        KeyPair original = JFrogCryptoHelper.generateKeyPair();
        PrivateKey privateKey = original.getPrivate();
        PublicKey publicKey = original.getPublic();

        // test
        KeyPair restored = JFrogCryptoHelper.convertToKeyPair(privateKey.getEncoded(), publicKey.getEncoded());

        // check validity
        assertEquals(restored.getPrivate(), original.getPrivate());
        assertEquals(restored.getPublic(), original.getPublic());
    }

    /**
     * encodeKeyPair followed by decode and createKeyPair must give back keys equal to the
     * originals.
     */
    @Test
    void restoreKeysFromStringBase() {
        // init
        KeyPair original = JFrogCryptoHelper.generateKeyPair();
        EncodedKeyPair encodedKeyPair = JFrogCryptoHelper.encodeKeyPair(original);


        // test
        KeyPair restored = encodedKeyPair.decode(null, new DecryptionStatusHolder()).createKeyPair();

        // check validity
        assertEquals(restored.getPrivate(), original.getPrivate());
        assertEquals(restored.getPublic(), original.getPublic());
    }

    /**
     * Encodes, decodes, re-encodes and decodes again. Both the raw key arrays and the encoded
     * strings must match, so encoding the same key bytes yields the same strings each time.
     */
    @Test
    void restoreKeysFromStringBase2() {
        // init
        KeyPair original = JFrogCryptoHelper.generateKeyPair();
        EncodedKeyPair encodedKeyPair = JFrogCryptoHelper.encodeKeyPair(original);

        // test
        DecodedKeyPair decoded = encodedKeyPair.decode(null, new DecryptionStatusHolder());

        // test
        EncodedKeyPair encodedKeyPair2 = new EncodedKeyPair(decoded, null);

        // test
        DecodedKeyPair decoded2 = encodedKeyPair2.decode(null, new DecryptionStatusHolder());

        // check validity
        assertArrayEquals(decoded.publicKey, decoded2.publicKey);
        assertArrayEquals(decoded.privateKey, decoded2.privateKey);

        assertEquals(encodedKeyPair.getEncodedPublicKey(), encodedKeyPair2.getEncodedPublicKey());
        assertEquals(encodedKeyPair.getEncodedPrivateKey(), encodedKeyPair2.getEncodedPrivateKey());
    }

    /**
     * Layers two encryptions. For each encrypted-format type, that type's wrapper encrypts the
     * password, then a master wrapper built from a key file in a temporary folder encrypts the
     * result again. The test then checks which wrapper can undo which layer, with one branch for
     * when the inner type is the master type itself.
     */
    @Test
    void doubleEncryptDecryptAllEncodingTypes() throws IOException {
        // init
        try (TempSecurityFolder tempSecurity = new TempSecurityFolder("aes.key")) {
            // createKeyFile writes a new key file before the factory is given its path. The parent
            // folder is passed as the key folder, and 0 as the number of older keys to fall back
            // to.
            SecurityFolderHelper.createKeyFile(tempSecurity.keyFile);
            // The cast gives access to encryptIfNeededNoMigrate, which is called below.
            EncryptionWrapperBase masterWrapper = (EncryptionWrapperBase) EncryptionWrapperFactory.createArtifactoryKeyWrapper(tempSecurity.keyFile, tempSecurity.keyFile.getParentFile(), 0, new NoopKeyFileFilter());

            for (EncodingType encodingType : EncodingType.values()) {
                // Only encrypted-format types are exercised; all others are skipped.
                if (encodingType.isEncryptedFormat()) {
                    EncryptionWrapper encryptionWrapper = EncryptionWrapperFactory.createKeyWrapper(encodingType, "TGHHGCXHJTGHNMIJGFCYT");
                    String password = "toto";

                    // test
                    String encrypted = encryptionWrapper.encryptIfNeeded(password);

                    // check validity
                    assertNotNull(encrypted, "encryption was successful");
                    assertEquals(encodingType, EncodingType.findEncodedBy(encrypted), "encryption result has the right encoding");
                    assertNotEquals(encrypted, password, "encryption result is different from original data");

                    // test
                    String masterEncrypted = masterWrapper.encryptIfNeededNoMigrate(encrypted);

                    // check validity
                    assertNotNull(masterEncrypted, "encryption was successful");
                    assertEquals(EncodingType.ARTIFACTORY_MASTER, EncodingType.findEncodedBy(masterEncrypted), "encryption result has the right encoding");
                    assertNotEquals(masterEncrypted, password, "encryption result is different from original data");

                    // When the inner type is already the master type, the master wrapper leaves
                    // the value as it is. The two wrappers still hold different keys.
                    if (encodingType == EncodingType.ARTIFACTORY_MASTER) {
                        assertEquals(masterEncrypted, encrypted, "encrypting with masterWrapper should do nothing because same encoding");

                        // test
                        try {
                            // Decrypting with the wrong key may either return something other than
                            // the password or throw. Both outcomes are accepted, but a throw must
                            // be caused by KeyIdAlgCipherNotFound or by a padding failure.
                            DecryptionStringResult decryptionStringResult = masterWrapper.decryptIfNeeded(masterEncrypted);

                            // check validity
                            assertNotEquals(password, decryptionStringResult.getDecryptedData(), "decrypting with masterWrapper should not be able to get the original data");
                        } catch (CryptoRuntimeException e) {
                            // check validity
                            Throwable cause = e.getCause();
                            assertTrue(cause instanceof KeyIdAlgCipherNotFound || cause instanceof BadPaddingException, "Unexpected exception cause: " + cause);
                        }

                        // test
                        String decrypted = encryptionWrapper.decryptIfNeeded(masterEncrypted).getDecryptedData();

                        // check validity
                        assertEquals(decrypted, password, "decryption is successful");

                        //re-encrypt - test
                        try {
                            // encryptIfNeeded may either leave the value unchanged or throw
                            // CryptoRuntimeException here. The test accepts both and asserts only
                            // in the first case.
                            String masterEncrypted2 = masterWrapper.encryptIfNeeded(encrypted);

                            // check validity
                            assertEquals(masterEncrypted2, encrypted);
                        } catch (CryptoRuntimeException e) {
                            // ignored
                        }
                    } else {
                        // For the other inner types, the master layer changes the string, and the
                        // chain below undoes it step by step. The inner wrapper returns the master
                        // string untouched, and the master wrapper strips its layer to give the
                        // inner ciphertext. The master wrapper then returns that inner ciphertext
                        // untouched, and the inner wrapper finally yields the password.
                        assertNotEquals(masterEncrypted, encrypted);

                        // test
                        String wrongDecrypted = encryptionWrapper.decryptIfNeeded(masterEncrypted).getDecryptedData();

                        // check validity
                        assertEquals(wrongDecrypted, masterEncrypted);

                        // test
                        String decryptMaster = masterWrapper.decryptIfNeeded(masterEncrypted).getDecryptedData();

                        // check validity
                        assertEquals(decryptMaster, encrypted);

                        // test
                        wrongDecrypted = masterWrapper.decryptIfNeeded(decryptMaster).getDecryptedData();

                        // check validity
                        assertEquals(wrongDecrypted, decryptMaster);
                        // This guards against the master wrapper also decrypting the inner layer.
                        assertNotEquals(wrongDecrypted, password);

                        // test
                        String decrypted = encryptionWrapper.decryptIfNeeded(decryptMaster).getDecryptedData();

                        // check validity
                        assertEquals(decrypted, password);
                    }
                }
            }
        }
    }

    /**
     * The builder concatenates 0 through 499: 10 one-digit, 90 two-digit and 400 three-digit
     * numbers, 10 + 180 + 1200 = 1390 characters. The round trip thus covers input far longer than
     * the short strings used elsewhere.
     */
    @Test
    void encryptDecryptLongString() {
        // init
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 500; i++) {
            sb.append(i);
        }
        EncryptionWrapper encryptionWrapper = EncryptionWrapperFactory.createKeyWrapper(EncodingType.ARTIFACTORY_PASSWORD, "TGHHGCXHJTGvsdvsvd");

        // test
        String encrypted = encryptionWrapper.encryptIfNeeded(sb.toString());

        // check validity
        assertNotNull(encrypted);
        assertEquals(EncodingType.findEncodedBy(encrypted), EncodingType.ARTIFACTORY_PASSWORD);

        // test
        String decrypted = encryptionWrapper.decryptIfNeeded(encrypted).getDecryptedData();

        // check validity
        assertEquals(decrypted, sb.toString());
        assertNull(EncodingType.findEncodedBy(decrypted));
    }

    /**
     * Loads resource key files from two folders. Each wrapper, given its file, that file's parent
     * folder and 0 older keys, must decrypt its own fixed ciphertext to the same plaintext.
     */
    @Test
    void testReadKeyFile() throws URISyntaxException {
        // init
        File keyFile = getResourceAsFile("/sec_test1/artifactory.key");
        EncryptionWrapper wrapper = EncryptionWrapperFactory.createArtifactoryKeyWrapper(keyFile, keyFile.getParentFile(), 0, new NoopKeyFileFilter());

        // test
        String password = wrapper.decryptIfNeeded("AM4CNuHLip0ChgJ9").getDecryptedData();

        // check validity
        assertEquals(password, "fred");

        // init
        keyFile = getResourceAsFile("/sec_test2/artifactory.key");
        wrapper = EncryptionWrapperFactory.createArtifactoryKeyWrapper(keyFile, keyFile.getParentFile(), 0, new NoopKeyFileFilter());

        // test
        password = wrapper.decryptIfNeeded("AM16NGpYgfieUn79").getDecryptedData();

        // check validity
        assertEquals(password, "fred");

    }

    /**
     * Copies one valid and three other key files into a temporary folder, with modification times
     * of now, +1 s, +2 s and +3 s, which leaves the valid key the oldest. The primary key passed
     * is artifactory.key.1. Decryption is expected to fail with 0, 1 and 2 older keys. With 3, the
     * number of other files in the folder, it must succeed, flagged SUCCESS_WITH_FALLBACK.
     */
    @Test
    void testKeyFileDecryptIfNeededFallback() throws IOException, URISyntaxException {
        // init
        File keysDir = new File(System.getProperty("java.io.tmpdir"), "jfrogtemptestdir");
        keysDir.mkdirs();
        assertTrue(keysDir.exists(), "Failed to create base test dir for keys");

        // put all key files
        File validKey = new File(keysDir, "artifactory.key");
        FileUtils.copyFile(getResourceAsFile("/sec_test4/artifactory.key"), validKey);
        // FileUtils.copyFile keeps the source file's date by default, so the times are overwritten
        // to give the files a known order.
        validKey.setLastModified(System.currentTimeMillis());
        File invalidKey1 = new File(keysDir, "artifactory.key.1");
        FileUtils.copyFile(getResourceAsFile("/sec_test4/artifactory.key.1"), invalidKey1);
        invalidKey1.setLastModified(System.currentTimeMillis() + 1000);
        File invalidKey2 = new File(keysDir, "artifactory.key.2");
        FileUtils.copyFile(getResourceAsFile("/sec_test4/artifactory.key.2"), invalidKey2);
        invalidKey2.setLastModified(System.currentTimeMillis() + 2000);
        File invalidKey3 = new File(keysDir, "artifactory.key.3");
        // The third numbered file is a copy of the artifactory.key.2 resource, so two files share
        // content but differ in name and timestamp.
        FileUtils.copyFile(getResourceAsFile("/sec_test4/artifactory.key.2"), invalidKey3);
        invalidKey3.setLastModified(System.currentTimeMillis() + 3000);


        // The third argument is the number of older key files the wrapper may fall back to.
        EncryptionWrapper wrapper = EncryptionWrapperFactory.createArtifactoryKeyWrapper(invalidKey1, keysDir, 0, new NoopKeyFileFilter());

        // test
        boolean exceptionCaught = false;
        try {
            wrapper.decryptIfNeeded("AMBfzDtzR6HiMm2R").getDecryptedData();
        } catch (CryptoRuntimeException e) {
            exceptionCaught = true;
        }
        // check validity
        assertTrue(exceptionCaught);


        exceptionCaught = false;
        // init
        wrapper = EncryptionWrapperFactory.createArtifactoryKeyWrapper(invalidKey1, keysDir, 1, new NoopKeyFileFilter());

        // test
        try {
            wrapper.decryptIfNeeded("AMBfzDtzR6HiMm2R").getDecryptedData();
        } catch (CryptoRuntimeException e) {
            exceptionCaught = true;
        }
        // check validity
        assertTrue(exceptionCaught);

        exceptionCaught = false;
        // init
        wrapper = EncryptionWrapperFactory.createArtifactoryKeyWrapper(invalidKey1, keysDir, 2, new NoopKeyFileFilter());

        // test
        try {
            wrapper.decryptIfNeeded("AMBfzDtzR6HiMm2R").getDecryptedData();
        } catch (CryptoRuntimeException e) {
            exceptionCaught = true;
        }
        // check validity
        assertTrue(exceptionCaught);

        // init
        wrapper = EncryptionWrapperFactory.createArtifactoryKeyWrapper(invalidKey1, keysDir, 3, new NoopKeyFileFilter());

        // test
        DecryptionStringResult decryptionStringResult = wrapper.decryptIfNeeded("AMBfzDtzR6HiMm2R");

        // check validity
        assertEquals(decryptionStringResult.getStatus(), DecryptionStatus.SUCCESS_WITH_FALLBACK);
        String decryptedData = decryptionStringResult.getDecryptedData();
        assertEquals(decryptedData, "test");

        // cleanup
        FileUtils.deleteDirectory(keysDir);
    }

    /**
     * Encodes a fresh AES key into an envelope string and parses it back. It then parses a fixed
     * envelope and re-encodes it in two ways, expecting the exact original string each time, so
     * the envelope format is lossless in both directions.
     */
    @Test
    void testParseSymKey() {
        // init
        SecretKey secretKey = JFrogCryptoHelper.generateAesKey();

        // test
        String freshOne = JFrogEnvelop.encode(EncodingType.SYMMETRIC_KEY, "", CipherAlg.AES128, secretKey.getEncoded());

        // test
        JFrogEnvelop parsed = JFrogEnvelop.parse(freshOne);

        // check validity
        assertArrayEquals(secretKey.getEncoded(), parsed.extractBytes());


        // init
        String key = "JS..AES128.6356CyhixXtfNzDM5XFkFmncC";

        // test
        JFrogEnvelop loaded = JFrogEnvelop.parse(key);

        // check validity
        assertEquals(loaded.encodingType, EncodingType.SYMMETRIC_KEY);
        assertEquals(loaded.getAlg(), CipherAlg.AES128);

        // test
        String reconstruct = EncodingType.SYMMETRIC_KEY.encodeFormat("", CipherAlg.AES128, loaded.extractBytes());

        // check validity
        assertEquals(reconstruct, key);

        // test
        JFrogEnvelop envelop = JFrogEnvelop.parse(reconstruct);

        // test
        reconstruct = envelop.encode();

        // check validity
        assertEquals(reconstruct, key);
    }

    /**
     * Encrypts with a DESede wrapper keyed from a key pair read from a key file. Multi-key-file
     * wrappers over the folder must decrypt that value while the file is the only key, but fail
     * once newer numbered files are added and the allowed older-key count is 0, and then 2.
     */
    @Test
    void doTestMultiKeyFileWrapperWithKEyPairs() throws IOException, URISyntaxException {
        // init
        File keysDir = new File(System.getProperty("java.io.tmpdir"), "jfrogtemptestdir");
        keysDir.mkdirs();
        assertTrue(keysDir.exists(), "Failed to create base test dir for keys");
        String plainText = "test";
        String path = "/sec_test4/";

        // init
        File validKey = new File(keysDir, "artifactory.key");
        FileUtils.copyFile(getResourceAsFile(path + "artifactory.key"), validKey);
        validKey.setLastModified(System.currentTimeMillis());
        // The same key pair yields a PBE secret key for DESede and, below, an AES key. The AES key
        // is used only to check the envelope round trip.
        KeyPair keyPair = SecurityFolderHelper.getKeyPairFromFile(validKey);

        SecretKey secretKey = JFrogCryptoHelper.generatePbeKeyFromKeyPair(keyPair);

        // init
        EncryptionWrapper secretWrapper = new EncryptionWrapperBase(EncodingType.ARTIFACTORY_MASTER, new DESedeBytesEncrypter(secretKey), null, FormatUsed.OldFormat);

        // test
        String encrypted = secretWrapper.encryptIfNeeded(plainText);


        // init
        SecretKey aesKey = JFrogCryptoHelper.generateAesKeyFromKeyPair(keyPair);

        // test
        String tosave = EncodingType.SYMMETRIC_KEY.encodeFormat("", CipherAlg.AES128, aesKey.getEncoded());

        // test
        JFrogEnvelop loaded = JFrogEnvelop.parse(tosave);

        // check validity
        assertEquals(loaded.encodingType, EncodingType.SYMMETRIC_KEY);
        assertEquals(loaded.getAlg(), CipherAlg.AES128);

        // init
        EncryptionWrapper wrapper = createMultiWrapper(keysDir, 0);

        // test
        checkSuccessDecrypt(wrapper, plainText, encrypted);

        // init
        File invalidKey1 = new File(keysDir, "artifactory.key.1");
        FileUtils.copyFile(getResourceAsFile(path + "artifactory.key.1"), invalidKey1);
        invalidKey1.setLastModified(System.currentTimeMillis() + 1000);
        // Once artifactory.key.1 is present with a later timestamp, a wrapper allowed no older
        // keys must fail on the same ciphertext.
        EncryptionWrapper wrapper1 = EncryptionWrapperFactory.createMultiKeyFileWrapper(null, keysDir, 0, new NoopKeyFileFilter());

        // check validity
        checkKeyNotFound(wrapper1, plainText, encrypted);

        // init
        File invalidKey2 = new File(keysDir, "artifactory.key.2");
        FileUtils.copyFile(getResourceAsFile(path + "artifactory.key.2"), invalidKey2);
        invalidKey2.setLastModified(System.currentTimeMillis() + 2000);
        File invalidKey3 = new File(keysDir, "artifactory.key.3");
        FileUtils.copyFile(getResourceAsFile(path + "artifactory.key.2"), invalidKey3);
        invalidKey3.setLastModified(System.currentTimeMillis() + 3000);
        // Two more newer files push the original key further back. With 2 older keys it is still
        // out of reach, so decryption must fail again.
        EncryptionWrapper wrapper2 = EncryptionWrapperFactory.createMultiKeyFileWrapper(null, keysDir, 2, new NoopKeyFileFilter());

        // check validity
        checkKeyNotFound(wrapper2, plainText, encrypted);

        // cleanup
        FileUtils.deleteDirectory(keysDir);
    }

    /**
     * Uses a key folder whose artifactory.key holds a symmetric-key envelope. AES values written
     * with that key, and DES values from a second key file, are decrypted by multi-key wrappers
     * with growing older-key counts. The test checks when each result is plain SUCCESS and when it
     * needs the fallback.
     */
    @Test
    void doMultiKeyFileWrapperWithNewSymKey() throws IOException, URISyntaxException {
        // init
        String oldSymKey = "JS..AES128.4EdFak5yzYfDoeQrUMv5GeCM5";


        // test
        JFrogEnvelop x = JFrogEnvelop.parse(oldSymKey);
        x.toString();

        // init
        File keysDir = new File(System.getProperty("java.io.tmpdir"), "jfrogtemptestdir");
        keysDir.mkdirs();
        assertTrue(keysDir.exists(), "Failed to create base test dir for keys");
        String plainText = "test";

        // init
        File validKey = new File(keysDir, "artifactory.key");
        String pathPrefix = "/sec_test5/";
        FileUtils.copyFile(getResourceAsFile(pathPrefix + "artifactory.key"), validKey);
        validKey.setLastModified(System.currentTimeMillis());
        // The key file's text is parsed as an envelope to confirm it holds an AES-128 symmetric
        // key before the wrappers use it.
        String symKeyStr = new String(Files.readAllBytes(validKey.toPath()));

        // test
        JFrogEnvelop loaded = JFrogEnvelop.parse(symKeyStr);

        // check validity
        assertEquals(loaded.encodingType, EncodingType.SYMMETRIC_KEY);
        assertEquals(loaded.getAlg(), CipherAlg.AES128);

        // init
        EncryptionWrapper wrapperAesInitial = createMultiWrapper(keysDir, 0);

        // test
        String encryptedAes = wrapperAesInitial.encryptIfNeeded(plainText);

        // check validity
        checkSuccessDecrypt(wrapperAesInitial, plainText, encryptedAes);

        // init
        EncryptionWrapper wrapperAes = createMultiWrapper(keysDir, 0);

        // test
        String enc1 = wrapperAesInitial.encryptIfNeeded(plainText);
        // Two wrappers over the same folder encrypt the same plaintext to different strings, yet
        // wrapperAes decrypts both, so the key is shared even though the output differs per call.
        String enc2 = wrapperAes.encryptIfNeeded(plainText);

        // check validity
        assertNotEquals(enc1, enc2);
        checkSuccessDecrypt(wrapperAes, plainText, enc1);
        checkSuccessDecrypt(wrapperAes, plainText, enc2);

        // init
        File invalidKey1 = new File(keysDir, "artifactory.key.1");
        FileUtils.copyFile(getResourceAsFile(pathPrefix + "artifactory.key.1"), invalidKey1);
        invalidKey1.setLastModified(System.currentTimeMillis() + 1000);
        // The test-only factory builds a wrapper around artifactory.key.1, which now has the
        // newest timestamp. Its ciphertext for the plaintext is the same fixed string used in the
        // fallback test above.
        EncryptionWrapper wrapperDesInitial = EncryptionWrapperFactory.createMultiKeyFileWrapperForTest(invalidKey1, keysDir, new NoopKeyFileFilter());

        // test
        String encryptedDes = wrapperDesInitial.encryptIfNeeded(plainText);
        String decryptedDes = wrapperDesInitial.decryptIfNeeded(encryptedDes).getDecryptedData();

        // check validity
        assertEquals(decryptedDes, plainText);
        // Unlike the AES output, this ciphertext is asserted to equal a fixed string, so it must
        // not vary between runs.
        assertEquals(encryptedDes, "AMBfzDtzR6HiMm2R");


        // init
        EncryptionWrapper wrapperDes = createMultiWrapper(keysDir, 0);

        // check validity
        checkKeyNotFound(wrapperDes, plainText, encryptedAes);
        checkSuccessDecrypt(wrapperDes, plainText, encryptedDes);


        // init
        EncryptionWrapper wrapperDes1 = createMultiWrapper(keysDir, 0);

        // check validity
        checkKeyNotFound(wrapperDes1, plainText, encryptedAes);
        checkSuccessDecrypt(wrapperDes1, plainText, encryptedDes);

        // init
        EncryptionWrapper wrapperDes2 = createMultiWrapper(keysDir, 1);

        // check validity
        checkSuccessDecryptFallback(wrapperDes2, plainText, encryptedAes);
        checkSuccessDecrypt(wrapperDes2, plainText, encryptedDes);

        // init
        EncryptionWrapper wrapperAes1 = createMultiWrapper(keysDir, 1);

        // check validity
        checkSuccessDecryptFallback(wrapperAes1, plainText, encryptedAes);
        checkSuccessDecrypt(wrapperAes1, plainText, encryptedDes);

        // init
        File invalidKey2 = new File(keysDir, "artifactory.key.2");
        FileUtils.copyFile(getResourceAsFile(pathPrefix + "artifactory.key.2"), invalidKey2);
        invalidKey2.setLastModified(System.currentTimeMillis() + 2000);
        File invalidKey3 = new File(keysDir, "artifactory.key.3");
        FileUtils.copyFile(getResourceAsFile(pathPrefix + "artifactory.key.3"), invalidKey3);
        invalidKey3.setLastModified(System.currentTimeMillis() + 3000);


        // test
        JFrogCryptoHelper.generateAesKey();
        JFrogEnvelop.encode(EncodingType.SYMMETRIC_KEY, "", CipherAlg.AES128, JFrogCryptoHelper.generateAesKey().getEncoded());

        // init
        EncryptionWrapper wrapperAes2 = createMultiWrapper(keysDir, 9);

        // check validity
        checkSuccessDecryptFallback(wrapperAes2, plainText, encryptedAes);
        checkSuccessDecryptFallback(wrapperAes2, plainText, encryptedDes);

        // test
        String encryptedAesNew = wrapperAes2.encryptIfNeeded(plainText);
        checkSuccessDecrypt(wrapperAes2, plainText, encryptedAesNew);

        // cleanup
        FileUtils.deleteDirectory(keysDir);
    }

    /**
     * Expects the exact plaintext and a SUCCESS status, that is, decryption without fallback.
     */
    private static void checkSuccessDecrypt(EncryptionWrapper wrapper, String plainText, String encrypted) {
        assertMatch(plainText, DecryptionStatus.SUCCESS, wrapper.decryptIfNeeded(encrypted));
    }

    /**
     * Same as checkSuccessDecrypt, but expects SUCCESS_WITH_FALLBACK.
     */
    private static void checkSuccessDecryptFallback(EncryptionWrapper wrapper, String plainText, String encrypted) {
        assertMatch(plainText, DecryptionStatus.SUCCESS_WITH_FALLBACK, wrapper.decryptIfNeeded(encrypted));
    }

    /**
     * Passes only if decryptIfNeeded throws CryptoRuntimeException. A returned result, right or
     * wrong, ends in an assertion error, and the catch does not swallow that error because it is
     * not a CryptoRuntimeException.
     */
    private static void checkKeyNotFound(EncryptionWrapper wrapper1, String plainText, String encrypted) {
        try {
            assertMatch(plainText, DecryptionStatus.SUCCESS, wrapper1.decryptIfNeeded(encrypted));
            fail("should have failed.");
        } catch (CryptoRuntimeException e) {
            // nothing todo.
        }
    }

    /**
     * The text is checked before the status, so a wrong plaintext is reported first.
     */
    private static void assertMatch(String plainText, DecryptionStatus status, DecryptionStringResult decryptionStringResult) {
        assertEquals(plainText, decryptionStringResult.getDecryptedData());
        assertEquals(status, decryptionStringResult.getStatus());
    }

    /**
     * The first factory argument is null here, unlike createMultiKeyFileWrapperForTest above,
     * which is given a key file.
     */
    private static EncryptionWrapper createMultiWrapper(File keysDir, int numOldKeys) {
        return EncryptionWrapperFactory.createMultiKeyFileWrapper(null, keysDir, numOldKeys, new NoopKeyFileFilter());
    }

    /**
     * Creates a key file in a temporary folder, builds the master wrapper from it, and checks that
     * encryption yields a value recognised by the JFMC_MASTER type.
     */
    @Test
    void testMissionControlMasterWrapper() throws IOException {
        // init
        String PASSWORD = "password";
        try (TempSecurityFolder secFolder = new TempSecurityFolder("mc-master")) {
            SecurityFolderHelper.createKeyFile(secFolder.keyFile);
            EncryptionWrapper masterWrapper = EncryptionWrapperFactory.createMissionControlMasterWrapper(secFolder.keyFile, secFolder.keyFile.getParentFile(), new NoopKeyFileFilter());

            // test
            String encrypted = masterWrapper.encryptIfNeeded("password");

            // check validity
            assertNotNull(encrypted);
            assertNotEquals("password", encrypted);
            assertTrue(EncodingType.JFMC_MASTER.isEncodedByMe(encrypted));

            // test
            DecryptionStringResult result = masterWrapper.decryptIfNeeded("password");

            // check validity
            assertEquals(DecryptionStatus.SUCCESS, result.getStatus());
            assertEquals("password", result.getDecryptedData());
        }
    }

    /**
     * Turns a classpath resource into a File through its URI. getResource returns null for a
     * missing path, and File(URI) accepts only file: URIs, so resources must be plain files on
     * disk, not entries inside a jar.
     */
    private File getResourceAsFile(String path) throws URISyntaxException {
        URI uri = getClass().getResource(path).toURI();
        return new File(uri);
    }

    /**
     * Creates an empty aes.key in a folder from FileTestUtils. Files.createFile fails if the file
     * already exists, and the IOException is rethrown unchecked so that callers need no throws
     * clause.
     */
    private Path createTempKeyFile() {
        File tempDir = FileTestUtils.createTempDir(getClass());
        try {
            return Files.createFile(new File(tempDir, "aes.key").toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Gives each test its own key file path. A temporary file named sec-test….key is created, and
     * a sibling folder with the same name minus the .key suffix holds the key file; for example,
     * sec-test123.key gives the folder sec-test123. Only the temporary file is created here, and
     * close deletes the key file, the temporary file and the folder.
     */
    public static class TempSecurityFolder implements Closeable {
        private final File tempTestFile = File.createTempFile("sec-test", ".key");
        final File keyFile;
        /**
         * Field initialisers run in order before the constructor body, so this folder is set
         * before keyFile is built from it. substring drops the last four characters, which are the
         * .key suffix.
         */
        private final File testTempSecurityFolder = new File(tempTestFile.getParentFile(), tempTestFile.getName().substring(0, tempTestFile.getName().length() - 4));

        TempSecurityFolder(String keyFileName) throws IOException {
            keyFile = new File(testTempSecurityFolder, keyFileName);
        }

        @Override
        public void close() throws IOException {
            // deleteQuietly swallows any failure, so cleanup goes on to the temporary file and the
            // folder even if the key file was never written.
            FileUtils.deleteQuietly(keyFile);
            FileUtils.deleteQuietly(tempTestFile);
            FileUtils.deleteDirectory(testTempSecurityFolder);
        }
    }
}
