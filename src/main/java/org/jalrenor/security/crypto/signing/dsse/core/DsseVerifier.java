package org.jalrenor.security.crypto.signing.dsse.core;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

import org.jalrenor.security.crypto.signing.dsse.core.strategy.Verifier;
import org.jalrenor.security.crypto.signing.dsse.model.Envelope;
import org.jalrenor.security.crypto.signing.dsse.model.Signature;
import org.jalrenor.security.crypto.signing.dsse.model.VerifiedPayload;
import org.jalrenor.security.crypto.signing.dsse.util.DsseUtils;

/**
 * Envelope verifier for DSSE.
 */
@UtilityClass
public class DsseVerifier {
    @NonNull
    public VerifiedPayload verify(@NonNull final Envelope envelope, @NonNull final List<Verifier> verifiers) {
        String payloadType = envelope.getPayloadType();
        // The PAE is rebuilt from the decoded bytes exactly as DsseSigner built it; any change to
        // either encoding breaks every signature.
        byte[] rawPayload = DsseUtils.decodeBase64(envelope.getPayload());
        byte[] pae = DsseUtils.preAuthenticationEncode(payloadType, rawPayload);

        // Signatures that fail to verify are skipped, not rejected; an empty recognizedSigners
        // list means nothing verified, so callers must check it.
        List<String> recognizedSigners = verify(envelope, verifiers, pae);

        return new VerifiedPayload(rawPayload, payloadType, recognizedSigners);
    }

    @NonNull
    private List<String> verify(@NonNull final Envelope envelope, @NonNull final List<Verifier> verifiers, final byte[] pae) {
        // collects the key ids of the verifiers that verified a signature; empty if none was verified
        List<String> recognizedSigners = new LinkedList<>();

        // The same key id can be added more than once when several signatures verify under one
        // verifier.
        for (Signature signature : envelope.getSignatures()) {
            matchAndVerify(signature, verifiers, pae).ifPresent(recognizedSigners::add);
        }

        return recognizedSigners;
    }

    /**
     * matchAndVerify will match the signature to one of the supplied verifiers and verify with that verifier
     *
     * @param signature is the decoded signature associated with the message
     * @param verifiers is the key/algorithm pairs that can be used to verify the signature
     * @param pae the pre-authentication encoding of the payload
     * @return the key id of the first verifier that verified the signature, if any
     */
    @NonNull
    private Optional<String> matchAndVerify(@NonNull final Signature signature, @NonNull final List<Verifier> verifiers, final byte[] pae) {
        // Only the first verifier that both matches and verifies counts, so the order of verifiers
        // decides which key id is reported.
        return verifiers.stream()
                .filter(verifier -> isMatchingVerifier(verifier, signature))
                .filter(verifier -> isMatchingSignature(verifier, signature, pae))
                .findFirst()
                .map(Verifier::getKeyId);
    }

    // In dsse protocol, the 'keyid' is optional field, and should be used just as a hint.
    // We still can try verifying all known verifiers since they themselves will be tested for verifying the
    // correct signature
    private boolean isMatchingVerifier(@NonNull final Verifier verifier, @NonNull final Signature signature) {
        Optional<String> keyId = Optional.ofNullable(signature.getKeyid());
        // A signature without keyid is tried against every verifier; one with a keyid only against
        // the verifier with an equal key id.
        return keyId.isEmpty() || verifier.getKeyId().equals(keyId.get());
    }

    private boolean isMatchingSignature(@NonNull final Verifier verifier, @NonNull final Signature signature, final byte[] pae) {
        byte[] paeSignature = DsseUtils.decodeBase64(signature.getSig());
        return verifier.verify(pae, paeSignature);
    }
}
