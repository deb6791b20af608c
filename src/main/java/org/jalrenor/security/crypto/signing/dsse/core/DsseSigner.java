/*
 * Builds a DSSE envelope from a raw payload. The payload and its type are checked first. The
 * payload is base64-encoded for transport, and the pre-authentication encoding of type and payload
 * is signed by each supplied signer, giving one Signature per signer in list order. The signatures
 * cover that encoding rather than the raw bytes, so a verifier must rebuild it from the envelope's
 * type and decoded payload.
 */
package org.jalrenor.security.crypto.signing.dsse.core;

import java.util.List;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.jalrenor.security.crypto.signing.dsse.core.strategy.Signer;
import org.jalrenor.security.crypto.signing.dsse.model.Envelope;
import org.jalrenor.security.crypto.signing.dsse.model.Signature;
import org.jalrenor.security.crypto.signing.dsse.util.DsseUtils;

/**
 * Envelope generator for DSSE.
 */
@UtilityClass
public class DsseSigner {
    @NonNull
    public Envelope sign(final byte[] rawPayload, @NonNull final String payloadType, @NonNull final List<Signer> signers) {
        // Rejects a null or empty payload and an empty type before any encoding or signing is
        // done.
        validateInput(rawPayload, payloadType);

        String payloadBase64 = DsseUtils.encodeBase64(rawPayload);
        byte[] pae = DsseUtils.preAuthenticationEncode(payloadType, rawPayload);

        // An empty signer list yields an envelope with no signatures, and an exception from any
        // signer aborts the whole envelope.
        List<Signature> signatures = signers.stream()
                .map(signer -> sign(pae, signer))
                .toList();

        return new Envelope(payloadBase64, payloadType, signatures);
    }

    private void validateInput(final byte[] rawPayload, @NonNull final String payloadType) {
        if (ArrayUtils.isEmpty(rawPayload)) {
            throw new IllegalArgumentException("Cannot create signature with empty payload");
        }
        if (StringUtils.isEmpty(payloadType)) {
            throw new IllegalArgumentException("Cannot create signature with empty payloadType");
        }
    }

    @NonNull
    private Signature sign(byte[] pae, @NonNull final Signer signer) {
        byte[] paeSignature = signer.sign(pae);
        String paeSignatureBase64 = DsseUtils.encodeBase64(paeSignature);
        return new Signature(signer.getKeyId(), paeSignatureBase64);
    }
}
