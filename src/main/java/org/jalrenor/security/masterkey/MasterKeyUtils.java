/*
 * Saves an AES master key to disk as hex text. initMasterKey builds a key wrapper from a string
 * and passes it to saveMasterKeyToFile, which creates missing parent folders, writes the
 * hex-encoded key bytes and then sets the file's permissions.
 */
package org.jalrenor.security.masterkey;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.crypto.SecretKey;

import org.bouncycastle.util.encoders.Hex;
import org.jalrenor.security.crypto.EncryptionWrapper;
import org.jalrenor.security.crypto.EncryptionWrapperFactory;
import org.jalrenor.security.crypto.SecretProvider;
import org.jalrenor.security.file.SecurityFolderHelper;

public class MasterKeyUtils {
    public static void saveMasterKeyToFile(File masterKeyFile, EncryptionWrapper masterKey) {
        if (!masterKeyFile.getParentFile().exists()) {
            masterKeyFile.getParentFile().mkdirs();
        }

        try {
            // The wrapper must also implement SecretProvider; otherwise the cast fails and is
            // rethrown below.
            SecretKey secretKey = ((SecretProvider) masterKey).getSecret();
            byte[] keyBytes = secretKey.getEncoded();
            // Hex encoding doubles the length: a 16-byte key becomes 32 characters.
            byte[] encodedBytes = Hex.encode(keyBytes);
            // With no open options, Files.write creates the file or truncates it, so an existing
            // key is overwritten.
            Path masterKeyPath = Files.write(masterKeyFile.toPath(), encodedBytes);
            SecurityFolderHelper.setPermissionsOnSecurityFile(masterKeyPath, SecurityFolderHelper.PERMISSIONS_MODE_600);
        } catch (Exception e) {
            throw new RuntimeException("Could not save master key.", e);
        }
    }

    public static void initMasterKey(File masterKeyFile, String key) throws IOException {
        EncryptionWrapper masterKey = EncryptionWrapperFactory.aesKeyWrapperFromString(key);
        saveMasterKeyToFile(masterKeyFile, masterKey);
    }
}
