/*
 * Checks key-file creation under a security folder. The created file holds an RSA key pair whose
 * halves share a modulus and is owner read/write only. Its mode can be changed, an existing file
 * is not overwritten, and creation is refused in a folder others can read.
 */
package org.jalrenor.security.file;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SecurityFolderHelperTest {

    @Test
    void createKeyFileThenReadKeyPairAndPermissionsMode(@TempDir Path dir) {
        File keyFile = dir.resolve("security/master.key").toFile();
        SecurityFolderHelper.createKeyFile(keyFile);

        KeyPair keyPair = SecurityFolderHelper.getKeyPairFromFile(keyFile);
        assertEquals(((RSAPublicKey) keyPair.getPublic()).getModulus(), ((RSAPrivateKey) keyPair.getPrivate()).getModulus());
        // The mode carries the file-type bits too: 0100000 marks a regular file, so 0600 reads
        // back as 0100600 and 0400 as 0100400.
        assertEquals(0100600, SecurityFolderHelper.getFilePermissionsMode(keyFile.toPath()));

        SecurityFolderHelper.setFilePermissionsMode(keyFile.toPath(), 0400);
        assertEquals(0100400, SecurityFolderHelper.getFilePermissionsMode(keyFile.toPath()));
        assertThrows(IllegalStateException.class, () -> SecurityFolderHelper.createKeyFile(keyFile));
    }

    @Test
    void keyFileRefusedInFolderReadableByOthers(@TempDir Path dir) throws Exception {
        Files.setPosixFilePermissions(dir, SecurityFolderHelper.PERMISSIONS_MODE_755);
        File keyFile = dir.resolve("master.key").toFile();

        // With the folder at 755 creation fails and leaves no file behind.
        assertThrows(RuntimeException.class, () -> SecurityFolderHelper.createKeyFile(keyFile));
        assertFalse(keyFile.exists());
    }
}
