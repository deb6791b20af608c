/*
 * Signs one fixed string with the private key resource in each of GpgSigner's signing forms,
 * checks the armored header of the output, then verifies it against the public key resource with
 * verifyFile. Every test depends on the two classpath resources being a matching pair. Detached
 * forms are passed to verifyFile whole. The clear-signed form embeds the content, so its trailing
 * signature block is cut out before verifying.
 */
package org.jalrenor.security.crypto.signing.gpg;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.iostreams.streams.in.StringInputStream;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class GpgSignerTest {

    @Test
    void signSimpleContent() throws Exception {
        String privateKey = IOUtils.toString(getClass().getResourceAsStream("/private_key.txt"), Charsets.UTF_8);
        // The three-argument overload yields a detached armored signature, so only the signature
        // text comes back and the content must be supplied again when verifying.
        String signature = GpgSigner.signFile(privateKey, "<gpg-passphrase>", new StringInputStream("contenttosign"));
        Assertions.assertNotNull(signature);
        Assertions.assertTrue(signature.startsWith("-----BEGIN PGP SIGNATURE-----"), "Unexpected signature: " + signature);

        // verify the signature
        String publicKey = IOUtils.toString(getClass().getResourceAsStream("/public_key.txt"), Charsets.UTF_8);

        Assertions.assertTrue(GpgSigner.verifyFile(publicKey, signature, new StringInputStream("contenttosign")));
    }

    @Test
    void signSimpleContentWithDifferentMethodSignature() throws Exception {
        String privateKey = IOUtils.toString(getClass().getResourceAsStream("/private_key.txt"), Charset.defaultCharset());
        // Passing false selects the same detached form as the three-argument overload, which the
        // identical prefix assertion below confirms.
        String signature = GpgSigner.signFile(privateKey, "<gpg-passphrase>", false,
                new StringInputStream("contenttosign"));
        Assertions.assertNotNull(signature);
        Assertions.assertTrue(signature.startsWith("-----BEGIN PGP SIGNATURE-----"), "Unexpected signature: " + signature);

        // verify the signature
        String publicKey = IOUtils.toString(getClass().getResourceAsStream("/public_key.txt"), Charset.defaultCharset());

        Assertions.assertTrue(GpgSigner.verifyFile(publicKey, signature, new StringInputStream("contenttosign")));
    }

    @Test
    void testSignFile() throws Exception {

        String privateKey = IOUtils.toString(getClass().getResourceAsStream("/private_key.txt"), Charsets.UTF_8);
        String fileContent = "contenttosign";
        // Passing true yields a clear-signed message whose body holds the signed content followed
        // by the signature block.
        String signature = GpgSigner.signFile(privateKey, "<gpg-passphrase>", true,
                new StringInputStream(fileContent));
        Assertions.assertNotNull(signature);
        // The header lines are joined with the platform line separator, so the expected prefix is
        // built from SystemUtils.LINE_SEPARATOR rather than a fixed newline; on Windows this means
        // CRLF.
        Assertions.assertTrue(signature.startsWith("-----BEGIN PGP SIGNED MESSAGE-----" +
                SystemUtils.LINE_SEPARATOR + "Hash: SHA256" + SystemUtils.LINE_SEPARATOR), "Unexpected signature: " + signature);

        Assertions.assertTrue(signature.contains(fileContent));

        // verify the signature
        String publicKey = IOUtils.toString(getClass().getResourceAsStream("/public_key.txt"), Charset.defaultCharset());

        // substringAfter cuts at the first occurrence of the content, leaving only the trailing
        // signature block, which verifyFile treats like a detached signature.
        String gpgSig = StringUtils.substringAfter(signature, fileContent);

        Assertions.assertTrue(GpgSigner.verifyFile(publicKey, gpgSig, new StringInputStream(fileContent)));
    }

    @Test
    public void testSignContentAndWriteToOutputStream() throws Exception {
        String privateKey = IOUtils.toString(getClass().getResourceAsStream("/private_key.txt"), Charset.defaultCharset());
        final StringBuilder result = new StringBuilder();

        // The anonymous OutputStream collects whatever the method writes, so the streamed output
        // can be checked like the returned strings in the other tests.
        GpgSigner.signContentAndWriteToOutputStream(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                // Each byte becomes one char, which only reproduces the text because armored
                // output is ASCII; multibyte characters would be split.
                result.append((char) b);
            }
        }, privateKey, "<gpg-passphrase>", new StringInputStream("contenttosign"));

        String signature = result.toString();

        Assertions.assertTrue(StringUtils.isNotBlank(signature));
        Assertions.assertTrue(signature.startsWith("-----BEGIN PGP SIGNATURE-----"), "Unexpected signature: " + signature);

        // verify the signature
        String publicKey = IOUtils.toString(getClass().getResourceAsStream("/public_key.txt"), Charset.defaultCharset());
        Assertions.assertTrue(GpgSigner.verifyFile(publicKey, signature, new StringInputStream("contenttosign")));
    }
}
