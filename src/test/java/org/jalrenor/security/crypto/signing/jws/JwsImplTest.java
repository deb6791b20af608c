/*
 * Checks that a JWS signature made from an armored PGP private key parses as a JWS object. It must
 * carry the RS256 algorithm and the unchanged payload, and verify only against the matching public
 * key.
 */
package org.jalrenor.security.crypto.signing.jws;

import java.nio.charset.StandardCharsets;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSObject;
import org.jalrenor.security.crypto.signing.gpg.GPGKeyPairWrapper;
import org.jalrenor.security.crypto.signing.gpg.GpgKeypairWrapperFactory;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JwsImplTest {

    @Test
    void signWithArmoredPgpKeyAndVerify() throws Exception {
        // These are two independent key pairs: the second supplies a public key that must not
        // verify the first pair's signature.
        GPGKeyPairWrapper keys = GpgKeypairWrapperFactory.createArmoredGpgKeyPairWrapper();
        GPGKeyPairWrapper otherKeys = GpgKeypairWrapperFactory.createArmoredGpgKeyPairWrapper();
        String payload = "{\"name\":\"resource\"}";
        Jws jws = new JwsImpl();

        String signature = jws.createJwsSignature(payload.getBytes(StandardCharsets.UTF_8),
                keys.getPrivateKey().getBytes(StandardCharsets.UTF_8), "");

        JWSObject parsed = JWSObject.parse(signature);
        assertEquals(JWSAlgorithm.RS256, parsed.getHeader().getAlgorithm());
        assertEquals(payload, parsed.getPayload().toString());
        assertTrue(jws.verifyJwsSignature(keys.getPublicKey().getBytes(StandardCharsets.UTF_8), signature));
        // A non-matching key yields false rather than an exception.
        assertFalse(jws.verifyJwsSignature(otherKeys.getPublicKey().getBytes(StandardCharsets.UTF_8), signature));
    }
}
