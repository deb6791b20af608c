package org.jalrenor.security.ssl;

/**
 * Checked failure of certificate generation.
 */
public class CertificateGenerationException extends Exception {

    public CertificateGenerationException(String message, Throwable cause) {
        super(message, cause);
    }
}
