/*
 * Feeds key files from test resources to BytesEncrypterHelper.addEncrypterForKeyFile and counts
 * how many encrypters it appends to the supplied list. A valid key file gives one, while a
 * corrupted file, a bad checksum or an empty file gives none.
 */
package org.jalrenor.security.crypto.encrypter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jalrenor.common.ResourceUtils;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class BytesEncrypterHelperTest {

    @Test
    void testAddEncrypterForValidKeyFile() {
        List<BytesEncrypterBase> files = addEncrypterForKeyFileHelper("/keys/artifactory.key");
        Assertions.assertEquals(1, files.size());
    }

    @Test
    void testAddEncrypterForInvalidKeyFile() {
        List<BytesEncrypterBase> files = addEncrypterForKeyFileHelper("/keys/corrupted.key.1");
        // The corrupted cases expect the helper to skip the file quietly; a thrown exception would
        // fail the test instead of leaving a count of zero.
        Assertions.assertEquals(0, files.size());
    }

    @Test
    void testAddEncrypterForInvalidCheckSum() {
        List<BytesEncrypterBase> files = addEncrypterForKeyFileHelper("/keys/corrupted.key.2");
        Assertions.assertEquals(0, files.size());
    }

    @Test
    void testAddEncrypterForEmptyKeyFile() {
        List<BytesEncrypterBase> files = addEncrypterForKeyFileHelper("/keys/corrupted.key.empty");
        Assertions.assertEquals(0, files.size());
    }

    private List<BytesEncrypterBase> addEncrypterForKeyFileHelper(String pathToFile) {
        // A fresh list per call keeps each case's count independent of the others.
        List<BytesEncrypterBase> files = new ArrayList<>();
        File resourceAsFile = ResourceUtils.getResourceAsFile(pathToFile);
        BytesEncrypterHelper.addEncrypterForKeyFile(files, resourceAsFile);
        return files;
    }
}
