/*
 * Checks that a freshly generated armored key pair yields a private key and a public key that
 * GpgSigner's own verify methods both accept.
 */
package org.jalrenor.security.crypto.signing.gpg;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class GpgKeypairWrapperFactoryTest {

    @Test
    void testCreateArmoredGpgKeyPairWrapper() throws Exception {
        GPGKeyPairWrapper gpgKeyPairWrapper = GpgKeypairWrapperFactory.createArmoredGpgKeyPairWrapper();
        Assertions.assertTrue(GpgSigner.verifyPrivateKey(gpgKeyPairWrapper.getPrivateKey()));
        Assertions.assertTrue(GpgSigner.verifyPublicKey(gpgKeyPairWrapper.getPublicKey()));
    }
}
