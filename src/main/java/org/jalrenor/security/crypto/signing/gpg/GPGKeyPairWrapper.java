/*
 * Exposes a key pair as two non-null strings, private and public.
 */
package org.jalrenor.security.crypto.signing.gpg;

import javax.annotation.Nonnull;

public interface GPGKeyPairWrapper {
    @Nonnull
    String getPrivateKey();

    @Nonnull
    String getPublicKey();
}
