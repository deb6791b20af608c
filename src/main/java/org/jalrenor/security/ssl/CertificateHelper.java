/*
 * Builds X.509 certificates with Bouncy Castle and reads fields back out of them.
 * generateRootCertificate makes a self-signed certificate with a random serial number and passes
 * it to generateSignedCertificate. That method backdates the start by one day, caps the expiry,
 * may add a DNS subject alternative name, and always adds a custom version extension before
 * signing with SHA256WithRSA. The static block sets the expiry cap and calls
 * BCProviderFactory.getProvider() when the class loads, so both happen before any signing. Static
 * getters return issuer and subject name parts, the validity dates, the version and a SHA-256
 * fingerprint.
 */
package org.jalrenor.security.ssl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;
import javax.security.cert.CertificateEncodingException;
import javax.security.cert.X509Certificate;

import org.apache.commons.codec.digest.DigestUtils;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.x509.extension.X509ExtensionUtil;
import org.jalrenor.security.util.BCProviderFactory;

/**
 * simple helper class to generate certificates
 *
 */
public abstract class CertificateHelper {
    /**
     * With the class also abstract, this private constructor blocks instantiation and blocks
     * subclassing outside this class, so it is used only through its static members.
     */
    private CertificateHelper() {

    }

    /**
     * The same OID is both the extension id and the type id inside the otherName.
     * addCertificateVersion writes it and getCertificateVersion reads it, so both must keep using
     * this one value.
     */
    public static final ASN1ObjectIdentifier CERT_VERSION_OID = new ASN1ObjectIdentifier("2.5.29.17.1").intern();
    /**
     * Passed to JcaContentSignerBuilder, so any issuer private key given to
     * generateSignedCertificate must be an RSA key.
     */
    private static final String SIG_ALG = "SHA256WithRSA";
    private static final String BC_PROVIDER = "BC";
    /**
     * 86,400,000 ms, subtracted from the current time to set notBefore.
     */
    private static final long ONE_DAY_IN_MS = 24 * 60 * 60 * 1000;//One day in milis
    /**
     * Latest allowed notAfter as epoch millis; it is assigned once, in the static block.
     */
    private static final long MAX_EXPIRY;

    static {
        //max not after - year 7000
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, so 0 is January. The date is read in the JVM default
        // time zone, and the seconds and milliseconds keep their values from the current time
        // because this overload does not set them.
        calendar.set(7000, 0, 1, 0, 0);
        MAX_EXPIRY = calendar.getTimeInMillis();
        // Init bcprovider
        BCProviderFactory.getProvider();
    }

    /**
     * Mutable holder pairing a key pair with its certificate; neither field is checked, so either
     * may be null.
     */
    public static class CryptoInfo {
        private KeyPair keyPair;
        private java.security.cert.X509Certificate certificate;

        public CryptoInfo(KeyPair keyPair, java.security.cert.X509Certificate certificate) {
            this.keyPair = keyPair;
            this.certificate = certificate;
        }

        public KeyPair getKeyPair() {
            return keyPair;
        }

        public void setKeyPair(KeyPair keyPair) {
            this.keyPair = keyPair;
        }

        public java.security.cert.X509Certificate getCertificate() {
            return certificate;
        }

        public void setCertificate(java.security.cert.X509Certificate certificate) {
            this.certificate = certificate;
        }
    }

    /**
     * generate a signed certificate without subject alternative names and with certificate version 0
     *
     * @return the signed certificate
     * @throws CertificateGenerationException
     */
    public static java.security.cert.X509Certificate generateSignedCertificate(X500Principal issuer, PrivateKey issuerPrivateKey,
                                                            X500Principal subject, PublicKey subjectPublicKey,
                                                            BigInteger serialNumber, long expireIn) throws CertificateGenerationException {
        // Passes addSubAltNames as false and version 0, so the version extension is still written,
        // holding 0.
        return generateSignedCertificate(issuer, issuerPrivateKey, subject, subjectPublicKey, serialNumber, expireIn, false, 0);
    }

