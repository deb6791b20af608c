/*
 * Generates PGP key pairs with default and explicit settings, wraps each in an armored wrapper,
 * and checks that the signer accepts both armored keys. It also reads the public key's first user
 * ID and, for the default pair, its first signature's hash algorithm.
 */
package org.jalrenor.security.crypto.signing.gpg;

import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class PGPKeyPairGeneratorTest {
    @Test
    void testGetPGPKeyPair() throws Exception {
        // One generator instance serves both the default and the parameterized generate calls.
        PGPKeyPairGenerator pgpKeyPairGenerator = new PGPKeyPairGenerator();
        PGPKeyPair pgpKeyPair = pgpKeyPairGenerator.generate();
        // Wrapping a generated pair must yield armored keys that pass both signer checks.
        GPGKeyPairWrapper gpgKeyPairWrapper = new ArmoredGpgKeyPairWrapperBase(pgpKeyPair);
        Assertions.assertTrue(GpgSigner.verifyPrivateKey(gpgKeyPairWrapper.getPrivateKey()));
        Assertions.assertTrue(GpgSigner.verifyPublicKey(gpgKeyPairWrapper.getPublicKey()));
        // With no arguments the generator labels the key "userIdName" and signs with SHA-256, as
        // the next two checks require.
        Assertions.assertEquals("userIdName", pgpKeyPair.getPublicKey().getUserIDs().next());
        Assertions.assertEquals(HashAlgorithmTags.SHA256, pgpKeyPair.getPublicKey().getSignatures().next().getHashAlgorithm());

        // The last argument becomes the user ID; the other values are only passed through here,
        // not checked.
        pgpKeyPair = pgpKeyPairGenerator.generate(2024, 3, "12345", "differentUserId");
        gpgKeyPairWrapper = new ArmoredGpgKeyPairWrapperBase(pgpKeyPair);
        Assertions.assertTrue(GpgSigner.verifyPrivateKey(gpgKeyPairWrapper.getPrivateKey()));
        Assertions.assertTrue(GpgSigner.verifyPublicKey(gpgKeyPairWrapper.getPublicKey()));
        Assertions.assertEquals("differentUserId", pgpKeyPair.getPublicKey().getUserIDs().next());
    }
}
