/*
 * Exercises DsseSigner.sign with mocked Signer strategies, so only the envelope assembly is
 * checked, not real cryptography. The failure cases expect an empty payload or an empty payload
 * type to be rejected with IllegalArgumentException. The success case checks that the signer
 * receives the DSSE pre-authentication encoding. It then checks that the signer's raw signature
 * and key id come back in the envelope, with the signature Base64-encoded.
 */
package org.jalrenor.security.crypto.signing.dsse.core;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.jalrenor.security.crypto.signing.dsse.core.strategy.Signer;
import org.jalrenor.security.crypto.signing.dsse.model.Envelope;
import org.jalrenor.security.crypto.signing.dsse.model.Signature;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.mockito.Mockito;

class DsseSignerTest {

    @Test
    void sign_Failure_EmptyPayload() {
        Signer signer = Mockito.mock(Signer.class);
        String payloadType = "application/test";

        // The mock has no stubbing, so the exception has to come from the input check rather than
        // from signing.
        Executable target = () -> DsseSigner.sign(new byte[0], payloadType, List.of(signer));

        Assertions.assertThrows(IllegalArgumentException.class, target);
    }

    @Test
    void sign_Failure_EmptyPayloadType() {
        Signer signer = Mockito.mock(Signer.class);
        byte[] rawPayload = {0, 0, 0, 0};

        Executable target = () -> DsseSigner.sign(rawPayload, "", List.of(signer));

        Assertions.assertThrows(IllegalArgumentException.class, target);
    }

    @Test
    void sign_Success() {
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
        // The pre-authentication encoding: "DSSEv1", the payload type's length 16 (of
        // "application/test"), the type, the payload length 4 (of "test"), then the payload,
        // joined by single spaces.
        byte[] rawPae = "DSSEv1 16 application/test 4 test".getBytes(StandardCharsets.UTF_8);

        // Create Signer
        Signer signer = Mockito.mock(Signer.class);
        Mockito.when(signer.getKeyId()).thenReturn(keyId);
        // Mockito compares array arguments by content, so this stub answers only when sign
        // receives exactly these bytes; any other encoding would not get rawSig back and the
        // signature assertion would fail.
        Mockito.when(signer.sign(rawPae)).thenReturn(rawSig);

        // Action
        Envelope envelope = DsseSigner.sign(rawPayload, payloadType, List.of(signer));

        // Envelope Payload.
        String payloadBase64 = encoder.encodeToString(payload.getBytes());
        // The envelope carries the payload as standard Base64 text, not raw bytes.
        Assertions.assertEquals(payloadBase64, envelope.getPayload());
        Assertions.assertEquals(payloadType, envelope.getPayloadType());

        // Envelope Signature
        List<Signature> signatures = envelope.getSignatures();
        Assertions.assertNotNull(signatures);
        Assertions.assertEquals(1, signatures.size());

        // Signature Information within the Envelope.
        Signature signature = signatures.get(0);
        String sigBase64 = encoder.encodeToString(sig.getBytes());
        // The signature bytes are likewise stored as standard Base64, next to the signer's key id.
        Assertions.assertEquals(sigBase64, signature.getSig());
        Assertions.assertEquals(keyId, signature.getKeyid());
    }
}
