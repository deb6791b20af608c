package org.jalrenor.security.crypto.signing.gpg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.util.Iterator;
import java.util.Map;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.nist.NISTNamedCurves;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.bcpg.BCPGOutputStream;
import org.bouncycastle.bcpg.ECDSAPublicBCPGKey;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PacketFormat;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyPacket;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.KeyFingerPrintCalculator;
import org.bouncycastle.openpgp.operator.PBESecretKeyDecryptor;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyConverter;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.jalrenor.security.crypto.exception.CryptoRuntimeException;
import org.jalrenor.security.util.BCProviderFactory;

/**
 * Static helpers that read OpenPGP key material and convert it to JCA keys; most failures are
 * logged and rethrown as CryptoRuntimeException.
 */
@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class PGPKeyParser {

    // Maps NIST curve names to their JWS signing algorithm names.
    private static final Map<String, String> curveToJwsAlgoNameConverter = Map.of("P-256", "ES256", "P-384", "ES384", "P-521", "ES512");
    /**
     * Every converter, decryptor and fingerprint calculator here uses this one provider.
     */
    private static final Provider BC_PROVIDER = BCProviderFactory.getProvider();

    /**
     * Any failure, including a wrong passphrase or a null passphrase, is wrapped in
     * CryptoRuntimeException.
     */
    public static WrappedPrivateKey privateKeyParse(byte[] privateKey, String passphrase) {
        try {
            PGPSecretKey pgpSec = findSecretGPGKey(privateKey);
            PGPPublicKey pgpPublicKey = pgpSec.getPublicKey();
            PBESecretKeyDecryptor decrypt = new JcePBESecretKeyDecryptorBuilder().setProvider(BC_PROVIDER).build(passphrase.toCharArray());
            PGPPrivateKey pgpPrivate = pgpSec.extractPrivateKey(decrypt);
            String algName = getAlgorithmFromKey(pgpPrivate);
            JcaPGPKeyConverter converter = new JcaPGPKeyConverter().setProvider(BC_PROVIDER);
            PrivateKey privateKeyObj = converter.getPrivateKey(pgpPrivate);
            // kid comes from the public key encoding, while fullKid is the key ID of the same key
            // in hex.
            return new WrappedPrivateKey(privateKeyObj, calculateKeyIdWithLegacyPacketFormat(pgpPublicKey), formatKeyId(pgpPrivate.getKeyID()), algName);
        } catch (Exception e) {
            log.error("Error Parsing GPG Private Key " + e.getMessage());
            throw new CryptoRuntimeException(e);
        }
    }

    /**
     * Hex without zero padding, for example 255 gives "ff"; a negative ID is printed as its
     * unsigned 16-digit value.
     */
    public static String formatKeyId(long keyId) {
        return Long.toHexString(keyId);
    }

    /**
     * Calculates a short key ID of a public key encoded with the legacy packet format.
     * The ID is the first 6 characters of the SHA-256 hex digest of the encoded public key.
     *
     * @param pgpPublicKey The public key to generate the key ID from.
     * @return The short key ID.
     */
    public static String calculateKeyIdWithLegacyPacketFormat(PGPPublicKey pgpPublicKey) throws IOException {
        try (ByteArrayOutputStream bOut = new ByteArrayOutputStream()) {
            // The legacy packet format fixes the header bytes, so the digest and every derived kid
            // stay stable; changing the format changes all kids.
            BCPGOutputStream pgpOut = new BCPGOutputStream(bOut, PacketFormat.LEGACY);
            pgpPublicKey.encode(pgpOut, false);

            // Six hex characters hold 24 bits of the digest.
            return DigestUtils.sha256Hex(bOut.toByteArray()).substring(0, 6);
        }
    }

    /**
     * Parses the PGP public key from the given byte array.
     *
     * @param publicKeyBytes The PGP public key byte array.
     * @return The parsed PGP public key.
     * @throws CryptoRuntimeException if an error occurs while parsing the key.
     */
    public static PGPPublicKey pgpPublicKeyParse(byte[] publicKeyBytes) {
        try {
            // Accepts both ASCII-armored and binary input.
            InputStream pgpIn = PGPUtil.getDecoderStream(new ByteArrayInputStream(publicKeyBytes));
            PGPObjectFactory pgpFact = new PGPObjectFactory(pgpIn, createFingerprintCalculator());
            // Only the first object in the stream is read, and it must be a public key ring.
            PGPPublicKeyRing pgpPublicKeyRing = (PGPPublicKeyRing) pgpFact.nextObject();
            // Returns the ring's master key, not any subkey.
            return pgpPublicKeyRing.getPublicKey();
        } catch (IOException e) {
            log.error("Error Parsing GPG Public Key {}", e.getMessage(), e);
            throw new CryptoRuntimeException("Error Parsing GPG Public Key", e);
        }
    }

    /**
     * A new calculator is created for each parse.
     */
    private static KeyFingerPrintCalculator createFingerprintCalculator() {
        return new JcaKeyFingerprintCalculator().setProvider(BC_PROVIDER);
    }

    /**
     * Unlike pgpPublicKeyParse, every exception here, including conversion failures, is wrapped.
     */
    public static PublicKey publicKeyParse(byte[] publicKeyBytes) {
        try {
            PGPPublicKey publicKey = pgpPublicKeyParse(publicKeyBytes);
            JcaPGPKeyConverter converter = new JcaPGPKeyConverter().setProvider(BC_PROVIDER);
            return converter.getPublicKey(publicKey);
        } catch (Exception e) {
            log.error("Error Parsing GPG Public Key {}", e.getMessage(), e);
            throw new CryptoRuntimeException("Error parsing PGP public key", e);
        }
    }

    /**
     * Only the first key ring is used and its master secret key returned; an input with no rings
     * fails.
     */
    public static PGPSecretKey findSecretGPGKey(byte[] privateKey) {
        try {
            InputStream decoderStream = PGPUtil.getDecoderStream(new ByteArrayInputStream(privateKey));
            KeyFingerPrintCalculator keyFingerPrintCalculator = createFingerprintCalculator();
            PGPSecretKeyRingCollection secretKeyRings = new PGPSecretKeyRingCollection(decoderStream, keyFingerPrintCalculator);
            Iterator<PGPSecretKeyRing> privateKeys = secretKeyRings.getKeyRings();
            if (!privateKeys.hasNext()) {
                throw new PGPException("No private key found!");
            }
            return privateKeys.next().getSecretKey();
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new CryptoRuntimeException(e);
        }
    }

    /**
     * Parses a PGPKeyPair into a PGPSecretKey.
     *
     * @param pgpKeyPair The PGPKeyPair to be parsed.
     * @return The parsed PGPSecretKey object.
     * @throws RuntimeException if the parsing fails.
     */
    @NonNull
    public static PGPSecretKey parsePGPKeypairToSecret(@NonNull PGPKeyPair pgpKeyPair) {
        try {
            // true marks the key as a master key; with a null encryptor the secret material is not
            // passphrase-protected.
            return new PGPSecretKey(pgpKeyPair.getPrivateKey(), pgpKeyPair.getPublicKey(), new JcaPGPDigestCalculatorProviderBuilder().setProvider(BC_PROVIDER).build().get(HashAlgorithmTags.SHA256), true, null);
        } catch (PGPException pgpException) {
            throw new RuntimeException("Failed to parse PgpKeyPair to PgpSecretKey");
        }
    }

    /**
     * Extracts the signing algorithm name of the key.
     * RSA keys give "RSA", ECDSA keys give the JWS algorithm name or the curve name; other algorithms give null.
     *
     * @param privKey the private key.
     * @return The signing algorithm name for the PGP private key.
     */
    public static String getAlgorithmFromKey(PGPPrivateKey privKey) {
        PublicKeyPacket pubPk = privKey.getPublicKeyPacket();
        switch (pubPk.getAlgorithm()) {
            // All RSA variants are reported under the single name "RSA".
            case PublicKeyAlgorithmTags.RSA_ENCRYPT, PublicKeyAlgorithmTags.RSA_GENERAL, PublicKeyAlgorithmTags.RSA_SIGN -> {
                return "RSA";
            }
            case PublicKeyAlgorithmTags.ECDSA -> {
                ECDSAPublicBCPGKey ecdsaPub = (ECDSAPublicBCPGKey) pubPk.getKey();
                // NIST curves resolve to names such as "P-256", which the map then turns into
                // "ES256".
                String curveName = NISTNamedCurves.getName(ecdsaPub.getCurveOID());
                // The next if part is to cover not only NIST curves.
                if (StringUtils.isBlank(curveName)) {
                    // Fall back to the named curves outside the NIST set.
                    curveName = ECNamedCurveTable.getName(ecdsaPub.getCurveOID());
                }
                String convertedVal = curveToJwsAlgoNameConverter.get(curveName);
                // Curves without a JWS name, for example a non-NIST named curve, are returned
                // under their curve name.
                return convertedVal == null ? curveName : convertedVal;
            }
            default -> {
                // Other algorithms give null, which privateKeyParse stores as the algorithm name.
                return null;
            }
        }
    }
}
