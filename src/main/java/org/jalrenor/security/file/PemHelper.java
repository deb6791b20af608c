/*
 * Converts private keys, key pairs and X.509 certificates to and from PEM text with Bouncy Castle,
 * reading from files or strings and writing to files or strings. Every read goes through a
 * PEMParser, and each parsed object passes through fromParsedObject, which turns parser output
 * into JCA keys or certificates and checks the result against the requested class. Every write
 * goes through a JcaPEMWriter, either into a file (savePemObjects) or into an in-memory string
 * (objectAsString). Calls share no state apart from the logger, so they can be made in any order.
 */
package org.jalrenor.security.file;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.security.cert.CertificateEncodingException;
import javax.security.cert.X509Certificate;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.jalrenor.security.ssl.CertificateKeyHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper methods for reading and writing PEM (Base64) formatted files for certificates and keys.
 */
public abstract class PemHelper {
    private static final Logger log = LoggerFactory.getLogger(PemHelper.class);

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private PemHelper() {
    }

    /* Private key operations */
    public static void savePrivateKey(File file, PrivateKey privateKey) throws IOException {
        savePemObjects(file, privateKey);
    }

    public static PrivateKey readPrivateKey(File file) throws IOException {
        // Only the first PEM block in the file is read. If that block is a key pair, its private
        // half is returned. Any other block type raises IllegalArgumentException. Closing the
        // parser also closes the FileReader.
        return readPemObject(new FileReader(file), PrivateKey.class);
    }

    public static String privateKeyAsPemString(PrivateKey privateKey) {
        // Returns the full PEM text, header and footer lines included. A write failure is rethrown
        // as IllegalArgumentException, so callers see no checked exception.
        return objectAsString(privateKey);
    }

    public static String certificateAsPemString(Certificate certificate) {
        return objectAsString(certificate);
    }

    public static PrivateKey readPrivateKey(String content) throws IOException {
        return readPemObject(new StringReader(content), PrivateKey.class);
    }

    /* Key-pair operations */
    public static void saveKeyPair(File file, KeyPair keyPair) throws IOException {
        // The public key is written before the private key, and readKeyPair expects blocks in
        // exactly this order.
        savePemObjects(file, keyPair.getPublic(), keyPair.getPrivate());
    }

    public static KeyPair readKeyPair(File file) throws IOException {
        // The first block must convert to a PublicKey and the second to a PrivateKey. A file
        // holding a single key pair block yields a KeyPair on the first read, which fails the
        // PublicKey check with IllegalArgumentException.
        List<Object> objects = readPemObjects(new FileReader(file), PublicKey.class, PrivateKey.class);

        // These casts cannot fail, because fromParsedObject has already checked each object
        // against its class.
        PublicKey publicKey = (PublicKey) objects.get(0);
        PrivateKey privateKey = (PrivateKey) objects.get(1);

        return new KeyPair(publicKey, privateKey);
    }

    /* Certificate operations */
    public static CertificateKeyHolder readCertificateAndPrivateKey(String content) throws CertificateException {
        try {
            // Blocks that cannot be parsed are skipped, so the content may mix other blocks in
            // with the key and certificate, in any order.
            List<Object> objects = parseAllObjects(new StringReader(content));

            CertificateKeyHolder certKeyHolder = new CertificateKeyHolder();
            boolean foundCertificate = false;
            boolean foundPrivate = false;

            for (Object curr : objects) {
                // Only the first key and the first certificate are kept, and later ones are
                // ignored. A key pair block is reduced to its private key by fromParsedObject.
                if (!foundPrivate && (curr instanceof PrivateKeyInfo || curr instanceof PEMKeyPair)) {
                    PrivateKey privateKey = fromParsedObject(curr, PrivateKey.class);
                    certKeyHolder.setKey(privateKey);
                    foundPrivate = true;
                    continue;
                }

                if (!foundCertificate && curr instanceof X509CertificateHolder) {
                    Certificate certificate = fromParsedObject(curr, Certificate.class);
                    certKeyHolder.setCertificate(certificate);
                    foundCertificate = true;
                }
            }

            // Both parts are required. Content that has only a certificate, or only a key, is
            // rejected here.
            if (!foundCertificate || !foundPrivate) {
                throw new CertificateException("Missing private key or certificate");
            }

            return certKeyHolder;
        } catch (IOException e) {
            // Conversion failures reported as IOException are rethrown as CertificateException.
            // The RuntimeException that fromParsedObject throws for a certificate is not caught
            // here.
            throw new CertificateException("An error occurred while reading content", e);
        }
    }

    public static void saveCertificate(File file, X509Certificate certificate) throws IOException {
        try {
            // The legacy javax certificate is re-encoded to DER and regenerated as a
            // java.security.cert.Certificate, which the other overload can write.
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
            ByteArrayInputStream certificateByteStream = new ByteArrayInputStream(certificate.getEncoded());
            Certificate serializableCertificate = certificateFactory.generateCertificate(certificateByteStream);
            saveCertificate(file, serializableCertificate);
        } catch (CertificateException | CertificateEncodingException e) {
            // Certificate errors are wrapped in an unchecked exception, because the method
            // declares only IOException.
            throw new IllegalArgumentException("Unexpected certificate error.", e);
        }
    }

