/*
 * A single DSSE signature entry: an optional key id hint plus the base64 signature over the
 * pre-authentication encoding, deserialized through the Lombok builder.
 */
package org.jalrenor.security.crypto.signing.dsse.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.experimental.NonFinal;
import lombok.experimental.SuperBuilder;

@Value
@NonFinal
@AllArgsConstructor
@SuperBuilder
@JsonDeserialize(builder = Signature.SignatureBuilderImpl.class)
public class Signature {
    /**
     * May be null, in which case DsseVerifier tries every verifier instead of matching by id.
     */
    @Nullable
    String keyid;
    String sig;

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    static final class SignatureBuilderImpl extends Signature.SignatureBuilder<Signature, Signature.SignatureBuilderImpl> {}
}
