/*
 * Tests the key helpers. waitForKey takes either a supplier of an optional string or a File, and
 * waitUntilKeyIsAvailable polls a BooleanSupplier until it answers true or the timeout passes.
 * initKey writes a key file that readKeyFromFile reads back. Each waiting case runs once with the
 * name "master" and once with "join", and both names expect the same results. Mockito mocks
 * replace File and BooleanSupplier, so no real key file is needed, and waitForKey gets a wait of 0
 * so that failing cases throw at once.
 */
package org.jalrenor.security.common;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.atLeast;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class KeyUtilsTest {

    @Test
    void waitForKeyWhenNotExist() {
        Supplier<Optional<String>> supplier = () -> Optional.ofNullable(null);
        // An empty Optional with no wait time ends in IllegalStateException rather than returning
        // null.
        assertThrows(IllegalStateException.class, () -> KeyUtils.waitForKey("master", 0, supplier));
    }

    @Test
    void waitForKeyWhenExist() {
        // A present hex string is returned unchanged; the non-hex and empty cases below throw
        // instead.
        String key = "87f63ab330dc8ede6e508a3ca1f3282a";
        Supplier<Optional<String>> supplier = () -> Optional.of(key);
        String returnedKey = KeyUtils.waitForKey("master", 0, supplier);
        assertEquals(key, returnedKey);
    }

    @Test
    void waitForKeyWithFileWhenNotExist() {
        File file = mock(File.class);
        when(file.exists()).thenReturn(false);
        // A File whose exists() answers false makes waitForKey throw; in the next test true lets
        // it return normally, which is the whole check.
        assertThrows(IllegalStateException.class, () -> KeyUtils.waitForKey("master", 0, file));
    }

    @Test
    void waitForKeyWithFileWhenExist() {
        File file = mock(File.class);
        when(file.exists()).thenReturn(true);
        KeyUtils.waitForKey("master", 0, file);
    }

    @Test
    void testWaitUntilKeyIsAvailable() {
        BooleanSupplier booleanSupplier = mock(BooleanSupplier.class);
        // Seven false answers then true; Mockito repeats the last stubbed answer, so the eighth
        // and later calls all return true.
        when(booleanSupplier.getAsBoolean())
                .thenReturn(false)
                .thenReturn(false)
                .thenReturn(false)
                .thenReturn(false)
                .thenReturn(false)
                .thenReturn(false)
                .thenReturn(false)
                .thenReturn(true);
        boolean keyExist = KeyUtils.waitUntilKeyIsAvailable("master", 5_000, booleanSupplier, 0);
        assertTrue(keyExist);
        // Nine calls are expected, one more than the eighth call that first answers true.
        verify(booleanSupplier, times(9)).getAsBoolean();
    }

    @Test
    void testWaitUntilKeyIsAvailableTimeout() {
        BooleanSupplier booleanSupplier = mock(BooleanSupplier.class);
        when(booleanSupplier.getAsBoolean())
                .thenReturn(false);
        // The supplier never answers true, so the 1500 ms timeout must run out and the method
        // returns false.
        boolean keyExist = KeyUtils.waitUntilKeyIsAvailable("master", 1_500, booleanSupplier, 0);
        assertFalse(keyExist);
        // The exact number of polls depends on timing, so only a lower bound of two is checked.
        verify(booleanSupplier, atLeast(2)).getAsBoolean();
    }


    @Test
    void joinWaitForKeyWhenNotExist() {
        Supplier<Optional<String>> supplier = () -> Optional.ofNullable(null);
        assertThrows(IllegalStateException.class, () -> KeyUtils.waitForKey("join", 0, supplier));
    }

    @Test
    void joinWaitForKeyWhenExist() {
        String key = "87f63ab330dc8ede6e508a3ca1f3282a";
        Supplier<Optional<String>> supplier = () -> Optional.of(key);
        String returnedKey = KeyUtils.waitForKey("join", 0, supplier);
        assertEquals(key, returnedKey);
    }

    @Test
    void nonHexEncodedKeyThrows() {
        String key = "notHexEncoded";
        Supplier<Optional<String>> supplier = () -> Optional.of(key);
        // A present key that is not hex is rejected with IllegalStateException, the same exception
        // as a missing key.
        assertThrows(IllegalStateException.class, () -> KeyUtils.waitForKey("join", 0L, supplier));
    }

    @Test
    void emptyKeyThrows() {
        String key = "";
        Supplier<Optional<String>> supplier = () -> Optional.of(key);
        // An empty string counts as present in the Optional but is still rejected.
        assertThrows(IllegalStateException.class, () -> KeyUtils.waitForKey("join", 0L, supplier));
    }

    @Test
    void joinWaitForKeyWithFileWhenNotExist() {
        File file = mock(File.class);
        when(file.exists()).thenReturn(false);
        assertThrows(IllegalStateException.class, () -> KeyUtils.waitForKey("join", 0, file));
    }

    @Test
    void joinWaitForKeyWithFileWhenExist() {
        File file = mock(File.class);
        when(file.exists()).thenReturn(true);
        KeyUtils.waitForKey("join", 0, file);
    }

    @Test
    void joinWaitUntilKeyIsAvailable() {
        BooleanSupplier booleanSupplier = mock(BooleanSupplier.class);
        when(booleanSupplier.getAsBoolean())
                .thenReturn(false)
                .thenReturn(false)
                .thenReturn(false)
                .thenReturn(false)
                .thenReturn(false)
                .thenReturn(false)
                .thenReturn(false)
                .thenReturn(true);
        boolean keyExist = KeyUtils.waitUntilKeyIsAvailable("join", 5000L, booleanSupplier, 0);
        assertTrue(keyExist);
        // Same count rule as the "master" case: nine calls, with the eighth being the first to
        // answer true.
        verify(booleanSupplier, times(9)).getAsBoolean();
    }

    @Test
    void joinWaitUntilKeyIsAvailableTimeout() {
        BooleanSupplier booleanSupplier = mock(BooleanSupplier.class);
        when(booleanSupplier.getAsBoolean())
                .thenReturn(false);
        boolean keyExist = KeyUtils.waitUntilKeyIsAvailable("join", 1500L, booleanSupplier, 0);
        assertFalse(keyExist);
        verify(booleanSupplier, atLeast(2)).getAsBoolean();
    }

    @Test
    void initKeyWritesHexFileThatReadsBackTrimmed(@TempDir File dir) throws Exception {
        String key = "87f63ab330dc8ede6e508a3ca1f3282a";
        // The "security" subfolder does not exist yet, so initKey has to create it before writing
        // the file.
        File keyFile = new File(dir, "security/join.key");
        KeyUtils.initKey(keyFile, key);
        assertEquals(key, KeyUtils.readKeyFromFile(keyFile));
        // The key file must be readable and writable by its owner only; reading POSIX permissions
        // needs a file system that supports them.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(keyFile.toPath())));

        // Rewriting the file with a trailing newline checks that readKeyFromFile trims whitespace
        // and still returns the bare key.
        Files.writeString(keyFile.toPath(), key + "\n");
        assertEquals(key, KeyUtils.readKeyFromFile(keyFile));
    }
}
