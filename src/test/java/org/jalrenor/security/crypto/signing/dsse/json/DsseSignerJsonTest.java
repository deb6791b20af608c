/*
 * Signs a fixed payload with GPG (Ed25519) and RSA 2048 strategies built by
 * TestSigningStrategyFactory. It serializes the envelope with a default Jackson ObjectMapper and
 * compares the result with a JSON template. The template fixes the field names, their order, the
 * payload, the payload type and the key id. The signature value is copied in from the produced
 * envelope, so these tests check the JSON shape, not the signature bytes.
 */
package org.jalrenor.security.crypto.signing.dsse.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.NonNull;

import org.jalrenor.security.crypto.signing.dsse.core.DsseSigner;
import org.jalrenor.security.crypto.signing.dsse.model.Envelope;
import org.jalrenor.security.crypto.signing.dsse.model.Signature;
import org.jalrenor.security.crypto.signing.dsse.strategy.GpgSigningStrategy;
import org.jalrenor.security.crypto.signing.dsse.strategy.RsaSigningStrategy;
import org.jalrenor.security.crypto.signing.dsse.strategy.factory.TestSigningStrategyFactory;
import org.jalrenor.security.crypto.signing.dsse.strategy.test.TestGpgKeys;
import org.jalrenor.security.crypto.signing.dsse.strategy.test.TestRsaKeys;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class DsseSignerJsonTest {
    /**
     * Pretty-printed only for reading, since formatDsseEnvelope strips its whitespace before use
     * and fills %s with the signature. The fixed keyid means the factory's strategies are expected
     * to report "keyId".
     */
    private static final String DSSE_ENVELOPE_FORMAT = "{\n" +
            "  \"payload\" : \"dGVzdA==\",\n" +
            "  \"payloadType\" : \"application/test\",\n" +
            "  \"signatures\" : [\n" +
            "    {\n" +
            "      \"keyid\" : \"keyId\",\n" +
            "      \"sig\" : \"%s\"\n" +
            "    }\n" +
            "  ]\n" +
            "}\n";
    /**
     * The template's payload field must equal the Base64 text the signer produces for these bytes.
     */
    private static final byte[] RAW_PAYLOAD = "test".getBytes(StandardCharsets.UTF_8);
    private static final String PAYLOAD_TYPE = "application/test";

    @Test
    void signWithGpg_Success() throws JsonProcessingException {
        // Resulting DSSE Envelope
        GpgSigningStrategy strategy = TestSigningStrategyFactory.buildGpgSigningStrategy(
                TestGpgKeys.PGP_ED25519_PRIVATE_KEY,
                TestGpgKeys.PGP_ED25519_PUBLIC_KEY
        );
        Envelope envelope = DsseSigner.sign(RAW_PAYLOAD, PAYLOAD_TYPE, List.of(strategy));
        ObjectMapper mapper = new ObjectMapper();
        // A default ObjectMapper writes compact JSON with no spaces or newlines, which is why the
        // template is compacted before comparing.
        String jsonEnvelope = mapper.writeValueAsString(envelope);

        // Expected Dsse Envelope
        String expectedEnvelope = formatDsseEnvelope(envelope);

        Assertions.assertEquals(expectedEnvelope, jsonEnvelope);
    }

    @Test
    void signWithRsa_Success() throws JsonProcessingException {
        // Resulting DSSE Envelope
        RsaSigningStrategy strategy = TestSigningStrategyFactory.buildRsaSigningStrategy(
                TestRsaKeys.RSA2048_PRIVATE_KEY,
                TestRsaKeys.RSA2048_PUBLIC_KEY
        );
        Envelope envelope = DsseSigner.sign(RAW_PAYLOAD, PAYLOAD_TYPE, List.of(strategy));
        ObjectMapper mapper = new ObjectMapper();
        String jsonEnvelope = mapper.writeValueAsString(envelope);

        // Expected Dsse Envelope
        String expectedEnvelope = formatDsseEnvelope(envelope);
        Assertions.assertEquals(expectedEnvelope, jsonEnvelope);
    }

    @NonNull
    private static String formatDsseEnvelope(@NonNull Envelope envelope) {
        // The pattern removes newlines and every other whitespace character, which would also
        // strip spaces inside values; none of the template's values contain any.
        String dsseFormat = DSSE_ENVELOPE_FORMAT.replaceAll("[\n\\s]", "");
        // Only the first signature is read, because one strategy is passed and the template holds
        // one entry.
        Signature signature = envelope.getSignatures().get(0);
        return String.format(dsseFormat, signature.getSig());
    }
}
