package org.jalrenor.security.crypto.signing.gpg;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Date;

import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.operator.PBESecretKeyDecryptor;
import org.bouncycastle.openpgp.operator.PBESecretKeyEncryptor;
import org.bouncycastle.openpgp.operator.PGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;
import org.jalrenor.security.util.BCProviderFactory;

/**
 * Permits the creation of GPG {@link PGPKeyPair} instances.
 */
@NoArgsConstructor
public class PGPKeyPairGenerator {

    /**
     * Modulus length in bits for the parameterless generate(); callers of the other overload
     * choose their own size.
     */
    private static final int DEFAULT_KEY_SIZE = 2048;
    private static final int DEFAULT_SIGNING_ALGO = PublicKeyAlgorithmTags.RSA_SIGN;
    private static final String DEFAULT_PASS_PHRASE = "";
    private static final String DEFAULT_USER_ID_NAME = "userIdName";
    /**
     * One provider instance is shared by every key generator, encryptor and decryptor in this
     * class, so they all resolve algorithms the same way.
     */
    private static final Provider BC_PROVIDER = BCProviderFactory.getProvider();

    /**
     * Generate a new {@link PGPKeyPair} with custom parameters. This is to be called with:
     * <ul>
     *     <li>{@code keySize}: The modulus length in bits.</li>
     *     <li>{@code signingAlgo}: Master key algorithm. See definitions in the {@link org.bouncycastle.bcpg.PublicKeyAlgorithmTags}.
     * Only RSA (encrypt or sign) and RSA sign only are supported.</li>
     *     <li>{@code passPhrase}: Pass phrase protecting the secret key.</li>
     *     <li>{@code userIdName}: The user ID of the key.</li>
     * </ul>
     *
     * @return A {@link PGPKeyPair} instance containing a public key and a private key.
     */
    @NonNull
    public PGPKeyPair generate(int keySize, int signingAlgo, @NonNull String passPhrase, @NonNull String userIdName) throws PGPException {
        // Both overloads share one path, so they differ only in the parameters passed.
        return getPGPKeyPair(keySize, signingAlgo, passPhrase, userIdName);
    }

    /**
     * Generate a new {@link PGPKeyPair} with default definitions. This is to be called with:
     * <ul>
     * <li>{@code keySize}: The default size is 2048 bits (256 bytes).</li>
     * <li>{@code signingAlgo}: The default signing algorithm is RSA sign only.</li>
     * <li>{@code passPhrase}: The default passphrase is empty.</li>
     * <li>{@code userIdName}: The default user is 'userIdName'.</li>
     * </ul>
     *
     * @return A {@link PGPKeyPair} instance containing a public key and a private key.
     */
    @NonNull
    public PGPKeyPair generate() throws PGPException {
        return getPGPKeyPair(DEFAULT_KEY_SIZE, DEFAULT_SIGNING_ALGO, DEFAULT_PASS_PHRASE, DEFAULT_USER_ID_NAME);
    }

    /**
     * Generates a GPG key pair with the specified parameters.
     *
     * @param keySize    the size of the key in bits.
     * @param signingAlgo the signing algorithm to be used. See {@link org.bouncycastle.bcpg.PublicKeyAlgorithmTags} for the algorithm values.
     * @param passPhrase the passphrase for the GPG keypair.
     * @param userIdName the user ID name for the GPG keypair.
     *
     * @return the generated {@link PGPKeyPair} object.
     *
     * @throws PGPException if an error occurs during the key generation process.
     */
    @NonNull
    private PGPKeyPair getPGPKeyPair(int keySize, int signingAlgo, @NonNull String passPhrase,
                                     @NonNull String userIdName) throws PGPException {

        // Builds the master key and its self-certification once; the secret and public rings below
        // are both produced from this same generator, so their keys match.
        PGPKeyRingGenerator pgpKeyRingGenerator = createPGPKeyRingGenerator(keySize, signingAlgo, passPhrase, userIdName);
        // The decryptor must use the same pass phrase given to the encryptor in
        // createPGPKeyRingGenerator, or extracting the private key fails with a PGPException.
        PBESecretKeyDecryptor decryptor = new JcePBESecretKeyDecryptorBuilder().setProvider(BC_PROVIDER).build(passPhrase.toCharArray());
        // The secret key is stored encrypted in the ring, so it is decrypted here to hand back a
        // usable private key.
        PGPPrivateKey pgpPrivateKey = pgpKeyRingGenerator.generateSecretKeyRing().getSecretKey().extractPrivateKey(decryptor);
        // The public key is the ring's master key, matching the private key extracted above.
        return new PGPKeyPair(pgpKeyRingGenerator.generatePublicKeyRing().getPublicKey(), pgpPrivateKey);
    }

