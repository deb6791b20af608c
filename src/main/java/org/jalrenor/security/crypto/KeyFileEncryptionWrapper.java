package org.jalrenor.security.crypto;

import java.io.File;
import java.io.FileFilter;
import java.security.KeyPair;
import java.util.List;

import javax.crypto.SecretKey;

import org.jalrenor.security.crypto.exception.CryptoException;
import org.jalrenor.security.crypto.exception.CryptoRuntimeException;
import org.jalrenor.security.crypto.result.DecryptionBytesResult;
import org.jalrenor.security.crypto.result.DecryptionStatus;
import org.jalrenor.security.crypto.result.DecryptionStringResult;
import org.jalrenor.security.file.SecurityFolderHelper;

/**
 * Encrypts with a PBE key derived from the key pair in masterKeyFile. Decryption falls back first
 * to re-reading that file and then to older key files in masterKeyChainDir.
 */
@SuppressWarnings("WeakerAccess")
class KeyFileEncryptionWrapper implements EncryptionWrapper {
    private final EncodingType encodingType;
    private final File masterKeyFile;
    private final File masterKeyChainDir;
    private SecretKey masterKey;
    private KeyPair keyPair;
    private int numOfOldKeys;
    private FileFilter keyFileFilter;

    /**
     * @param encodingType     Method for string <=> byte conversion
     * @param masterKeyFile    File path to read and encrypt artifact with
     * @param masterKeyChainDir Directory containing old master keys
     * @param keyFileFilter    Used for filtering directories/files in the keys' store directory
     */
    public KeyFileEncryptionWrapper(EncodingType encodingType, File masterKeyFile, File masterKeyChainDir,
                                    int numOfOldKeys, FileFilter keyFileFilter) {
        this.encodingType = encodingType;
        this.masterKeyFile = masterKeyFile;
        // The key file is read here, so a missing or unreadable key file makes the constructor
        // fail.
        loadKeyPairFromFile(masterKeyFile);
        this.numOfOldKeys = numOfOldKeys;
        this.keyFileFilter = keyFileFilter;
        // The chain directory is kept only if it could be listed at construction; otherwise it is
        // null and decryption has no fallback keys.
        this.masterKeyChainDir = masterKeyChainDir != null && masterKeyChainDir.listFiles() != null ? masterKeyChainDir : null;
    }

    private void loadKeyPairFromFile(File masterKeyFile) {
        keyPair = SecurityFolderHelper.getKeyPairFromFile(masterKeyFile);
        this.masterKey = JFrogCryptoHelper.generatePbeKeyFromKeyPair(keyPair);
    }

    @Override
    public EncodingType getEncodingType() {
        return encodingType;
    }

    @Override
    public CipherAlg getCipherAlg() {
        return CipherAlg.DESede;
    }

    @Override
    public boolean isEncodedByMe(String in) {
        return encodingType.isEncodedByMe(in);
    }

    @Override
    public String encryptIfNeeded(String in) {
        if (isEncodedByMe(in)) {
            return in;
        }
        return encodingType.encode(encrypt(EncodingType.stringToBytes(in)));
    }

    @Override
    public byte[] encrypt(byte[] bytes) {
        return JFrogCryptoHelper.encryptSymmetric(bytes, masterKey);
    }

    @Override
    public DecryptionStringResult decryptIfNeeded(String in) {
        if (isEncodedByMe(in)) {
            byte[] bytes = encodingType.decode(in);
            DecryptionBytesResult decryptionResult = decrypt(bytes);
            return new DecryptionStringResult(EncodingType.bytesToString(decryptionResult.getDecryptedData()), decryptionResult.getStatus());
        }
        return new DecryptionStringResult(in);
    }

    @Override
    public DecryptionBytesResult decrypt(byte[] bytes) {
        // Keys are tried in this order: the cached master key, the master key re-read from file,
        // then the newest old keys.
        try {
            return new DecryptionBytesResult(JFrogCryptoHelper.decryptSymmetric(bytes, masterKey));
        } catch (Exception firstException) {
            // On failure, try to reload the keyPair file before failing
            try {
                // Reloading replaces keyPair and masterKey, so later encrypt and getFingerprint
                // calls use the re-read key even if this decryption still fails.
                loadKeyPairFromFile(masterKeyFile);
                return new DecryptionBytesResult(JFrogCryptoHelper.decryptSymmetric(bytes, masterKey));
            } catch (Exception e) {
                // If an exception was again thrown, try the other keys from the store, since the master key might have been
                // changed. It runs over the latest "numOfOldKeys" modified files, assuming that the more recently
                // modified the key, the more probable it is the correct one
                for (File file : getFallbackKeys()) {
                    try {
                        KeyPair keyPair = SecurityFolderHelper.getKeyPairFromFile(file);
                        SecretKey secretKey = JFrogCryptoHelper.generatePbeKeyFromKeyPair(keyPair);
                        // The fallback key is not cached, so each such call searches again. The
                        // status lets callers tell that an old key was used.
                        return new DecryptionBytesResult(JFrogCryptoHelper.decryptSymmetric(bytes, secretKey), DecryptionStatus.SUCCESS_WITH_FALLBACK);
                    } catch (Exception ignored) {
                    }
                }
                // Only the cause of the first failure is carried; failures from the reload and the
                // fallback keys are dropped.
                throw new CryptoRuntimeException(firstException.getCause());
            }
        }
    }

    @Override
    public String getFingerprint() throws CryptoException {
        byte[] encoded = keyPair.getPrivate().getEncoded();
        return getFingerprint(encoded);
    }


    /**
     * @return a list of fallback keys of this encryptor with the most recently modified number of old keys.
     * It will run over the latest "numOfOldKeys" modified files, assuming that the more recently
     * modified the key, the more probable it is the correct one
     */
    private List<File> getFallbackKeys() {
        return new KeyTool(masterKeyFile, masterKeyChainDir, numOfOldKeys, keyFileFilter).getKeyFiles();
    }

}
