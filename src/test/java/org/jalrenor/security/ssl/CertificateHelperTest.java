/*
 * Checks a self-signed root certificate: it verifies with its own public key and keeps the
 * requested version. Subject and issuer common names come from the name given, a missing
 * organization reads as Unknown, and the fingerprint is SHA-256. It also fixes when a subject
 * alternative name is added and what it contains.
 */
package org.jalrenor.security.ssl;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.jalrenor.security.crypto.JFrogCryptoHelper;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class CertificateHelperTest {

    @Test
    void rootCertificateWithSubjectAltNamesAndVersion() throws Exception {
        KeyPair keyPair = JFrogCryptoHelper.generateKeyPair();
        X509Certificate cert = CertificateHelper.generateRootX509Certificate(keyPair, "node@host.example", true, 3);

        cert.verify(keyPair.getPublic());
        assertEquals(3, CertificateHelper.getCertificateVersion(cert));
        assertEquals(List.of(List.of(2, "host.example")), List.copyOf(cert.getSubjectAlternativeNames()));
        assertEquals("node@host.example", CertificateHelper.getCertificateSubjectCommonName(cert));
        assertEquals("node@host.example", CertificateHelper.getCertificateIssuerCommonName(cert));
        // The subject has no O attribute, so the default Unknown is returned.
        assertEquals("Unknown", CertificateHelper.getCertificateSubjectOrganization(cert));

        StringBuilder expected = new StringBuilder();
        // The fingerprint is the SHA-256 of the DER encoding as uppercase hex pairs joined by
        // colons; for example, bytes 0x0A and 0xFF give 0A:FF.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())) {
            expected.append(expected.length() == 0 ? "" : ":").append(String.format("%02X", b));
        }
        assertEquals(expected.toString(), CertificateHelper.getCertificateFingerprint(cert));

        // Without '@' in the name no alternative name is added, whatever the flag says.
        X509Certificate plain = CertificateHelper.generateRootX509Certificate(keyPair, "plain", true, 0);
        assertNull(plain.getSubjectAlternativeNames());
        assertEquals(0, CertificateHelper.getCertificateVersion(plain));

        // The alternative name ends with the common name, before the next attribute.
        X500Principal subject = new X500Principal("CN=node@host.example, O=Org");
        X509Certificate withOrg = CertificateHelper.generateSignedCertificate(subject, keyPair.getPrivate(), subject,
                keyPair.getPublic(), BigInteger.ONE, 1000L, true, 0);
        assertEquals(List.of(List.of(2, "host.example")), List.copyOf(withOrg.getSubjectAlternativeNames()));
    }
}
