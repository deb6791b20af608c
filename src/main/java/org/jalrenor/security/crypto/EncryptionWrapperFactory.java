/*
 * Builds EncryptionWrapper instances by passing an encoding type, one top encrypter, an optional
 * fallback decrypter list and a wire format to the EncryptionWrapperBase constructor. Keys come
 * from AES key files or strings, passwords, encoded key pairs decoded through a master wrapper, or
 * a KeyTool that reads a current master key file plus a key chain directory. Every single-key
 * wrapper here uses OldFormat and has no fallback decrypters. Only the multi-key path adds
 * fallbacks from the key chain and may switch to DotFormat.
 */
package org.jalrenor.security.crypto;

import java.io.File;
import java.io.FileFilter;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.ArrayList;

import javax.crypto.SecretKey;

import org.jalrenor.security.crypto.encrypter.AesBytesEncrypter;
import org.jalrenor.security.crypto.encrypter.BytesEncrypterBase;
import org.jalrenor.security.crypto.encrypter.BytesEncrypterHelper;
import org.jalrenor.security.crypto.encrypter.DESedeBytesEncrypter;
import org.jalrenor.security.crypto.result.DecryptionStatusHolder;
import org.jalrenor.security.file.SecurityFolderHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exposed Methods to create Encryption Wrapper
 */
public abstract class EncryptionWrapperFactory {
    private static final Logger log = LoggerFactory.getLogger(EncryptionWrapperFactory.class);

    /**
     * master key wrapper with fallback to old keychain keys
     */
    public static EncryptionWrapper createArtifactoryKeyWrapper(File masterKeyFile, File masterKeyChainDir,
                                                                int numOfOldKeys,
                                                                FileFilter keyFileFilter) {
        // The built wrapper is logged through EncryptionWrapperBase.toString, which lists encoding
        // type, top encrypter, format and fallback decrypters.
        EncryptionWrapper res = createMultiKeyFileWrapper(
                masterKeyFile, masterKeyChainDir, numOfOldKeys, keyFileFilter
        );
        log.info("createArtifactoryKeyWrapper  {}", res);
        return res;
    }


    public static EncryptionWrapper aesKeyWrapperFromFile(File keyFile) {
        SecretKey secretKey = JFrogCryptoHelper.loadAesKeyFromFile(keyFile);
        return getMasterKeyEncryptionWrapper(secretKey);
    }

    /**
     * Shared by the file, string and freshly generated AES paths: MASTER_LEVEL encoding, AES top
     * encrypter, no fallback, and OldFormat, so encryptIfNeeded output carries no key id or
     * algorithm.
     */
    private static EncryptionWrapper getMasterKeyEncryptionWrapper(SecretKey secretKey) {
        return new EncryptionWrapperBase(
                EncodingType.MASTER_LEVEL,
                new AesBytesEncrypter(secretKey),
                null, FormatUsed.OldFormat
        );
    }


    public static EncryptionWrapper aesKeyWrapperFromString(String key) {
        SecretKey secretKey = JFrogCryptoHelper.aesFromString(key);
        return getMasterKeyEncryptionWrapper(secretKey);
    }

    public static EncryptionWrapper createAesKeyFile() {
        SecretKey secretKey = JFrogCryptoHelper.generateAesKey();
        return getMasterKeyEncryptionWrapper(secretKey);
    }

    /**
     * binary key with password
     *
     * @param encodingType     used if content is encoded
     * @param symmetricKeyPass password the key is derived from
     */

    public static EncryptionWrapper createKeyWrapper(EncodingType encodingType,
                                                     String symmetricKeyPass) {
        // Only MASTER_LEVEL and JFROG_AES_256 get an AES key derived from the password. Every
        // other encoding, for example ARTIFACTORY_PASSWORD, falls to the DESede branch with a PBE
        // key.
        if (EncodingType.MASTER_LEVEL.equals(encodingType) || EncodingType.JFROG_AES_256.equals(encodingType)) {
            SecretKey aesKey = JFrogCryptoHelper.generateAesKeyUsingPbe(symmetricKeyPass, null);
            return new EncryptionWrapperBase(
                    encodingType,
                    new AesBytesEncrypter(aesKey),
                    null, FormatUsed.OldFormat
            );
        } else {
            SecretKey secretKey = JFrogCryptoHelper.generatePbeKey(symmetricKeyPass);
            return new EncryptionWrapperBase(
                    encodingType,
                    new DESedeBytesEncrypter(secretKey),
                    null,
                    FormatUsed.OldFormat
            );
        }
    }

