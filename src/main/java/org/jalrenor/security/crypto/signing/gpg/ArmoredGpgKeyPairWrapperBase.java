package org.jalrenor.security.crypto.signing.gpg;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import lombok.Getter;
import lombok.NonNull;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;

/**
 * Creates a wrapped pgp key pair for generating in form of dto with two string of keys.
 */
public class ArmoredGpgKeyPairWrapperBase implements GPGKeyPairWrapper {

    @Getter
    @NonNull
    private final String publicKey;
    @Getter
    @NonNull
    private final String privateKey;

    /**
     * Both fields are final, so the wrapper either holds both armored keys or is not built at all.
     */
    public ArmoredGpgKeyPairWrapperBase(@NonNull PGPKeyPair pgpKeyPair) {
        try {
            this.publicKey = generateArmoredPublicKeyString(pgpKeyPair.getPublicKey());
            this.privateKey = generateArmoredSecretKeyString(PGPKeyParser.parsePGPKeypairToSecret(pgpKeyPair));
        } catch (Exception e) {
            // Any failure from parsing or armoring becomes an IllegalArgumentException, and the
            // cause is kept.
            throw new IllegalArgumentException(String.format("Failed creating armored gpg key with message %s", e.getMessage()), e);
        }
    }

    /**
     * Generate an ASCII armored public key from a PGPPublicKey instance
     *
     * @param pgpPublicKey pgp public keys instance
     * @return the string representation of the armored public key
     * @throws IOException in case of failed write to buffer.
     */
    private static String generateArmoredPublicKeyString(PGPPublicKey pgpPublicKey) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Resources close in reverse order. The buffered stream flushes into the armor first, and
        // then the armor writes its footer.
        try (
                ArmoredOutputStream armoredOutputStream = new ArmoredOutputStream(outputStream);
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(armoredOutputStream)) {
            // The true flag asks the library for the transfer form of the public key.
            pgpPublicKey.encode(bufferedOutputStream, true);
        }
        // Read only after the try block, because the armored text is incomplete until both streams
        // are closed.
        return outputStream.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Generate an ASCII armored secret key from a PGPSecretKey instance
     *
     * @param pgpSecretKey pgp secret key instance
     * @return the string representation of the armored secret key
     * @throws IOException in case of failed write to buffer.
     */
    private static String generateArmoredSecretKeyString(PGPSecretKey pgpSecretKey) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try (
                ArmoredOutputStream armoredOutputStream = new ArmoredOutputStream(outputStream);
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(armoredOutputStream)) {
            // The secret key is written as the library encodes it, with no transfer flag.
            pgpSecretKey.encode(bufferedOutputStream);
        }
        return outputStream.toString(StandardCharsets.UTF_8.name());
    }
}