    /**
     * Creates a GPG key ring generator with the given parameters.
     *
     * @param keySize    the size of the keys in bits
     * @param signingAlgo the signing algorithm to be used
     * @param passPhrase the passphrase for the secret key ring
     * @param userIdName the user ID name for the secret key ring
     *
     * @return the created {@link PGPKeyRingGenerator} instance
     *
     * @throws PGPException if an error occurs during the creation of the key ring
     *
     * @see PGPKeyPair
     * @see PGPSignatureSubpacketGenerator
     * @see PGPContentSignerBuilder
     * @see PGPDigestCalculator
     * @see PBESecretKeyEncryptor
     */
    @NonNull
    private PGPKeyRingGenerator createPGPKeyRingGenerator(int keySize, int signingAlgo, @NonNull String passPhrase,
                                                          @NonNull String userIdName) throws PGPException {
        // The master key's algorithm tag also selects the certification signer below.
        PGPKeyPair pgpMasterKeyPair = createMasterKeyPair(keySize, signingAlgo);
        // This SHA-1 calculator is the checksum used to protect the encrypted secret key, separate
        // from the signature hash.
        PGPDigestCalculator sha1Calc = new JcaPGPDigestCalculatorProviderBuilder().setProvider(BC_PROVIDER).build().get(HashAlgorithmTags.SHA1);
        PGPSignatureSubpacketGenerator signhashgen = new PGPSignatureSubpacketGenerator();
        // In OpenPGP a key expiration time of zero means the key never expires; true marks the
        // subpacket as critical.
        signhashgen.setKeyExpirationTime(true, 0);
        // The self-certification is signed with the master key's own algorithm and a SHA-256 digest.
        PGPContentSignerBuilder contentSignerBuilder = new JcaPGPContentSignerBuilder(pgpMasterKeyPair.getPublicKey().getAlgorithm(),
                HashAlgorithmTags.SHA256).setProvider(BC_PROVIDER);

        // Initialize the PBE encryptor using the AES-256 key encryption protection.
        PBESecretKeyEncryptor pske = new JcePBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_256).setProvider(BC_PROVIDER).build(passPhrase.toCharArray());

        // Binds userIdName to the master key with a positive certification; null means the
        // signature carries no unhashed subpackets.
        return new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, pgpMasterKeyPair, userIdName, sha1Calc,
                signhashgen.generate(), null, contentSignerBuilder, pske);
    }

    /**
     * Creates an RSA master key pair for PGP (Pretty Good Privacy).
     *
     * @param keySize    the size of the RSA key in bits.
     * @param signingAlgo the signing algorithm to be used. Possible values are:
     *                   - RSA_SIGN: Master key algorithm for signing in RSA format.
     *                   - RSA_GENERAL: Master key algorithm for encryption or signing in RSA format
     *
     * @return the generated master key pair
     *
     * @throws PGPException if an error occurs during the creation of the master key pair
     * @throws IllegalArgumentException if the provided signing algorithm is not supported
     */
    private static PGPKeyPair createMasterKeyPair(int keySize, int signingAlgo) throws PGPException {
        // Only RSA_SIGN and RSA_GENERAL pass, so an encrypt-only RSA key (RSA_ENCRYPT) is rejected
        // before any key material is generated.
        if (signingAlgo != PublicKeyAlgorithmTags.RSA_SIGN && signingAlgo != PublicKeyAlgorithmTags.RSA_GENERAL) {
            throw new IllegalArgumentException("Unsupported signing algorithm: " + signingAlgo);
        }
        KeyPair masterKeyPair;
        try {
            KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance("RSA", BC_PROVIDER);
            // Public exponent 65537 with a fresh SecureRandom; an unsupported keySize comes back
            // as InvalidAlgorithmParameterException and is rethrown below.
            keyGenerator.initialize(new RSAKeyGenParameterSpec(keySize, RSAKeyGenParameterSpec.F4), new SecureRandom());
            masterKeyPair = keyGenerator.generateKeyPair();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException ex) {
            throw new IllegalArgumentException("Failed creating master key pair algorithm=" + signingAlgo, ex);
        }
        // The creation time is part of the OpenPGP fingerprint, so two calls with identical
        // arguments still yield different key IDs.
        return new JcaPGPKeyPair(signingAlgo, masterKeyPair, new Date());
    }
}
