/*
 * Immutable DSSE envelope holding the encoded payload, its type and the signatures. Jackson
 * deserializes it through the Lombok builder, whose unprefixed setter names match the JSON keys to
 * these field names.
 */
package org.jalrenor.security.crypto.signing.dsse.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.experimental.NonFinal;
import lombok.experimental.SuperBuilder;

/**
 * Dead simple signing envelope (DSSE).
 */
@SuperBuilder
@Value
@NonFinal
@AllArgsConstructor
@JsonDeserialize(builder = Envelope.EnvelopeBuilderImpl.class)
public class Envelope {
    /**
     * Base64 of the raw payload, as DsseSigner writes it.
     */
    String payload;
    String payloadType;
    List<Signature> signatures;

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    static final class EnvelopeBuilderImpl extends Envelope.EnvelopeBuilder<Envelope, EnvelopeBuilderImpl> {}
}