    public static void saveCertificate(File file, Certificate certificate) throws IOException {
        savePemObjects(file, certificate);
    }

    public static Certificate readCertificate(File file) throws IOException {
        return readPemObject(new FileReader(file), Certificate.class);
    }

    public static Certificate readCertificate(String content) throws IOException {
        return readPemObject(new StringReader(content), Certificate.class);
    }

    /* Internal helper methods */
    private static <T> T readPemObject(Reader reader, Class<T> targetClass) throws IOException {
        // Reads only the first object, and closing the parser also closes the underlying reader.
        try (PEMParser pemParser = new PEMParser(reader)) {
            Object object = pemParser.readObject();
            return fromParsedObject(object, targetClass);
        }
    }

    private static List<Object> parseAllObjects(Reader reader) throws IOException {
        List<Object> objects = new LinkedList<>();
        boolean hasMore = true;
        try (PEMParser pemParser = new PEMParser(reader)) {
            // The loop ends only when readObject returns null, which marks the end of the input.
            while (hasMore) {
                try {
                    Object pemObject = pemParser.readObject();

                    if (pemObject != null) {
                        objects.add(pemObject);
                    } else {
                        hasMore = false;
                    }
                } catch (IOException e) {
                    // A block that fails to parse is logged and skipped rather than aborting the
                    // whole read.
                    log.debug("Could not read PEM object: {}", e.getMessage());
                }
            }
        }

        return objects;
    }

    private static List<Object> readPemObjects(Reader reader, Class<?> targetClass1, Class<?> targetClass2) throws IOException {
        List<Object> objects = new ArrayList<>();
        try (PEMParser pemParser = new PEMParser(reader)) {
            // The two readObject calls consume the first and second blocks in order, and each
            // block must match its own target class.
            objects.add(fromParsedObject(pemParser.readObject(), targetClass1));
            objects.add(fromParsedObject(pemParser.readObject(), targetClass2));
        }

        return objects;
    }

    /**
     * Convert an object read using the PEM parser to the requested object.
     * This method supports keys and X.509 certificates.
     *
     * @param object      - The object to convert
     * @param targetClass - The class of the object expected to be returned
     * @param <T>         - The target type
     * @return A converted object (PrivateKey, PublicKey, KeyPair or Certificate)
     * @throws IOException - In case of an error trying to read an internal object.
     */
    private static <T> T fromParsedObject(Object object, Class<T> targetClass) throws IOException {
        // Result starts as the parsed object itself, so types the parser already produced pass
        // straight through to the type check.
        Object result = object;
        JcaPEMKeyConverter converter = new JcaPEMKeyConverter();

        if (object instanceof PEMKeyPair) {
            result = converter.getKeyPair((PEMKeyPair) object);
        } else if (object instanceof PrivateKeyInfo) {
            result = converter.getPrivateKey((PrivateKeyInfo) object);
        } else if (object instanceof SubjectPublicKeyInfo) {
            result = converter.getPublicKey((SubjectPublicKeyInfo) object);
        } else if (object instanceof X509CertificateHolder) {
            try {
                // The certificate holder is converted through its DER encoding. A
                // CertificateException becomes an unchecked RuntimeException, not an IOException.
                CertificateFactory certFactory = CertificateFactory.getInstance("X509");
                byte[] encodedBytes = ((X509CertificateHolder) object).toASN1Structure().getEncoded();
                result = certFactory.generateCertificate(new ByteArrayInputStream(encodedBytes));
            } catch (CertificateException e) {
                throw new RuntimeException("Failed to convert parsed PEM object to certificate.", e);
            }
        }

        // For example, an "RSA PRIVATE KEY" block parses to a PEMKeyPair and converts to a
        // KeyPair. Asking for PrivateKey returns its private half, asking for KeyPair returns the
        // whole pair, and asking for PublicKey fails the check below.
        if (result instanceof KeyPair && PrivateKey.class.isAssignableFrom(targetClass)) {
            result = ((KeyPair) result).getPrivate();
        }

        // The check uses the runtime class, so any implementation of the requested interface is
        // accepted.
        if (!targetClass.isAssignableFrom(result.getClass())) {
            throw new IllegalArgumentException("Object type is not as expected (parsed type: " + object.getClass() +
                    ", adjusted: " + result.getClass() + ", expected: " + targetClass + ")");
        }

        return targetClass.cast(result);
    }

    private static void savePemObjects(File file, Object object, Object... objects) throws IOException {
        // FileWriter replaces any existing content of the file. The first object is required, and
        // any further objects are written after it in argument order.
        try (JcaPEMWriter pemWriter = new JcaPEMWriter(new FileWriter(file))) {
            pemWriter.writeObject(object);
            for (Object obj : objects) {
                pemWriter.writeObject(obj);
            }
            pemWriter.flush();
            pemWriter.close();
        }
    }

    private static String objectAsString(Object object) {
        StringWriter writer = new StringWriter();
        try (JcaPEMWriter pemWriter = new JcaPEMWriter(writer)) {
            pemWriter.writeObject(object);
            // Flushing pushes the buffered PEM text into the StringWriter before toString reads it
            // inside the try block.
            pemWriter.flush();
            pemWriter.close();

            return writer.toString();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to write object in PEM format.", e);
        }
    }
}