    /**
     * generate a signed certificate
     *
     * @return the signed certificate
     * @throws CertificateGenerationException
     */
    public static java.security.cert.X509Certificate generateSignedCertificate(X500Principal issuer, PrivateKey issuerPrivateKey,
                                                            X500Principal subject, PublicKey subjectPublicKey,
                                                            BigInteger serialNumber, long expireIn,
                                                            boolean addSubAltNames, int certVersion) throws CertificateGenerationException {
        // The catch below turns every failure into CertificateGenerationException, including the
        // IllegalArgumentException thrown for a negative expireIn.
        try {
            //One day before the current date
            Date startDate = new Date(System.currentTimeMillis() - ONE_DAY_IN_MS);
            //Expiry date with expiration relative to the current time
            if (expireIn < 0) {
                throw new IllegalArgumentException("'expire in' must be a positive number");
            }
            // For expireIn of 30 days (2,592,000,000 ms), notAfter is 30 days from now. For
            // Long.MAX_VALUE, as generateRootCertificate passes, the sum overflows to a negative
            // number, and the next line replaces it with MAX_EXPIRY.
            long endMillis = System.currentTimeMillis() + expireIn;
            //Verify not after is in the future up to a certain point
            endMillis = ((endMillis < 0 || endMillis > MAX_EXPIRY) ? MAX_EXPIRY : endMillis);
            Date endDate = new Date(endMillis);
            // Issuer and subject are rebuilt from their DER encodings. The public key is parsed
            // from its encoded form into a SubjectPublicKeyInfo.
            X509v3CertificateBuilder builder = new X509v3CertificateBuilder(X500Name.getInstance(issuer.getEncoded()),
                    serialNumber, startDate, endDate, X500Name.getInstance(subject.getEncoded()),
                    SubjectPublicKeyInfo.getInstance(new ASN1InputStream(subjectPublicKey.getEncoded()).readObject()));

            // The subject alternative name is taken only from the subject's own name; no other
            // input is used.
            if (addSubAltNames) {
                setSubAltNames(subject, builder);
            }

            // This runs for every certificate, so each one built here carries the version
            // extension, even when the version is 0.
            addCertificateVersion(builder, certVersion);
            // The issuer's private key signs. When the issuer key is the subject's own, as in
            // generateRootCertificate, the result is self-signed.
            ContentSigner sigGen = new JcaContentSignerBuilder(SIG_ALG).setProvider(BC_PROVIDER).build(issuerPrivateKey);
            X509CertificateHolder certHolder = builder.build(sigGen);
            // The JCA type: Java 17 has no implementation left behind the javax.security.cert one.
            return new JcaX509CertificateConverter().getCertificate(certHolder);
        } catch (Exception e) {
            // The cause is kept, and its message is added to the new message.
            throw new CertificateGenerationException("Failed to generate signed certificate: " + e.getMessage(), e);
        }
    }

    /**
     * Reads the extension under CERT_VERSION_OID, unwraps its octet string and parses the content
     * as GeneralNames. Each otherName entry overwrites the result, so the last one wins. A
     * certificate without the extension is reported as version 0.
     */
    public static int getCertificateVersion(java.security.cert.X509Certificate certificate) throws IOException {
        byte[] version = certificate.getExtensionValue(CERT_VERSION_OID.getId());
        if (version != null) {
            Integer versionFromCertificate = null;
            GeneralNames gn = GeneralNames.getInstance(X509ExtensionUtil.fromExtensionValue(version));
            GeneralName[] names = gn.getNames();
            for (GeneralName name : names) {
                // Tag 0 is otherName. Its content is the [OID, INTEGER] sequence that
                // addCertificateVersion builds, so index 1 is the version integer.
                if (name.getTagNo() == 0) {
                    ASN1Sequence seq = ASN1Sequence.getInstance(name.getName());
                    ASN1Integer value = (ASN1Integer) seq.getObjectAt(1);
                    versionFromCertificate = value.getValue().intValue();
                }
            }
            return versionFromCertificate;
        } else {
            return 0;
        }
    }

    /**
     * Delegates unchanged to generateRootCertificate.
     */
    public static java.security.cert.X509Certificate generateRootX509Certificate(KeyPair keyPair, String commonName,
                                                                                 boolean addSubAltNames, int certVersion) throws CertificateGenerationException {
        return generateRootCertificate(keyPair, commonName, addSubAltNames, certVersion);
    }

    /**
     * Generate a self-signed root cert for the given common name
     */
    public static java.security.cert.X509Certificate generateRootCertificate(KeyPair keyPair, String commonName, boolean addSubAltNames, int certVersion) throws CertificateGenerationException {
        BigInteger serialNumber = randomSerialNumber();
        // commonName is inserted into the DN text without escaping, so it must already be valid DN
        // value syntax. A malformed name makes X500Principal throw here, outside the wrapping try
        // of generateSignedCertificate.
        X500Principal accessPrincipal =
                new X500Principal("CN=" + commonName);
        // The same principal is both issuer and subject, and the key pair's own private key signs.
        // Long.MAX_VALUE overflows in the expiry sum, so notAfter becomes MAX_EXPIRY.
        return generateSignedCertificate(
                accessPrincipal,
                keyPair.getPrivate(),
                accessPrincipal,
                keyPair.getPublic(),
                serialNumber,
                Long.MAX_VALUE,
                addSubAltNames,
                certVersion);
    }

