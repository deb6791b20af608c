/*
 * Runs RSAKeyParser and RSASigner against three RSA key pairs read from classpath resources: an
 * encrypted PEM, a non-encrypted PEM and a plain key. Each positive test parses the private key,
 * signs a fixed byte array with SHA-1, checks the signature size, parses the public key, verifies
 * the signature and checks the pair. Four negative tests pass verifyRSAKeyPair a wrong passphrase,
 * a public key from another pair, or text that is not a key at all. Each expects the same message,
 * "Failed to verify key pair", whatever the cause.
 */
package org.jalrenor.security.crypto.signing.rsa;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

class RSAKeyParserTest {

    @Test
    public void testSignDataWithEncryptedRSApem() throws Exception {
        // Passphrase that decrypts the encrypted private key resource; the wrong-password test
        // reuses this resource with a different value.
        String passphrase = "password";
        String encryptedRSAPem = IOUtils.toString(getClass().getResourceAsStream(
                "/rsa/encrypted_private"), Charsets.UTF_8);
        String pub = IOUtils.toString(getClass().getResourceAsStream("/rsa/encrypted_public"), Charsets.UTF_8);


        //parse private key
        PrivateKey privateKey = RSAKeyParser.parsePrivateKey(encryptedRSAPem, passphrase);
        assertNotNull(privateKey);
        // getAlgorithm must report "RSA", because the key goes straight into RSASigner next.
        assertEquals("RSA", privateKey.getAlgorithm());

        // getBytes() uses the platform charset, which does not matter here because the same array
        // is both signed and verified. RSA signature length equals the modulus size in bytes, so
        // the 256-byte check means a 2048-bit key: 2048 / 8 = 256.
        byte[] dataToSign = "myVeryImportantData".getBytes();

        //sign this data with RSAwithSHA1
        byte[] signature = RSASigner.signDataWithSha1(dataToSign, privateKey);

        //make sure signature is 256 bytes
        assertEquals(256, signature.length);

        // The public resource is parsed without a passphrase, since parsePublicKey takes only the
        // PEM text.
        PublicKey publicKey = RSAKeyParser.parsePublicKey(pub);
        assertEquals("RSA", publicKey.getAlgorithm());

        //verify signature
        RSASigner.verifySha1Signature(signature, dataToSign, publicKey);

        //verify pair
        RSAKeyParser.verifyRSAKeyPair(encryptedRSAPem, pub, passphrase);
    }

    @Test
    public void testSignDataNonEncryptedRSApem() throws Exception {
        // A null passphrase is passed for a private key that is not encrypted, so parsePrivateKey
        // has to accept null in that case.
        String passphrase = null;
        String encryptedRSAPem = IOUtils.toString(getClass().getResourceAsStream(
                "/rsa/non_encrypted_private"), Charsets.UTF_8);
        String pub = IOUtils.toString(getClass().getResourceAsStream("/rsa/non_encrypted_public"), Charsets.UTF_8);


        //parse private key
        PrivateKey privateKey = RSAKeyParser.parsePrivateKey(encryptedRSAPem, passphrase);
        assertNotNull(privateKey);
        assertEquals("RSA", privateKey.getAlgorithm());

        byte[] dataToSign = "myVeryImportantData".getBytes();

        //sign this data with RSAwithSHA1
        byte[] signature = RSASigner.signDataWithSha1(dataToSign, privateKey);

        //make sure signature is 256 bytes
        assertEquals(256, signature.length);

        PublicKey publicKey = RSAKeyParser.parsePublicKey(pub);
        assertEquals("RSA", publicKey.getAlgorithm());

        //verify signature
        RSASigner.verifySha1Signature(signature, dataToSign, publicKey);

        //verify pair
        RSAKeyParser.verifyRSAKeyPair(encryptedRSAPem, pub, passphrase);
    }

