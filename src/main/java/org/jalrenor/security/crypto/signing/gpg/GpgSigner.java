/*
 * Creates and checks OpenPGP signatures over streamed content using Bouncy Castle. Signing
 * decrypts a secret key with the passphrase and builds a SHA-256 signature generator. It then
 * streams the content through that generator and writes the armored signature, optionally preceded
 * by the clear text. Verification parses an armored or binary signature, finds the signing key by
 * ID in the given public key text and hashes the content to check it. Methods that take a content
 * stream close it and wrap any failure in a PGPException, while the two key checks return false
 * instead.
 */
package org.jalrenor.security.crypto.signing.gpg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Provider;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.BCPGOutputStream;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.KeyFingerPrintCalculator;
import org.bouncycastle.openpgp.operator.PBESecretKeyDecryptor;
import org.bouncycastle.openpgp.operator.PGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.PGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.iostreams.streams.in.StringInputStream;
import org.jalrenor.security.util.BCProviderFactory;

@Slf4j
@UtilityClass
public class GpgSigner {
    /**
     * One provider is fetched once at class load and reused by every decryptor, signer builder,
     * verifier provider and fingerprint calculator below.
     */
    private static final Provider BC_PROVIDER = BCProviderFactory.getProvider();

    /**
     * Produces a detached signature, so only the armored signature block is returned and not the
     * content.
     */
    public String signFile(String privateKey, String password, InputStream content) throws PGPException {
        return signFile(privateKey, password, false, content);
    }

