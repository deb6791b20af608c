/*
 * Generates a fresh PGP key pair, logs that generation succeeded and returns the pair wrapped in
 * ArmoredGpgKeyPairWrapperBase, exposed as GPGKeyPairWrapper. The private constructor keeps the
 * class from being instantiated.
 */
package org.jalrenor.security.crypto.signing.gpg;

import javax.annotation.Nonnull;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.openpgp.PGPKeyPair;
import org.jalrenor.security.crypto.JFrogCryptoHelper;

@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class GpgKeypairWrapperFactory {

    @Nonnull
    public static GPGKeyPairWrapper createArmoredGpgKeyPairWrapper() {
        PGPKeyPair pgpKeyPair = JFrogCryptoHelper.generatePgpKeyPair();
        log.info("PGP key pair was generated");
        return new ArmoredGpgKeyPairWrapperBase(pgpKeyPair);
    }
}