    /**
     * use this key to encrypt the artifactory key.
     *
     * @param masterWrapper  master key wrapper used to decode the key pair
     * @param encodingType   encodingType to return to user.
     * @param encodedKeyPair encoded key pair
     * @return encryption with the key
     */
    public static EncryptionWrapper createKeyWrapper(
            EncryptionWrapper masterWrapper,
            EncodingType encodingType,
            EncodedKeyPair encodedKeyPair) {
        // The key pair is first decrypted with the master wrapper. The new DecryptionStatusHolder
        // is not kept, so whether decryption needed a fallback key is not reported to the caller.
        DecodedKeyPair decodedKeyPair = encodedKeyPair.decode(
                masterWrapper,
                new DecryptionStatusHolder()
        );
        KeyPair keyPair = decodedKeyPair.createKeyPair();

        // Same encoding split as the password overload: AES for MASTER_LEVEL or JFROG_AES_256,
        // DESede otherwise, each with a secret derived from the key pair.
        if (EncodingType.MASTER_LEVEL.equals(encodingType) || EncodingType.JFROG_AES_256.equals(encodingType)) {
            BytesEncrypterBase aesEncrypter = BytesEncrypterHelper.getAESEncrypterCreateSecret(keyPair);

            return new EncryptionWrapperBase(
                    encodingType,
                    aesEncrypter,
                    null, FormatUsed.OldFormat
            );
        } else {
            BytesEncrypterBase desedeEncrypter = BytesEncrypterHelper.getDesedeEncrypterCreateSecret(keyPair);
            // An empty list acts the same as null here, because the constructor turns null into an
            // empty list. Either way only the top encrypter is tried on decryption.
            ArrayList<BytesEncrypterBase> decrypters = new ArrayList<>();
            return new EncryptionWrapperBase(
                    encodingType,
                    desedeEncrypter,
                    decrypters, FormatUsed.OldFormat
            );
        }
    }

    // default symmetric key is ARTIFACTORY_PASSWORD
    public static EncryptionWrapper createKeyWrapper(
            EncryptionWrapper masterWrapper,
            EncodedKeyPair encodedKeyPair) {
        // ARTIFACTORY_PASSWORD is neither MASTER_LEVEL nor JFROG_AES_256, so this overload always
        // produces a DESede wrapper.
        return createKeyWrapper(masterWrapper,
                EncodingType.ARTIFACTORY_PASSWORD,
                encodedKeyPair);
    }

    /**
     * create transient key wrapper. No need to decrypt as it was decoded.
     * such key can not be persisted
     *
     * @param decodedKeyPair key pair
     * @return transient encrypter
     */
    public static EncryptionWrapper createKeyWrapper(DecodedKeyPair decodedKeyPair) {
        // No master wrapper is involved because the pair is already decoded. The DESede secret is
        // derived straight from it.
        BytesEncrypterBase desedeEncrypter = BytesEncrypterHelper.getDesedeEncrypterCreateSecret(
                decodedKeyPair.createKeyPair()
        );

        return new EncryptionWrapperBase(
                EncodingType.ARTIFACTORY_PASSWORD,
                desedeEncrypter,
                null, FormatUsed.OldFormat
        );
    }

    public static void ensureMatchingPrivatePublicKeys(KeyPair keyPair) {
        EncodedKeyPair encodedKeyPair = JFrogCryptoHelper.encodeKeyPair(keyPair);
        // Passes null as the master wrapper, then round-trips a fixed sample text through the top
        // encrypter. Any failure or mismatch surfaces as IllegalStateException.
        EncryptionWrapperBase asymKeyWrapper = createAsymKeyWrapper(null, encodedKeyPair);
        asymKeyWrapper.ensureMatchingPrivatePublicKeys();
    }

    /**
     * @param masterKeyChainDir used to search old keychain keys
     * @return encryption wrapper to handle master keys with old and new keychain keys
     */
    static EncryptionWrapper createMultiKeyFileWrapper(File currentMasterKeyFile,
                                                       File masterKeyChainDir,
                                                       int numOfOldKeys,
                                                       FileFilter keyFileFilter) {
        // The caller's numOfOldKeys and filter decide which key chain files KeyTool picks up.
        // Those files become the fallback decrypters.
        KeyTool keyTool = new KeyTool(currentMasterKeyFile, masterKeyChainDir, numOfOldKeys, keyFileFilter);
        return createMultiKeyFileEncryptionWrapper(EncodingType.ARTIFACTORY_MASTER, keyTool);
    }