    /**
     * With the flag set, the result is a clear-signed message: the content followed by the
     * signature. Without it, the result is a detached signature. In both cases the armored output
     * is decoded as UTF-8.
     */
    public String signFile(String privateKey, String password, boolean includeBeginSignedMessageAndContent,
                           InputStream content) throws PGPException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PGPSignatureGenerator signatureGenerator = getPgpSignatureGenerator(privateKey, password);
            writeSignatureToStream(signatureGenerator, includeBeginSignedMessageAndContent, out, content);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, whether a wrong passphrase, an unreadable key or a read error on the
            // content, gets the same key and passphrase message, so the real cause must be read
            // from the wrapped exception.
            throw new PGPException("Fail to sign file, please verify that there is match between the private key and the passphrase.", e);
        } finally {
            // The caller's stream is closed on success and on failure alike, so it cannot be
            // reused afterwards.
            IOUtils.closeQuietly(content);
        }
    }

    /**
     * Writes a detached armored signature straight into the caller's stream instead of building a
     * string.
     */
    public void signContentAndWriteToOutputStream(OutputStream out, String privateKey,
                                                  String password, InputStream content) throws PGPException {
        try {
            PGPSignatureGenerator signatureGenerator = getPgpSignatureGenerator(privateKey, password);
            writeSignatureToStream(signatureGenerator, false, out, content);
        } catch (Exception e) {
            throw new PGPException("Fail to sign file, please verify that there is match between the private key and the passphrase.", e);
        } finally {
            IOUtils.closeQuietly(content);
        }

    }

    private void writeSignatureToStream(PGPSignatureGenerator signatureGenerator, boolean includeBeginSignedMessageAndContent,
                                        OutputStream out, InputStream content) throws PGPException, IOException {
        // All output, clear text and signature alike, passes through this one armoring stream.
        ArmoredOutputStream armoredOutput = new ArmoredOutputStream(out);
        if (includeBeginSignedMessageAndContent) {
            armoredOutput.beginClearText(PGPUtil.SHA256); // -> this will cause the wrapping of the signature with the 'BEGIN SIGNED...' and 'BEGIN SIGNATURE...'
        }
        byte[] buf = new byte[4096];
        int n;
        // Reads 4096-byte chunks until end of stream. Every chunk is hashed, and in clear-sign
        // mode it is also copied to the output. For example, 10000 bytes of content arrive as
        // reads of 4096, 4096 and 1808.
        while ((n = content.read(buf)) >= 0) {
            signatureGenerator.update(buf, 0, n);
            if (includeBeginSignedMessageAndContent) {
                armoredOutput.write(buf, 0, n);
            }
        }

        if (includeBeginSignedMessageAndContent) {
            // A newline separates the clear text from the signature block that follows.
            armoredOutput.write("\n".getBytes());
        }
        armoredOutput.endClearText();

        // the generated signature is in binary format and we need to convert it to AsciiArmored format.
        PGPSignature signature = signatureGenerator.generate();
        BCPGOutputStream bcpgOutputStream = new BCPGOutputStream(armoredOutput);
        signature.encode(bcpgOutputStream);
        // Closing the armored stream finishes the armor block with its footer, so this must come
        // after the signature packet has been encoded.
        armoredOutput.close();
        bcpgOutputStream.close();
    }

    private PGPSignatureGenerator getPgpSignatureGenerator(String privateKey, String password) throws PGPException {
        // The key text is turned into bytes with the platform default charset before the secret
        // key is looked up.
        PGPSecretKey pgpSecretKey = PGPKeyParser.findSecretGPGKey(privateKey.getBytes());

        PBESecretKeyDecryptor decryptor = new JcePBESecretKeyDecryptorBuilder().setProvider(BC_PROVIDER).build(password.toCharArray());

        // The secret key is decrypted with the passphrase here, so a wrong passphrase fails at
        // this step rather than later while hashing.
        PGPPrivateKey pgpPrivateKey = pgpSecretKey.extractPrivateKey(decryptor);

        // Preparing the signer generator.
        int algorithm = pgpSecretKey.getPublicKey().getAlgorithm();
        // The signing algorithm follows the key's own public key algorithm, while the hash is
        // always SHA-256.
        PGPContentSignerBuilder signerBuilder = new JcaPGPContentSignerBuilder(algorithm, PGPUtil.SHA256).setProvider(BC_PROVIDER);
        PGPSignatureGenerator signatureGenerator = new PGPSignatureGenerator(signerBuilder, pgpSecretKey.getPublicKey());
        // BINARY_DOCUMENT hashes the bytes exactly as read, with no line-ending normalisation, so
        // a verifier must feed identical bytes.
        signatureGenerator.init(PGPSignature.BINARY_DOCUMENT, pgpPrivateKey);
        return signatureGenerator;
    }

    /**
     * Verify the signed file.
     *
     * @param stringPublicKey The public key some the signature can be verify.
     * @param signature       The signature of the verified content.
     * @param content         content should be verify.
     * @return true if the signature can be verify, false otherwise.
     * @throws PGPException If threw exception during the process of verify and it will contains cause and error message.
     */
    public boolean verifyFile(String stringPublicKey, String signature, InputStream content) throws PGPException {
        // The decoder stream accepts the signature either ASCII-armored or binary.
        try (InputStream keyInputStream = new StringInputStream(stringPublicKey);
             InputStream sigInputStream = PGPUtil.getDecoderStream(new StringInputStream(signature))) {

            KeyFingerPrintCalculator keyFingerPrintCalculator = new JcaKeyFingerprintCalculator().setProvider(BC_PROVIDER);
            PGPObjectFactory pgpObjFactory = new PGPObjectFactory(sigInputStream, keyFingerPrintCalculator);
            PGPSignatureList pgpSigList;

            Object obj = pgpObjFactory.nextObject();

            // A signature wrapped in a compressed packet is unwrapped, and the signature list is
            // read from inside it. Anything other than a signature list at this point fails the
            // cast, which is reported as a PGPException.
            if (obj instanceof PGPCompressedData) {
                PGPCompressedData pgpCompressedData = (PGPCompressedData) obj;
                pgpObjFactory = new PGPObjectFactory(pgpCompressedData.getDataStream(), keyFingerPrintCalculator);
                pgpSigList = (PGPSignatureList) pgpObjFactory.nextObject();
            } else {
                pgpSigList = (PGPSignatureList) obj;
            }

            PGPPublicKeyRingCollection pgpPubRingCollection = new PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(keyInputStream), keyFingerPrintCalculator);
            // Only the first signature in the list is checked. The key used is the one in the ring
            // collection whose ID matches the signature's key ID, and getPublicKey yields null
            // when none matches.
            PGPSignature sig = pgpSigList.get(0);
            PGPPublicKey pubKey = pgpPubRingCollection.getPublicKey(sig.getKeyID());
            PGPContentVerifierBuilderProvider pgpContentVerifierBuilderProvider = new JcaPGPContentVerifierBuilderProvider().setProvider(BC_PROVIDER);
            sig.init(pgpContentVerifierBuilderProvider, pubKey);

            byte[] buf = new byte[4096];
            int n;
            // The content is hashed in 4096-byte chunks, as in signing, so the check passes only
            // if exactly the signed bytes are supplied.
            while ((n = content.read(buf)) >= 0) {
                sig.update(buf, 0, n);
            }

            // False means a parsed signature did not match the content, while parsing failures
            // throw instead.
            return sig.verify();
        } catch (Exception e) {
            throw new PGPException("Fail to verify file, please verify that there is match between the public key, signature and the file.", e);
        } finally {
            IOUtils.closeQuietly(content);
        }
    }

    /**
     * Only checks that a secret key can be found in the text. The passphrase is not tried, so true
     * does not mean the key can sign.
     */
    public boolean verifyPrivateKey(String privateKey){
        try {
            PGPKeyParser.findSecretGPGKey(privateKey.getBytes());
            return true;
        } catch (Exception e) {
            log.info("Fail to verify private pgp", e);
            return false;
        }
    }

    /**
     * Returns true when the text parses into at least one public key ring, and false when it
     * parses to an empty collection or fails to parse.
     */
    public boolean verifyPublicKey(String publicKey){
        try {
            InputStream keyInputStream = new StringInputStream(publicKey);
            KeyFingerPrintCalculator keyFingerPrintCalculator = new JcaKeyFingerprintCalculator().setProvider(BC_PROVIDER);
            PGPPublicKeyRingCollection pgpPublicKeyRingCollection = new PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(keyInputStream), keyFingerPrintCalculator);
            return pgpPublicKeyRingCollection.getKeyRings().hasNext();
        } catch (Exception e) {
            // The rejected key text itself is written to the log along with the exception.
            log.info("Fail to verify public pgp: {}", publicKey, e);
            return false;
        }
    }
}
