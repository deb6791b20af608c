package org.jalrenor.security.crypto;

/**
 * A string in one of the {@link EncodingType} forms: old (two marker characters and the Base58
 * of data and check) or dot (marker, '.', key id, '.', {@link CipherAlg} name, '.', Base58 of
 * data and check).
 */
public class JFrogEnvelop {
    private static final int DOT_OFFSET = 2;

    public final EncodingType encodingType;
    private final String encoded;
    // null in the old form
    private final DotParts dotParts;

    private JFrogEnvelop(EncodingType encodingType, String encoded, DotParts dotParts) {
        this.encodingType = encodingType;
        this.encoded = encoded;
        this.dotParts = dotParts;
    }

    /**
     * @return the envelope, or null when the input is in no encoded form
     */
    public static JFrogEnvelop parse(String in) {
        EncodingType encodingType = EncodingType.findEncodedBy(in);
        if (encodingType == null) {
            return null;
        }
        return new JFrogEnvelop(encodingType, in, isDotFormat(in) ? new DotParts(in, DOT_OFFSET) : null);
    }

    static boolean isDotFormat(String in) {
        return in.charAt(DOT_OFFSET) == '.' && new DotParts(in, DOT_OFFSET).isBase58Data();
    }

    public static String encode(EncodingType encodingType, String keyId, CipherAlg alg, byte[] data) {
        return encodingType.encodeFormat(keyId, alg, data);
    }

    public String encode() {
        return encoded;
    }

    /**
     * @return the key id of the dot form (may be empty), null in the old form
     */
    public String getKeyId() {
        return dotParts == null ? null : dotParts.getKeyId();
    }

    /**
     * @return the algorithm of the dot form, null in the old form
     */
    public CipherAlg getAlg() {
        return dotParts == null ? null : dotParts.getAlg();
    }

    /**
     * @return the data without its check, or null when the check does not match
     */
    public byte[] extractBytes() {
        return dotParts == null ? JFrogBase58.extractBytes(encoded) : JFrogBase58.dropCheck(dotParts.getPayload());
    }

    public boolean isGoodChecksum() {
        return extractBytes() != null;
    }

    @Override
    public String toString() {
        return "JFrogEnvelop{" + encodingType + " " + JFrogCryptoHelper.debugMessageForSensitiveStrings(encoded) + '}';
    }
}
