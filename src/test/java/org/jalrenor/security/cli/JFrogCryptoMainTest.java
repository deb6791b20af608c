/*
 * Tests the command-line crypto tool by calling its static execute method with argument arrays and
 * checking the exit code it returns, plus, for genkey, encrypt and decrypt, the text it writes.
 * Each helper first calls clearMain to reset the tool's static fields, then may swap in a reader
 * over a string as input and a buffered writer over a StringWriter as output. Because execute
 * works on static fields, a value left by one call could otherwise carry over into the next.
 * Generated keys are checked in two ways: by parsing the two-line text output in
 * verifyPrivatePublicOut, or by loading a written key file and checking the RSA modulus size in
 * assertKeyFile.
 */
package org.jalrenor.security.cli;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.jalrenor.common.ResourceUtils;
import org.jalrenor.security.crypto.DecodedKeyPair;
import org.jalrenor.security.crypto.EncodedKeyPair;
import org.jalrenor.security.crypto.result.DecryptionStatusHolder;
import org.jalrenor.security.file.SecurityFolderHelper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class JFrogCryptoMainTest {

    /**
     * Saved once at class load so resetRedirect can put the real streams back after all tests have
     * run.
     */
    private final static PrintStream out = System.out;
    private final static PrintStream err = System.err;

    @BeforeAll
    static void redirectOut() {
        // Null streams discard help and error text for the whole class, so tests that need output
        // pass their own writer instead.
        System.setOut(new PrintStream(new NullOutputStream()));
        System.setErr(new PrintStream(new NullOutputStream()));
    }

    @AfterAll
    static void resetRedirect() {
        System.setOut(out);
        System.setErr(err);
    }

    /**
     * Missing or wrong command or option -> non-zero error code
     */
    @Test
    void testWrongCommand() {
        // No command gives 41, an unknown command gives 42, and an unknown option on a known
        // command gives 43.
        assertEquals(41, testExecute());
        assertEquals(42, testExecute("nope"));
        assertEquals(43, testExecute("genkey", "-nope"));
    }

    /**
     * No error -> 0
     */
    @Test
    void testHelp() {
        assertEquals(0, testExecute("help"));
        assertEquals(0, testExecute("help", "genkey"));
        assertEquals(0, testExecute("help", "encrypt"));
        assertEquals(0, testExecute("help", "decrypt"));
        assertEquals(0, testExecute("help", "convert"));

        // Help for a command name that does not exist fails with 44 rather than 0.
        assertEquals(44, testExecute("help", "none"));
    }

    /**
     * No error -> 0, wrong option -> non-zero error code
     */
    @Test
    void testGenKey() {

        // The nanoTime suffix gives each run its own folder, and the finally block deletes it even
        // when an assertion fails.
        String tempSecFolder = "/tmp/secTest" + System.nanoTime();
        try {
            assertEquals(0, testExecute("genkey"));

            // No --size is passed, so the check expects 2048 as the genkey default.
            int keySize = 2048;
            StringWriter out = new StringWriter();
            // With outWriter set and no -o, genkey writes the encoded pair to that writer, which
            // verifyPrivatePublicOut then parses.
            assertEquals(0, testExecuteWithOut(out, "genkey"));
            verifyPrivatePublicOut(keySize, out.toString());

            // A non-numeric size value gives 45, a different code from the 43 for an unknown
            // option.
            assertEquals(45, testExecute("genkey", "--size", "toto"));

            keySize = 1024;
            out = new StringWriter();
            assertEquals(0, testExecuteWithOut(out, "genkey", "-s", "" + keySize));
            verifyPrivatePublicOut(keySize, out.toString());

            keySize = 2048;
            out = new StringWriter();
            assertEquals(0, testExecuteWithOut(out, "genkey", "--size", "" + keySize));
            verifyPrivatePublicOut(keySize, out.toString());

            // 678 is accepted as a size, and "-o -" names standard output explicitly, so the text
            // still lands in the StringWriter; the length check then needs 339 < private line
            // length < 678.
            keySize = 678;
            out = new StringWriter();
            assertEquals(0, testExecuteWithOut(out, "genkey", "--size", "" + keySize, "-o", "-"));
            verifyPrivatePublicOut(keySize, out.toString());

            keySize = 2048;
            String fileName = tempSecFolder + "/keyTest.key";
            // The -v flag does not change the result; assertKeyFile reloads the file and expects
            // the default 2048-bit modulus.
            assertEquals(0, testExecute("genkey", "-v", "-o", fileName));
            assertKeyFile(fileName, keySize);

            keySize = 1024;
            fileName = tempSecFolder + "/keyTest2.key";
            // Options are accepted in either order, here -o before -s.
            assertEquals(0, testExecute("genkey", "-o", fileName, "-s", "" + keySize));
            assertKeyFile(fileName, keySize);
        } finally {
            FileUtils.deleteQuietly(new File(tempSecFolder));
        }
    }

    /**
     * No error -> 0
     */
    @Test
    void testEncrypt() {

        String tempSecFolder = "/tmp/secTest" + System.nanoTime();
        try {

            assertEquals(46, testExecute("encrypt"));
            // --size belongs to genkey, so for encrypt it counts as an unknown option and gives
            // 43.
            assertEquals(43, testExecute("encrypt", "--size", "toto"));

            int keySize = 2048;
            String fileName = tempSecFolder + "/keyTest.key";
            // These calls run before genkey creates the key file: -k alone gives 48, while -k with
            // an input file or inline data gives 53.
            assertEquals(48, testExecute("encrypt", "-k", fileName));
            String testDataFile = tempSecFolder + "/testDataFile.txt";
            assertEquals(53, testExecute("encrypt", "-k", fileName, "-i", testDataFile));
            assertEquals(53, testExecute("encrypt", "--key", fileName, "-d", "testdata"));
            assertEquals(0, testExecute("genkey", "-o", fileName));
            assertKeyFile(fileName, keySize);

            // The key now exists but the input file still does not, which gives 56; inline data
            // with the same key succeeds.
            assertEquals(56, testExecute("encrypt", "-k", fileName, "--input-file", testDataFile));
            assertEquals(0, testExecute("encrypt", "--key", fileName, "--data", "testdata"));
        } finally {
            FileUtils.deleteQuietly(new File(tempSecFolder));
        }
    }

    /**
     * decrypt gives back, line by line, what encrypt gave for standard input; its check mode
     * answers 0 for data of the key, 4 for data of another key and 3 for data in no key's format.
     * The key files are fixed, so the encrypted data is too.
     */
    @Test
    void testDecrypt() {
        String keyFile = ResourceUtils.getResourceAsFile("/sec_test4/artifactory.key").getPath();
        String otherKeyFile = ResourceUtils.getResourceAsFile("/sec_test4/artifactory.key.1").getPath();
        StringWriter encrypted = new StringWriter();
        // "-d -" takes the data from inReader, and each input line yields one encrypted output
        // line ending in CRLF, so the two input lines split into exactly two parts.
        assertEquals(0, testExecuteWithInOut("secret\nother\n", encrypted, "encrypt", "-k", keyFile, "-d", "-"));
        String[] lines = encrypted.toString().split("\r\n");
        assertEquals(2, lines.length);

        StringWriter decrypted = new StringWriter();
        // "-i -" reads the whole encrypted text back from inReader, and the decrypted lines also
        // come out CRLF-terminated.
        assertEquals(0, testExecuteWithInOut(encrypted.toString(), decrypted, "decrypt", "-k", keyFile, "-i", "-"));
        assertEquals("secret\r\nother\r\n", decrypted.toString());
        // In check mode (-c) the exit code classifies the data instead of printing it.
        assertEquals(0, testExecute("decrypt", "-c", "-k", keyFile, "-d", lines[0]));
        assertEquals(4, testExecute("decrypt", "-c", "-k", otherKeyFile, "-d", lines[0]));
        assertEquals(3, testExecute("decrypt", "-c", "-k", keyFile, "-d", "secret"));
    }

    private void verifyPrivatePublicOut(int keySize, String outString) {
        // The private key line must start with "JR" and the public key line with "JU".
        assertEquals("JR", outString.substring(0, 2));

        // The first newline ends the private key line, and its length must fall strictly between
        // keySize/2 and keySize characters; for 2048 that is between 1024 and 2048.
        int endPrivate = outString.indexOf("\n");
        assertTrue(endPrivate > keySize / 2,
                "Encoded private key too small. Should be bigger than " + (keySize / 2) + " and it is " + endPrivate);
        assertTrue(endPrivate < keySize,
                "Encoded private key too big. Should be smaller than " + keySize + " and it is " + endPrivate);

        assertEquals("JU", outString.substring(endPrivate + 1, endPrivate + 3));

        // The public part runs from just after the first newline to one character before the end,
        // leaving out the output's final character.
        EncodedKeyPair encodedKeyPair = new EncodedKeyPair(
                outString.substring(0, endPrivate),
                outString.substring(endPrivate + 1, outString.length() - 1)
        );

        DecryptionStatusHolder statusHolder = new DecryptionStatusHolder();
        // The status holder records whether decoding needed a fallback; keys written in clear text
        // are expected to decode without one.
        DecodedKeyPair decodedKeyPair = encodedKeyPair.decode(null, statusHolder);
        assertFalse(statusHolder.hadFallback(), "Clear text key no need for fallbacks");
        // Building a real KeyPair shows that the printed text is usable, not merely shaped right.
        KeyPair keyPair = decodedKeyPair.createKeyPair();
        assertNotNull(keyPair);
    }

    private void assertKeyFile(String fileName, int keySize) {

        File keyFile = new File(fileName);
        assertTrue(keyFile.exists());
        KeyPair keyPair = SecurityFolderHelper.getKeyPairFromFile(keyFile);
        assertNotNull(keyPair);
        PublicKey publicKey = keyPair.getPublic();
        assertEquals("RSA", publicKey.getAlgorithm());
        assertTrue(publicKey instanceof RSAPublicKey);
        RSAPublicKey rsaKey = (RSAPublicKey) publicKey;
        // Both the public and the private modulus must have exactly the requested bit length.
        assertEquals(rsaKey.getModulus().bitLength(), keySize);
        assertEquals(((RSAPrivateKey) keyPair.getPrivate()).getModulus().bitLength(), keySize);
    }

    public void testDecryptOfNewFormattedKeys() {
    }

    public void testDecryptOfNewFormattedData() {
    }

    public void testDecryptOfNewRandomFormattedData() {
    }

    private int testExecuteWithIn(String inData, String... args) {
        clearMain();
        JFrogCryptoMain.inReader = new BufferedReader(new StringReader(inData));
        return JFrogCryptoMain.execute(args);
    }

    private int testExecuteWithInOut(String inData, StringWriter out, String... args) {
        clearMain();
        JFrogCryptoMain.inReader = new BufferedReader(new StringReader(inData));
        // The caller reads the StringWriter after execute returns, so text reaches it only if
        // execute flushes or closes this BufferedWriter.
        JFrogCryptoMain.outWriter = new BufferedWriter(out);
        return JFrogCryptoMain.execute(args);
    }

    private int testExecuteWithOut(StringWriter out, String... args) {
        clearMain();
        JFrogCryptoMain.outWriter = new BufferedWriter(out);
        return JFrogCryptoMain.execute(args);
    }

    private int testExecute(String... args) {
        clearMain();
        return JFrogCryptoMain.execute(args);
    }

    /**
     * Puts each static field listed here back to null or false, so every execute call starts from
     * the same state whichever test ran before.
     */
    private void clearMain() {
        JFrogCryptoMain.parse = null;
        JFrogCryptoMain.current = null;
        JFrogCryptoMain.verbose = false;
        JFrogCryptoMain.keyFile = null;
        JFrogCryptoMain.error = null;
        JFrogCryptoMain.outFile = null;
        JFrogCryptoMain.outWriter = null;
        JFrogCryptoMain.inFile = null;
        JFrogCryptoMain.inReader = null;
    }
}
