/*
 * Turns PEM text into JCA RSA keys and checks that a private and public key belong together. The
 * private key path goes through BouncyCastle's PEMParser and accepts password-protected key pairs,
 * plain key pairs and PKCS#8 key info. The public key path strips the PEM armor by hand,
 * Base64-decodes the body and builds an X.509 key spec. verifyRSAKeyPair chains both parsers with
 * RSASigner's SHA-1 sign and verify over a fixed payload.
 */
package org.jalrenor.security.crypto.signing.rsa;

import java.io.IOException;
import java.io.StringReader;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.annotation.Nullable;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.jalrenor.security.util.BCProviderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("bdd")
public final class RSAKeyParser {

    private static final Logger log = LoggerFactory.getLogger(RSAKeyParser.class);

    /**
     * Fixed payload for verifyRSAKeyPair; its content does not matter, only that both keys process
     * the same bytes.
     */
    private static final byte[] DATA_TO_SIGN = "ACBDE".getBytes();

    private RSAKeyParser() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Parse both keys and validate that they are a valid key pair.
     * An exception will be thrown if verification fails.
     *
     * @param privateKeyString RSA private key in pem format
     * @param publicKeyString  RSA public key in pem format
     * @return True if the keys are a valid key pair, otherwise an exception will be thrown
     */
    public static boolean verifyRSAKeyPair(String privateKeyString, String publicKeyString, @Nullable String pass) {
        // Never returns false: parse errors, signing errors and a failed verification all land in
        // the catch, which rethrows them as IllegalArgumentException.
        try {
            PrivateKey privateKey = parsePrivateKey(privateKeyString, pass);
            PublicKey publicKey = parsePublicKey(publicKeyString);

            // A signature made with the private key verifies only under the public key of the same
            // pair, and verifySha1Signature throws otherwise.
            byte[] signature = RSASigner.signDataWithSha1(DATA_TO_SIGN, privateKey);
            RSASigner.verifySha1Signature(signature, DATA_TO_SIGN, publicKey);

            return true;
        } catch (Exception e) {
            log.error("Failed to verify key pair with an error {}", e.getMessage());
            log.debug("Failed to verify key pair with an error", e);
            throw new IllegalArgumentException("Failed to verify key pair", e);
        }
    }

    public static PrivateKey parsePrivateKey(String privateKey, @Nullable String password) throws IOException {
        log.debug("Parsing RSA private key");

        PEMParser pemParser = new PEMParser(new StringReader(privateKey));
        JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider(BCProviderFactory.getProvider());
        // readObject gives null when the input has no PEM block; null matches no branch below and
        // ends in the unknown-type exception.
        Object key = pemParser.readObject();

        // An encrypted key pair is decrypted only with a non-empty password; with a null or empty
        // password it falls through every branch and is rejected as an unknown type.
        if (StringUtils.isNotEmpty(password) && key instanceof PEMEncryptedKeyPair) {
            // Support encrypted private key
            PEMEncryptedKeyPair encryptedKeyPair = (PEMEncryptedKeyPair) key;
            PEMDecryptorProvider decryptorProvider = new JcePEMDecryptorProviderBuilder().build(password.toCharArray());
            PEMKeyPair pemKeyPair = encryptedKeyPair.decryptKeyPair(decryptorProvider);
            return converter.getPrivateKey(pemKeyPair.getPrivateKeyInfo());
        } else if (key instanceof PEMKeyPair) {
            // Unencrypted key - no password needed
            PEMKeyPair ukp = (PEMKeyPair) key;
            return converter.getPrivateKey(ukp.getPrivateKeyInfo());
        } else if (key instanceof PrivateKeyInfo) {
            return converter.getPrivateKey((PrivateKeyInfo) key);
        } else {
            throw new IllegalArgumentException("Unknown RSA key type");
        }
    }

    public static PublicKey parsePublicKey(String publicKey) throws NoSuchAlgorithmException {
        log.debug("Parsing RSA public key");
        byte[] decodedPub = decodePublic(publicKey);

        X509EncodedKeySpec spec = new X509EncodedKeySpec(decodedPub);

        // Uses the default JCA provider, not the BouncyCastle provider that parsePrivateKey uses.
        KeyFactory kf = KeyFactory.getInstance("RSA");
        try {
            return kf.generatePublic(spec);
        } catch (Exception e) {
            log.error("Failed to parse public key with an error {}", e.getMessage());
            log.debug("Failed to parse public key with an error", e);
            throw new IllegalArgumentException("Failed to parse RSA public key");
        }
    }

    private static byte[] decodePublic(String publicKey) {
        // Skip the BEGIN/END if exists
        int headerEndOffset = publicKey.indexOf('\n');
        int footerStartOffset = publicKey.indexOf("-----END");
        // Both markers must be present; a bare Base64 string is decoded as it stands.
        if (headerEndOffset != -1 && footerStartOffset != -1) {
            publicKey = publicKey.substring(headerEndOffset + 1, footerStartOffset - 1);
        }
        return Base64.decodeBase64(publicKey);
    }
}
