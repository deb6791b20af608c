package org.jalrenor.security.crypto.signing.dsse.strategy;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

import org.jalrenor.security.crypto.signing.dsse.core.strategy.Signer;
import org.jalrenor.security.crypto.signing.dsse.core.strategy.Verifier;

/**
 * Base class for all signing strategies.
 * Provides common fields and functionality for cryptographic operations.
 */
@Getter
@SuperBuilder
public abstract class BaseSigningStrategy implements Signer, Verifier {

    /**
     * The public key identifier.
     */
    private final String keyId;

    /**
     * The public key used for verification.
     */
    private final String publicKey;

    /**
     * The private key used for signing.
     */
    private final String privateKey;

    /**
     * The passphrase for the private key.
     */
    private final String passphrase;
}
