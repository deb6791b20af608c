/*
 * Adapts GpgSigner to the byte-array sign and verify contract. Signing produces a detached
 * ASCII-armored OpenPGP signature and returns it as UTF-8 bytes, and verification expects those
 * same armored bytes back. The key texts and passphrase come from the builder fields of the base
 * class.
 */
package org.jalrenor.security.crypto.signing.dsse.strategy;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import lombok.experimental.SuperBuilder;

import org.bouncycastle.openpgp.PGPException;
import org.jalrenor.security.crypto.signing.gpg.GpgSigner;

/**
 * GPG-based signing strategy implementation.
 * Uses GPG private keys for signing and public keys for verification.
 */
@SuperBuilder
public class GpgSigningStrategy extends BaseSigningStrategy {

    @Override
    public byte[] sign(byte[] rawPayload) {
        InputStream inPayload = new ByteArrayInputStream(rawPayload);
        try {
            // The three-argument call yields a detached signature block only, so the payload is
            // not embedded in the result.
            return GpgSigner.signFile(getPrivateKey(), getPassphrase(), inPayload).getBytes(StandardCharsets.UTF_8);
        } catch (PGPException e) {
            throw new IllegalArgumentException("Failed to create GPG signature", e);
        }
    }

    @Override
    public boolean verify(byte[] rawPayload, byte[] rawSignature) {
        // The signature bytes are read back as UTF-8 text because GpgSigner parses the signature
        // from a string.
        String signature = new String(rawSignature, StandardCharsets.UTF_8);
        InputStream inPayload = new ByteArrayInputStream(rawPayload);
        try {
            return GpgSigner.verifyFile(getPublicKey(), signature, inPayload);
        } catch (PGPException e) {
            throw new IllegalArgumentException("Failed to verify GPG signature", e);
        }
    }
}
