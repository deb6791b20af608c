/*
 * Result returned by DsseVerifier: the decoded payload bytes, its type and the key ids of the
 * verifiers whose signatures checked out.
 */
package org.jalrenor.security.crypto.signing.dsse.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.experimental.NonFinal;
import lombok.experimental.SuperBuilder;

@Value
@NonFinal
@AllArgsConstructor
@SuperBuilder
@JsonDeserialize(builder = VerifiedPayload.VerifiedPayloadBuilderImpl.class)
public class VerifiedPayload {
    byte[] payload;
    String payloadType;
    /**
     * Empty when no signature verified, yet the payload is still returned, so callers must check
     * this list; an id may repeat if several signatures match one verifier.
     */
    List<String> recognizedSigners;

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    static final class VerifiedPayloadBuilderImpl extends VerifiedPayload.VerifiedPayloadBuilder<VerifiedPayload, VerifiedPayload.VerifiedPayloadBuilderImpl> {}
}
