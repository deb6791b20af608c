/*
 * Produces and checks RSA PKCS#1 v1.5 signatures with BouncyCastle's RSADigestSigner over SHA-1 or
 * SHA-256. Each public method re-encodes the JCA key through getEncoded into a BouncyCastle key
 * parameter. buildRsaDigestSigner then feeds the whole payload into the signer before the
 * signature is made or checked. The SHA-1 pair lets key-factory IOExceptions escape and throws on
 * a bad signature. The SHA-256 pair wraps parse errors in IllegalArgumentException and reports
 * verification as a boolean.
 */
package org.jalrenor.security.crypto.signing.rsa;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;

import lombok.NonNull;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("bdd")
public final class RSASigner {
    private static final Logger log = LoggerFactory.getLogger(RSASigner.class);

    private RSASigner() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static byte[] signDataWithSha1(byte[] rawPayload, PrivateKey privateKey) throws IOException {
        log.debug("Signing data");
        AsymmetricKeyParameter privateKeyParam = PrivateKeyFactory.createKey(privateKey.getEncoded());
        // true selects signing mode, which needs a private key parameter.
        RSADigestSigner signer = buildRsaDigestSigner(privateKeyParam, new SHA1Digest(), rawPayload, true);

        try {
            return signer.generateSignature();
        } catch (Exception ex) {
            throw new IllegalArgumentException("Cannot generate RSA signature. " + ex.getMessage(), ex);
        }
    }

    public static void verifySha1Signature(byte[] signature, byte[] rawPayload, PublicKey publicKey) throws IOException {
        log.debug("Verifying Signature");
        AsymmetricKeyParameter publicKeyParam = PublicKeyFactory.createKey(publicKey.getEncoded());
        RSADigestSigner signer = buildRsaDigestSigner(publicKeyParam, new SHA1Digest(), rawPayload, false);

        // A mismatch becomes an exception rather than a return value, which verifyRSAKeyPair
        // relies on to reject keys that do not belong together.
        if (!signer.verifySignature(signature)) {
            throw new IllegalArgumentException("The sign cannot be verified with the given public key");
        }
    }

    /**
     * Generates an RSA signature for the given payload.
     * the signing algorithm is RSA PKCS#1 v1.5 and the digest algorithm is SHA256.
     *
     * @param rawPayload the raw data to be signed.
     * @param privateKey the key used for signing.
     * @return The generated signature.
     */
    public static byte[] signDataWithSha2(byte[] rawPayload, @NonNull PrivateKey privateKey) {
        // Lombok's @NonNull makes a null key fail with NullPointerException before this line; an
        // encoding BouncyCastle cannot read becomes IllegalArgumentException.
        AsymmetricKeyParameter privateKeyParam = parsePrivateKey(privateKey);
        RSADigestSigner signer = buildRsaDigestSigner(privateKeyParam, new SHA256Digest(), rawPayload, true);
        try {
            return signer.generateSignature();
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to create RSA signature", e);
        }
    }

    /**
     * Verify an RSA SHA256 signature.
     *
     * @param signature  signature to verify in bytes.
     * @param rawPayload the raw data that should be verified.
     * @param publicKey  the key used for verifying the signature.
     * @return true in case of valid signature, false otherwise.
     */
    public static boolean verifySha2Signature(byte[] signature, byte[] rawPayload, @NonNull PublicKey publicKey) {
        AsymmetricKeyParameter publicKeyParam = parsePublicKey(publicKey);
        RSADigestSigner signer = buildRsaDigestSigner(publicKeyParam, new SHA256Digest(), rawPayload, false);
        // A wrong signature gives false, not an exception, so callers must check the result.
        return signer.verifySignature(signature);
    }

    private static RSADigestSigner buildRsaDigestSigner(@NonNull CipherParameters cipherParameters, @NonNull Digest digest, byte[] rawPayload, boolean forSigning) {
        RSADigestSigner signer = new RSADigestSigner(digest);
        // init must come before update because it resets the digest and sets sign or verify mode,
        // so data added earlier would be lost.
        signer.init(forSigning, cipherParameters);
        // The full payload is digested in this one call, so the returned signer needs no further
        // input before generateSignature or verifySignature.
        signer.update(rawPayload, 0, rawPayload.length);
        return signer;
    }

    private static @NonNull AsymmetricKeyParameter parsePrivateKey(@NonNull PrivateKey privateKey) {
        try {
            // Rebuilding from the encoded form lets a JCA private key from any provider be used
            // with BouncyCastle's lightweight API, which PrivateKeyFactory reads as PKCS#8.
            return PrivateKeyFactory.createKey(privateKey.getEncoded());
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to parse RSA private key", e);
        }
    }

    private static @NonNull AsymmetricKeyParameter parsePublicKey(@NonNull PublicKey publicKey) {
        try {
            return PublicKeyFactory.createKey(publicKey.getEncoded());
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to parse RSA public key", e);
        }
    }
}
