package org.jalrenor.security.ssl;

import java.security.PrivateKey;
import java.security.cert.Certificate;

import lombok.Getter;
import lombok.Setter;

/**
 * Pairs a certificate with its private key.
 */
@Getter
@Setter
public class CertificateKeyHolder {
    private PrivateKey key;
    private Certificate certificate;
}
