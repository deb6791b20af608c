package org.jalrenor.security.crypto.signing.dsse.core.strategy;

import lombok.NonNull;

/**
 * Implementations sign the PAE bytes exactly as given, without re-encoding them.
 */
public interface Signer {
    /**
     * Signs the PAE byte[] generated from DSSE attributes.
     * @return The signature bytes.
     */
    byte[] sign(byte[] paeBytes);
    /**
     * @return The signer's key ID.
     */
    @NonNull
    String getKeyId();
}