    /**
     * Re-encodes the legacy javax.security.cert certificate to DER and parses it with the
     * platform's X.509 CertificateFactory. On an encoding or parsing failure it returns null, so
     * callers must check the result.
     */
    public static java.security.cert.X509Certificate convert(X509Certificate cert) {
        try {
            byte[] encoded = cert.getEncoded();
            ByteArrayInputStream bis = new ByteArrayInputStream(encoded);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (java.security.cert.X509Certificate) cf.generateCertificate(bis);
        } catch (CertificateEncodingException | CertificateException e) {
            return null;
        }
    }

    /**
     * Writes the two halves of a random UUID into 16 bytes, giving a 128-bit number. Signum 1
     * reads the bytes as unsigned, so the serial is non-negative even when the first byte's high
     * bit is set.
     */
    private static BigInteger randomSerialNumber() {
        UUID uuid = UUID.randomUUID();
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return new BigInteger(1, bb.array());
    }

    private static String addSchema(String subjectName) {
        return "http://" + subjectName;
    }

    /**
     * The extension is non-critical. A CertIOException from adding it reaches
     * generateSignedCertificate, which wraps it.
     */
    private static void setSubAltNames(X500Principal subject, X509v3CertificateBuilder builder) throws CertIOException {
        // A SAN is added only when the subject name contains exactly one '@'. For "CN=node@host,O=org",
        // the DNS name is "host", up to the next attribute. Zero or several '@' add nothing.
        String[] serverId = subject.getName().split("@");

        if (serverId.length == 2) {
            // If nothing follows the host, as in "CN=node@host", the split yields just ["host"],
            // so the whole remainder becomes the DNS name.
            String parsedSubjAltName = serverId[1].split(",")[0];
            GeneralName altName = new GeneralName(GeneralName.dNSName, parsedSubjAltName);
            GeneralNames subjectAltName = new GeneralNames(altName);
            builder.addExtension(Extension.subjectAlternativeName, false, subjectAltName);
        }
    }

    /**
     * Wraps [OID, INTEGER version] as a single otherName GeneralName inside GeneralNames, then
     * adds it as a non-critical extension under the same OID. Software that does not know this
     * extension may ignore it.
     */
    private static void addCertificateVersion(X509v3CertificateBuilder builder, int version) throws CertIOException {
        DERSequence seq = new DERSequence(new ASN1Encodable[]{
                CERT_VERSION_OID,
                new ASN1Integer(version)
        });

        ArrayList<GeneralName> namesList = new ArrayList<>();
        namesList.add(new GeneralName(GeneralName.otherName, seq));
        GeneralName[] names = namesList.toArray(new GeneralName[0]);
        GeneralNames versionName = GeneralNames.getInstance(new DERSequence(names));
        builder.addExtension(CERT_VERSION_OID, false, versionName);
    }

    /**
     * Wrapping the certificate in JcaX509CertificateHolder re-parses its encoding. Only the first
     * attribute of the first CN RDN is used. "Unknown" is returned when there is no CN.
     */
    public static String getCertificateIssuerCommonName(java.security.cert.X509Certificate certificate) throws java.security.cert.CertificateEncodingException {
        String result = "Unknown";
        JcaX509CertificateHolder certificateHolder = new JcaX509CertificateHolder(certificate);
        RDN[] rdNs = certificateHolder.getIssuer().getRDNs(BCStyle.CN);
        if (rdNs != null && rdNs.length > 0) {
            RDN commonName = rdNs[0];
            if (commonName.getFirst() != null && commonName.getFirst().getValue() != null) {
                // IETFUtils.valueToString escapes special characters, so a comma in the value
                // comes back as "\,".
                result = IETFUtils.valueToString(commonName.getFirst().getValue());
            }
        }
        return result;
    }

    /**
     * Same approach as the issuer common name, but reads the first OU of the issuer, falling back
     * to "Unknown".
     */
    public static String getCertificateIssuerOrganizationUnit(java.security.cert.X509Certificate certificate) throws java.security.cert.CertificateEncodingException {
        String result = "Unknown";
        JcaX509CertificateHolder certificateHolder = new JcaX509CertificateHolder(certificate);
        RDN[] rdNs = certificateHolder.getIssuer().getRDNs(BCStyle.OU);
        if (rdNs != null && rdNs.length > 0) {
            RDN organizationUnit = rdNs[0];
            if (organizationUnit.getFirst() != null && organizationUnit.getFirst().getValue() != null) {
                result = IETFUtils.valueToString(organizationUnit.getFirst().getValue());
            }
        }
        return result;
    }