    /**
     * version of rsa private key supporting decryption.
     */
    public static EncryptionWrapperBase createAsymKeyWrapper(EncryptionWrapper masterWrapper,
                                                             EncodedKeyPair encodedKeyPair) {
        DecodedKeyPair decodedKeyPair = encodedKeyPair.decode(masterWrapper, new DecryptionStatusHolder());
        // With a private key the encrypter gets both halves of the pair. Otherwise it is built
        // from the public key alone, with null for the private key.
        if (encodedKeyPair.hasPrivateKey()) {
            KeyPair keyPair = decodedKeyPair.createKeyPair();
            AsymKeyBytesEncrypter encrypter = new AsymKeyBytesEncrypter(keyPair.getPublic(), keyPair.getPrivate());
            return new EncryptionWrapperBase(EncodingType.JFROG_TOKEN, encrypter, null, FormatUsed.OldFormat);
        } else {
            PublicKey publicKey = decodedKeyPair.createPublicKey();
            AsymKeyBytesEncrypter encrypter = new AsymKeyBytesEncrypter(publicKey, null);
            return new EncryptionWrapperBase(EncodingType.JFROG_TOKEN, encrypter, null, FormatUsed.OldFormat);
        }
    }

    private static EncryptionWrapperBase createMultiKeyFileEncryptionWrapper(
            EncodingType targetEncodingType, KeyTool keyTool
    ) {
        BytesEncrypterBase topEncryptor = createTopEncryptor(keyTool);
        // DotFormat embeds the key id and algorithm in encrypted output. A DESede top key drops
        // back to OldFormat. For example, a symmetric-key envelope whose encrypter reports AES128
        // keeps DotFormat, while a key pair file yields DESede and OldFormat.
        FormatUsed useFormat = FormatUsed.DotFormat;
        if (CipherAlg.DESede.equals(topEncryptor.getCipherAlg()))
            useFormat = FormatUsed.OldFormat;
        // fallback decryption
        return new EncryptionWrapperBase(
                targetEncodingType,
                topEncryptor,
                BytesEncrypterHelper.buildFallbackBytesEncryptersList(keyTool.getKeyFiles()),
                useFormat
        );
    }

    //build for new key
    private static BytesEncrypterBase createTopEncryptor(KeyTool keyTool) {
        BytesEncrypterBase topEncrypter;
        JFrogEnvelop topKey = keyTool.getTopKey();
        // A top key envelope with SYMMETRIC_KEY encoding builds its encrypter from the envelope
        // itself. Any other encoding instead reads a key pair from the current master key file and
        // derives a DESede encrypter.
        if (EncodingType.SYMMETRIC_KEY.equals(topKey.encodingType)) {
            topEncrypter = BytesEncrypterHelper.getBytesEncrypterForSymKey(topKey);
        } else {
            KeyPair keyPair = SecurityFolderHelper.getKeyPairFromFile(keyTool.currentMasterKeyFile);
            topEncrypter = BytesEncrypterHelper.getDesedeBytesEncrypterForKeyPair(keyPair);
        }
        return topEncrypter;
    }


    static EncryptionWrapper createMissionControlMasterWrapper(
            File masterKeyFile, File masterKeyChainDir, FileFilter keyFileFilter) {
        // Passes 0 as the number of old keys, unlike createMultiKeyFileWrapper, which takes the
        // count from its caller, and encodes with JFMC_MASTER.
        KeyTool keyTool = new KeyTool(masterKeyFile, masterKeyChainDir, 0, keyFileFilter);
        return createMultiKeyFileEncryptionWrapper(EncodingType.JFMC_MASTER, keyTool);
    }

    static EncryptionWrapper createMultiKeyFileWrapperForTest(File currentMasterKeyFile,
                                                              File masterKeyChainDir,
                                                              FileFilter keyFileFilter) {
        // Same as createMultiKeyFileWrapper with ARTIFACTORY_MASTER, but with 0 fixed as the
        // old-key count.
        KeyTool keyTool = new KeyTool(currentMasterKeyFile, masterKeyChainDir, 0, keyFileFilter);
        return createMultiKeyFileEncryptionWrapper(EncodingType.ARTIFACTORY_MASTER, keyTool);
    }
}
