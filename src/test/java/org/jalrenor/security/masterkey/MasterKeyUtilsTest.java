/*
 * Checks that writing a master key creates the missing parent folder and stores the hex text as
 * given. A wrapper read back from the file must have the same fingerprint as one built from the
 * string.
 */
package org.jalrenor.security.masterkey;

import java.io.File;
import java.nio.file.Files;

import org.jalrenor.security.crypto.EncryptionWrapperFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MasterKeyUtilsTest {

    @Test
    void initMasterKeyWritesFileReadBackToSameFingerprint(@TempDir File dir) throws Exception {
        // A 256-bit key (made with openssl rand -hex 32) must be written and read back whole.
        String key = "0a2744ab15d236ea23b788a0e438e21d967e7b480e8c11ff82d7bfa584a0789b";
        File keyFile = new File(dir, "security/master.key");
        MasterKeyUtils.initMasterKey(keyFile, key);
        // The file content equals the key exactly, with no added newline.
        assertEquals(key, Files.readString(keyFile.toPath()));
        assertEquals(EncryptionWrapperFactory.aesKeyWrapperFromString(key).getFingerprint(),
            EncryptionWrapperFactory.aesKeyWrapperFromFile(keyFile).getFingerprint());
    }
}
