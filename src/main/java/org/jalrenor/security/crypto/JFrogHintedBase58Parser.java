package org.jalrenor.security.crypto;

/**
 * Checks Base58 text that starts at a known offset of a longer string, such as the payload of
 * the dot format.
 */
public abstract class JFrogHintedBase58Parser {

    /**
     * @return true when the input has at least one character from offset on and all of them are
     * Base58
     */
    public static boolean isBase58(String in, int offset) {
        if (in == null || offset < 0 || offset >= in.length()) {
            return false;
        }
        for (int i = offset; i < in.length(); i++) {
            if (JFrogBase58.ALPHABET.indexOf(in.charAt(i)) < 0) {
                return false;
            }
        }
        return true;
    }
}
