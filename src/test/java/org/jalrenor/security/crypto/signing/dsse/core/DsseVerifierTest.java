/*
 * Checks DsseVerifier.verify against a hand-built envelope whose payload and signature are Base64
 * text, using a mocked Verifier. The verifier is expected to receive the decoded signature along
 * with the rebuilt pre-authentication bytes. A match yields a VerifiedPayload with the decoded
 * payload, its type and the ids of the accepted signers.
 */
package org.jalrenor.security.crypto.signing.dsse.core;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.jalrenor.security.crypto.signing.dsse.core.strategy.Verifier;
import org.jalrenor.security.crypto.signing.dsse.model.Envelope;
import org.jalrenor.security.crypto.signing.dsse.model.Signature;
import org.jalrenor.security.crypto.signing.dsse.model.VerifiedPayload;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

class DsseVerifierTest {

    @Test
    void verify_Success() {
        // Preconditions
        String sig = "sig";
        String keyId = "keyId";

        // Payload Information
        String payload = "test";
        String payloadType = "application/test";

        // Local Variables
        Base64.Encoder encoder = Base64.getEncoder();
        byte[] rawSig = sig.getBytes(StandardCharsets.UTF_8);
        byte[] rawPayload = payload.getBytes(StandardCharsets.UTF_8);
        // This is the same encoding the signer test expects, where 16 and 4 are the lengths of
        // "application/test" and "test".
        byte[] rawPae = "DSSEv1 16 application/test 4 test".getBytes(StandardCharsets.UTF_8);

        // Create Verifier
        Verifier verifier = Mockito.mock(Verifier.class);
        Mockito.when(verifier.getKeyId()).thenReturn(keyId);
        // Only this exact pair of byte arrays returns true; for any other arguments the mock's
        // default false applies and keyId would not be recognized.
        Mockito.when(verifier.verify(rawPae, rawSig)).thenReturn(true);

        // Create Signature in Envelope
        String sigBase64 = encoder.encodeToString(sig.getBytes());
        Signature signature = new Signature(keyId, sigBase64);

        // Create Envelope
        String payloadBase64 = encoder.encodeToString(payload.getBytes());
        Envelope envelope = new Envelope(payloadBase64, payloadType, List.of(signature));

        // Action
        VerifiedPayload verifiedPayload = DsseVerifier.verify(envelope, List.of(verifier));

        // Verified Payload.
        Assertions.assertArrayEquals(rawPayload, verifiedPayload.getPayload());
        Assertions.assertEquals(payloadType, verifiedPayload.getPayloadType());

        // Recognized Signers
        List<String> recognizedSigners = verifiedPayload.getRecognizedSigners();
        Assertions.assertNotNull(recognizedSigners);
        Assertions.assertEquals(1, recognizedSigners.size());
        // Recognized signers are reported by key id, here the single id the mock returns.
        Assertions.assertEquals(keyId, recognizedSigners.get(0));
    }
}
