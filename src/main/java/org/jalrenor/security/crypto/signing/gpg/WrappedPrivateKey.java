package org.jalrenor.security.crypto.signing.gpg;

import java.security.PrivateKey;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Holds a parsed private key together with its identifiers; algorithmName may be null for
 * algorithms that are neither RSA nor ECDSA.
 */
@Getter
@AllArgsConstructor
public class WrappedPrivateKey {
    // The base private key instance.
    private final PrivateKey privateKey;
    // Short key ID: the first 6 hex characters of the SHA-256 digest of the
    // legacy-format encoded public key.
    private final String kid;
    // The full key ID as a hexadecimal string.
    private final String fullKid;
    // Signing algorithm name of the key.
    private final String algorithmName;
}
