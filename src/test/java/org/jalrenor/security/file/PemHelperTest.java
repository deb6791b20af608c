/*
 * Round-trips an RSA key pair and a self-signed certificate through PEM, both via files and via
 * in-memory PEM strings. It also checks that reading a certificate together with its private key
 * fails unless both parts are present. Keys are compared by their encoded bytes, which shows the
 * same key material came back.
 */
package org.jalrenor.security.file;

import java.io.File;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import org.jalrenor.security.crypto.JFrogCryptoHelper;
import org.jalrenor.security.ssl.CertificateHelper;
import org.jalrenor.security.ssl.CertificateKeyHolder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class PemHelperTest {
    /**
     * Generated once when the class loads and shared by both tests, so key generation runs only
     * once per class.
     */
    private static final KeyPair KEY_PAIR = JFrogCryptoHelper.generateKeyPair();

    private static Certificate certificate() throws Exception {
        // A self-signed root over the shared pair; the tests need only a valid certificate to save
        // and compare, not any particular fields.
        return CertificateHelper.generateRootX509Certificate(KEY_PAIR, "pem-test", false, 0);
    }

    @Test
    void keyPairAndCertificateSavedAndReadBack(@TempDir Path dir) throws Exception {
        File keyFile = dir.resolve("key.pem").toFile();
        PemHelper.saveKeyPair(keyFile, KEY_PAIR);
        KeyPair read = PemHelper.readKeyPair(keyFile);
        assertArrayEquals(KEY_PAIR.getPublic().getEncoded(), read.getPublic().getEncoded());
        assertArrayEquals(KEY_PAIR.getPrivate().getEncoded(), read.getPrivate().getEncoded());

        File certFile = dir.resolve("cert.pem").toFile();
        Certificate certificate = certificate();
        PemHelper.saveCertificate(certFile, certificate);
        assertEquals(certificate, PemHelper.readCertificate(certFile));
    }

    @Test
    void certificateAndPrivateKeyFromContent() throws Exception {
        Certificate certificate = certificate();
        String cert = PemHelper.certificateAsPemString(certificate);
        String key = PemHelper.privateKeyAsPemString(KEY_PAIR.getPrivate());

        // The certificate may come before the key.
        CertificateKeyHolder holder = PemHelper.readCertificateAndPrivateKey(cert + key);
        assertEquals(certificate, holder.getCertificate());
        assertArrayEquals(KEY_PAIR.getPrivate().getEncoded(), holder.getKey().getEncoded());

        // Either half alone is rejected with CertificateException, so the content must hold both a
        // certificate and a key.
        assertThrows(CertificateException.class, () -> PemHelper.readCertificateAndPrivateKey(cert));
        assertThrows(CertificateException.class, () -> PemHelper.readCertificateAndPrivateKey(key));
    }
}
