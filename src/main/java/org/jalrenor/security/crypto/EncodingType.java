package org.jalrenor.security.crypto;

import java.io.UnsupportedEncodingException;

/**
 * JFrog crypto resources ids
 */
public enum EncodingType {

    /**
     * Never recognises input as encoded; it converts between UTF-8 text and bytes with no marker.
     */
    NO_ENCODING('0', '0') {
        @Override
        public boolean isEncodedByMe(String in) {
            return false;
        }

        @Override
        public byte[] decode(String in) {
            return stringToBytes(in);
        }

        @Override
        public String encode(byte[] toEncode) {
            return bytesToString(toEncode);
        }
    },

    /**
     * Save private key in Base58, with 'J' and 'R' marker (JR)
     */
    SAVED_PRIVATE_KEY('J', 'R'),

    /**
     * Save public key in Base58, with 'J' and 'U' marker (JU)
     */
    SAVED_PUBLIC_KEY('J', 'U'),


    /**
     * Artifactory password key marker AP
     */
    ARTIFACTORY_PASSWORD('A', 'P'),

    /**
     * Artifactory private key as passed from Artifactory. Need master secret key to decrypted
     */
    ARTIFACTORY_PRIVATE_KEY('A', 'R'),

    /**
     * Artifactory public key as passed from Artifactory. Need master secret key to decrypted
     */
    ARTIFACTORY_PUBLIC_KEY('A', 'U'),

    /**
     * Artifactory master secret key
     */
    ARTIFACTORY_MASTER('A', 'M'),

    /**
     * Artifactory API Key
     */
    ARTIFACTORY_API_KEY('A', 'K'),

    /**
     * JFrog AES key encoding. Using 128 bits lengths
     */
    JFROG_AES_128('J', 'E'),

    /**
     * JFrog AES key encoding. Using 256 bits lengths
     */
    JFROG_AES_256('J', 'H'),

    /**
     * JFrog Token secret password encoding
     */
    JFROG_TOKEN('J', 'T'),

    /**
     * JFMC Master marker
     */
    JFMC_MASTER('M', 'M'),

    /**
     * Encrypted with an AES master key or a password derived AES key
     */
    MASTER_LEVEL('J', 'M'),

    /**
     * Symmetric key file content, in the dot format
     */
    SYMMETRIC_KEY('J', 'S');


    private static final String UTF8 = "UTF-8";
    private final char first;
    private final char second;

    /**
     * @param first  First char used in the encoded Base58
     * @param second Second char used in the encoded Base58
     */
    private EncodingType(char first, char second) {
        this.first = first;
        this.second = second;
    }

    /**
     * @param in The Base58 encoded string
     * @return The EncodingType of the encoded object or null if the string is not encoded resource
     */
    public static EncodingType findEncodedBy(String in) {
        // Null strings, strings shorter than four characters and strings neither Base58 nor in the
        // dot format are never treated as encoded.
        if (isInvalidBase58(in)) {
            return null;
        }
        // Every constant listed has a different marker pair, so at most one type can match.
        for (EncodingType encodingType : values()) {
            if (encodingType.startsWithMarkers(in)) {
                return encodingType;
            }
        }
        return null;
    }

    private static boolean isInvalidBase58(String in) {
        // A minimum length of four makes the two charAt calls in startsWithMarkers safe and leaves
        // at least two characters after the marker.
        return in == null || in.length() < 4 || !(JFrogBase58.isBase58(in) || JFrogEnvelop.isDotFormat(in));
    }

    public static String bytesToString(byte[] bytes) {
        try {
            // UTF-8 is a charset every Java runtime must support, so this branch is not expected
            // to run.
            return new String(bytes, UTF8);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Unexpected exception", e);
        }

    }

    public static byte[] stringToBytes(String string) {
        try {
            return string.getBytes(UTF8);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Unexpected exception", e);
        }
    }

    private boolean startsWithMarkers(String in) {
        // Callers must check the length first; charAt throws on strings shorter than two.
        return in.charAt(0) == first && in.charAt(1) == second;
    }

    public boolean isEncodedByMe(String in) {
        return !isInvalidBase58(in) && startsWithMarkers(in);
    }

    public boolean isEncodedByMeAndValid(String in) {
        // Uses the same marker test as isEncodedByMe, and also requires the extracted bytes to be
        // non-null.
        return isEncodedByMe(in) && decode(in) != null;
    }

    /**
     * If this {@link EncodingType} created the encoding, then get the decoded by it String
     *
     * @param in The string encoded by this {@link EncodingType}
     * @return The decoded byte[] or null in case this {@link EncodingType} did not encoded the string
     */
    public byte[] decode(String in) {
        if (!isEncodedByMe(in)) {
            return null;
        }
        return JFrogEnvelop.parse(in).extractBytes();
    }

    /**
     * Encode the given bytes with this {@link EncodingType} encoding
     */
    public String encode(byte[] toEncode) {
        // The output is the two marker characters followed by the Base58 text, so JFROG_AES_128
        // output always starts with "JE".
        return String.valueOf(first) + second + JFrogBase58.encode(JFrogBase58.bytesToEncode(toEncode));
    }

    /**
     * Encode the given bytes in the dot format: markers, key id, algorithm and Base58 text, dot
     * separated, e.g. "JS..AES128.<Base58>" for an empty key id
     */
    public String encodeFormat(String keyId, CipherAlg alg, byte[] toEncode) {
        return String.valueOf(first) + second + '.' + keyId + '.' + alg.name() + '.'
                + JFrogBase58.encode(JFrogBase58.bytesToEncode(toEncode));
    }

    /**
     * @return true for the types whose data is encrypted, false for plain keys and data
     */
    public boolean isEncryptedFormat() {
        return switch (this) {
            case NO_ENCODING, SAVED_PRIVATE_KEY, SAVED_PUBLIC_KEY, ARTIFACTORY_API_KEY, SYMMETRIC_KEY -> false;
            default -> true;
        };
    }

}
