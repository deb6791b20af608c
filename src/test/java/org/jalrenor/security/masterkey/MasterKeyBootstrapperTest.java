/*
 * Drives the master-key bootstrap through a subclass that supplies an in-memory storage, a chosen
 * key file and a capture of the published wrapper. A first run with no file and empty storage
 * creates a key, writes it to the file and registers its fingerprint. A later run with that file
 * reuses it, while a run with a different key file fails with a mismatch and changes nothing.
 */
package org.jalrenor.security.masterkey;

import java.io.File;

import org.jalrenor.security.crypto.EncryptionWrapper;
import org.jalrenor.security.crypto.EncryptionWrapperFactory;
import org.jalrenor.security.masterkey.status.MasterKeyStatus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MasterKeyBootstrapperTest {

    /**
     * The storage the library's caller hands in, kept in memory.
     */
    static class MemoryStorage implements MasterKeyStorage {
        /**
         * Holds at most one status; null until the first insert.
         */
        MasterKeyStatus stored;

        /**
         * True only when a status is stored and its kid equals the given one.
         */
        public boolean isKeyExists(String kid) {
            return stored != null && stored.getKid().equals(kid);
        }

        public boolean insertMasterKey(MasterKeyStatus keyStatus) {
            // Overwrites any earlier status and always reports success.
            stored = keyStatus;
            return true;
        }

        public MasterKeyStatus getMasterKeyInfo() {
            return stored;
        }
    }

    static class Bootstrapper extends MasterKeyBootstrapper {
        final File keyFile;
        EncryptionWrapper published;

        Bootstrapper(MasterKeyStorage storage, File keyFile) {
            this.masterKeyService = storage;
            this.keyFile = keyFile;
        }

        protected String getServiceName() {
            return "test-service";
        }

        protected File getMasterKeyFile() {
            return keyFile;
        }

        /**
         * Records the wrapper instead of publishing it, so tests can read its fingerprint; stays
         * null if the bootstrap fails first.
         */
        protected void setMasterKeyEncryptionWrapper(EncryptionWrapper masterKeyWrapper) {
            published = masterKeyWrapper;
        }

        protected EncryptionWrapper generateNewMasterKey() {
            return EncryptionWrapperFactory.createAesKeyFile();
        }

        protected long getWaitForKeyTimeoutValue() {
            return 0;
        }
    }

    @Test
    void firstRunRegistersAndSavesKeyThenAnotherKeyFileIsAMismatch(@TempDir File dir) throws Exception {
        MemoryStorage storage = new MemoryStorage();
        Bootstrapper first = new Bootstrapper(storage, new File(dir, "etc/master.key"));
        first.handleMasterKey();
        String fingerprint = first.published.getFingerprint();
        assertEquals(fingerprint, storage.stored.getKid());
        // The same fingerprint must appear in the published wrapper, the stored kid and the saved
        // file.
        assertEquals(fingerprint, EncryptionWrapperFactory.aesKeyWrapperFromFile(first.keyFile).getFingerprint());

        // A later run with the saved file matches the stored fingerprint.
        Bootstrapper again = new Bootstrapper(storage, first.keyFile);
        again.handleMasterKey();
        assertEquals(fingerprint, again.published.getFingerprint());

        File otherKey = new File(dir, "other.key");
        MasterKeyUtils.saveMasterKeyToFile(otherKey, EncryptionWrapperFactory.createAesKeyFile());
        Bootstrapper second = new Bootstrapper(storage, otherKey);
        RuntimeException e = assertThrows(RuntimeException.class, second::handleMasterKey);
        assertTrue(e.getMessage().contains("mismatch"));
        // Nothing was published, and the stored kid is still the first run's.
        assertNull(second.published);
        assertEquals(fingerprint, storage.stored.getKid());
    }
}
