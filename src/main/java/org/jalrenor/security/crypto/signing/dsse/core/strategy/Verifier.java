package org.jalrenor.security.crypto.signing.dsse.core.strategy;

import lombok.NonNull;

/**
 * Must receive the same PAE bytes the matching Signer signed, or verification cannot succeed.
 */
public interface Verifier {
    /**
     * This method defines the verification logic to verify the signature of the PAE byte[] generated from DSSE attributes.
     * @return true if the signature is valid, false otherwise.
     */
    boolean verify(byte[] paeBytes, byte[] signature);
    /**
     * @return The verifier's key ID.
     */
    @NonNull
    String getKeyId();
}