    /**
     * Same approach, for the issuer's first O attribute; "Unknown" when there is none.
     */
    public static String getCertificateIssuerOrganization(java.security.cert.X509Certificate certificate) throws java.security.cert.CertificateEncodingException {
        String result = "Unknown";
        JcaX509CertificateHolder certificateHolder = new JcaX509CertificateHolder(certificate);
        RDN[] rdNs = certificateHolder.getIssuer().getRDNs(BCStyle.O);
        if (rdNs != null && rdNs.length > 0) {
            RDN organization = rdNs[0];
            if (organization.getFirst() != null && organization.getFirst().getValue() != null) {
                result = IETFUtils.valueToString(organization.getFirst().getValue());
            }
        }
        return result;
    }

    /**
     * Same approach as the issuer getters, but reads from the subject name; "Unknown" when there
     * is no CN.
     */
    public static String getCertificateSubjectCommonName(java.security.cert.X509Certificate certificate) throws java.security.cert.CertificateEncodingException {
        String result = "Unknown";
        JcaX509CertificateHolder certificateHolder = new JcaX509CertificateHolder(certificate);
        RDN[] rdNs = certificateHolder.getSubject().getRDNs(BCStyle.CN);
        if (rdNs != null && rdNs.length > 0) {
            RDN commonName = rdNs[0];
            if (commonName.getFirst() != null && commonName.getFirst().getValue() != null) {
                result = IETFUtils.valueToString(commonName.getFirst().getValue());
            }
        }
        return result;
    }

    /**
     * Subject's first OU, escaped the same way; "Unknown" when absent.
     */
    public static String getCertificateSubjectOrganizationUnit(java.security.cert.X509Certificate certificate) throws java.security.cert.CertificateEncodingException {
        String result = "Unknown";
        JcaX509CertificateHolder certificateHolder = new JcaX509CertificateHolder(certificate);
        RDN[] rdNs = certificateHolder.getSubject().getRDNs(BCStyle.OU);
        if (rdNs != null && rdNs.length > 0) {
            RDN organizationUnit = rdNs[0];
            if (organizationUnit.getFirst() != null && organizationUnit.getFirst().getValue() != null) {
                result = IETFUtils.valueToString(organizationUnit.getFirst().getValue());
            }
        }
        return result;
    }

    /**
     * Subject's first O, escaped the same way; "Unknown" when absent.
     */
    public static String getCertificateSubjectOrganization(java.security.cert.X509Certificate certificate) throws java.security.cert.CertificateEncodingException {
        String result = "Unknown";
        JcaX509CertificateHolder certificateHolder = new JcaX509CertificateHolder(certificate);
        RDN[] rdNs = certificateHolder.getSubject().getRDNs(BCStyle.O);
        if (rdNs != null && rdNs.length > 0) {
            RDN organization = rdNs[0];
            if (organization.getFirst() != null && organization.getFirst().getValue() != null) {
                result = IETFUtils.valueToString(organization.getFirst().getValue());
            }
        }
        return result;
    }

    /**
     * For certificates built here, this is at most MAX_EXPIRY.
     */
    public static Date getValidUntil(java.security.cert.X509Certificate certificate) {
        return certificate.getNotAfter();
    }

    /**
     * For certificates built here, this is one day before the moment of creation.
     */
    public static Date getIssuedAt(java.security.cert.X509Certificate certificate) {
        return certificate.getNotBefore();
    }

    /**
     * Hashes the DER encoding with SHA-256. The 32 bytes become uppercase two-digit hex pairs
     * joined by colons: 95 characters, for example "0A:FF:…".
     */
    public static String getCertificateFingerprint(java.security.cert.X509Certificate certificate) throws java.security.cert.CertificateEncodingException {
        byte[] bytes = DigestUtils.sha256(certificate.getEncoded());
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // The 0xFF mask undoes sign extension, so byte -1 gives "ff", not "ffffffff". A single
            // digit such as "a" gets the leading zero added below.
            String appendString = Integer.toHexString(0xFF & bytes[i]);
            if (appendString.length() == 1) {
                builder.append("0");
            }
            builder.append(appendString.toUpperCase());
            if (i != bytes.length - 1) {
                builder.append(':');
            }
        }
        return builder.toString();
    }
}