    @Test
    public void testSignDataWithRSAKey() throws Exception {
        // Only the resources differ from the non-encrypted test, so this covers a second
        // unencrypted key layout through the same calls.
        String passphrase = null;
        String encryptedRSAPem = IOUtils.toString(getClass().getResourceAsStream(
                "/rsa/private"), Charsets.UTF_8);
        String pub = IOUtils.toString(getClass().getResourceAsStream("/rsa/public"), Charsets.UTF_8);


        //parse private key
        PrivateKey privateKey = RSAKeyParser.parsePrivateKey(encryptedRSAPem, passphrase);
        assertNotNull(privateKey);
        assertEquals("RSA", privateKey.getAlgorithm());

        byte[] dataToSign = "myVeryImportantData".getBytes();

        //sign this data with RSAwithSHA1
        byte[] signature = RSASigner.signDataWithSha1(dataToSign, privateKey);

        //make sure signature is 256 bytes
        assertEquals(256, signature.length);

        PublicKey publicKey = RSAKeyParser.parsePublicKey(pub);
        assertEquals("RSA", publicKey.getAlgorithm());

        //verify signature
        RSASigner.verifySha1Signature(signature, dataToSign, publicKey);

        //verify pair
        RSAKeyParser.verifyRSAKeyPair(encryptedRSAPem, pub, passphrase);
    }

    @Test
    public void testParsePrivateWithWrongPassword() throws IOException {
        // The wrong passphrase must make verifyRSAKeyPair fail at decryption, which reports the
        // same message as a key mismatch.
        String passphrase = "not_the_password";
        String encryptedRSAPem = IOUtils.toString(getClass().getResourceAsStream(
                "/rsa/encrypted_private"), Charsets.UTF_8);
        String pub = IOUtils.toString(getClass().getResourceAsStream("/rsa/encrypted_public"), Charsets.UTF_8);

        // fail throws an AssertionError subtype, which is an Error rather than an Exception. The
        // catch below therefore does not swallow it, and a call that fails to throw still fails
        // the test.
        try {
            RSAKeyParser.verifyRSAKeyPair(encryptedRSAPem, pub, passphrase);
            fail("Method didn't throw, private RSA parsing should fail because of a wrong password");
        } catch (Exception e) {
            // Only the message is compared, so any exception type carrying this text satisfies the
            // test.
            assertEquals("Failed to verify key pair", e.getMessage());
        }
    }

    @Test
    public void testParsePrivateWithWrongPublic() throws IOException {
        // The private key comes from the plain pair and the public key from the encrypted pair, so
        // both parse but do not belong together.
        String passphrase = null;
        String encryptedRSAPem = IOUtils.toString(getClass().getResourceAsStream(
                "/rsa/private"), Charsets.UTF_8);
        String pub = IOUtils.toString(getClass().getResourceAsStream("/rsa/encrypted_public"), Charsets.UTF_8);

        try {
            RSAKeyParser.verifyRSAKeyPair(encryptedRSAPem, pub, passphrase);
            fail("Method didn't throw, key-pair is matching when it should not");
        } catch (Exception e) {
            assertEquals("Failed to verify key pair", e.getMessage());
        }
    }

    @Test
    public void testParseInvalidPrivate() throws IOException {
        String passphrase = null;
        // Text with no PEM structure checks that parse failures surface through verifyRSAKeyPair
        // with the same message, not as a separate parsing error.
        String encryptedRSAPem = "NOT A PRIVATE";
        String pub = IOUtils.toString(getClass().getResourceAsStream("/rsa/encrypted_public"), Charsets.UTF_8);

        try {
            RSAKeyParser.verifyRSAKeyPair(encryptedRSAPem, pub, passphrase);
            fail("Method didn't throw, key-pair is matching when it should not");
        } catch (Exception e) {
            assertEquals("Failed to verify key pair", e.getMessage());
        }
    }

    @Test
    public void testParseInvalidPublic() throws IOException {
        String passphrase = null;
        String encryptedRSAPem = IOUtils.toString(getClass().getResourceAsStream(
                "/rsa/private"), Charsets.UTF_8);
        // This mirrors the previous test on the public side: a valid private key paired with
        // unparseable public text must produce the same failure message.
        String pub = "NOT A PUBLIC";

        try {
            RSAKeyParser.verifyRSAKeyPair(encryptedRSAPem, pub, passphrase);
            fail("Method didn't throw, key-pair is matching when it should not");
        } catch (Exception e) {
            assertEquals("Failed to verify key pair", e.getMessage());
        }
    }
}
