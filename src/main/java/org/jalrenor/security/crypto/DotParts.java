/*
 * Splits a dot separated string into payload, algorithm and key id parts by recording where each
 * part starts, counting from the end, so the last part is always the payload. The accessors cut
 * substrings between these start indexes, decode the payload as base58 and map the algorithm text
 * to a CipherAlg constant.
 */
package org.jalrenor.security.crypto;

import javax.annotation.Nullable;

public class DotParts {
    public final String input;
    public final int offset;

    private static final int LEN = 5;
    private static final int PAYLOAD_CELL = 0;
    private static final int ALG_CELL = 1;
    private static final int KEYID_CELL = 2;
    private static final int REST_CELL = 3;

    /**
     * Start index of each part, or -1 when the part is absent; filled once by the constructor.
     */
    private int[] dots = new int[LEN];

    DotParts(String input, int offset) {

        this.input = input;
        dotParse(dots, input, offset);
        this.offset = offset;
    }

    /**
     * Fills {@code arr} with the start indexes of the dot separated parts, scanning from the end of the input.
     * All cells are -1 when the input is empty or has too many parts.
     */
    static void dotParse(int[] arr, String input, int offset) {
        for (int i = 0; i < arr.length; i++) {
            arr[i] = -1;
        }
        if (input != null && offset < input.length()) {
            arr[PAYLOAD_CELL] = offset;
            int idx = input.length();
            int i;
            // Walks backwards over the dots: for "abc.def.ghi" at offset 0 this gives payload 8,
            // algorithm 4, key id 0 and rest -1.
            for (i = 0; i < LEN; i++) {
                idx = input.lastIndexOf('.', idx - 1);
                if (idx < offset) {
                    arr[i] = offset;
                    break;
                }
                arr[i] = idx + 1;
            }
            // A rest start beyond the offset means a fifth part exists, and that rejects the whole
            // input.
            if (arr[REST_CELL] > offset) {
                for (i = 0; i < arr.length; i++) {
                    arr[i] = -1;
                }
            }
        }
    }

    byte[] getPayload() {
        int idx = getDataOffset();
        if (idx < 0) {
            return null;
        }
        return JFrogBase58.decode(input, idx);
    }

    private int getDataOffset() {
        return dots[PAYLOAD_CELL];
    }

    @Nullable
    public String getKeyId() {
        // The key id ends one index before the algorithm start, which skips the dot; with fewer
        // than three parts it is null.
        int idx = dots[KEYID_CELL];
        int till = dots[ALG_CELL] - 1;
        if (idx < 0) {
            return null;
        }
        return input.substring(idx, till);
    }

    @Nullable
    String getAlgString() {
        int idx = dots[ALG_CELL];
        int till = dots[PAYLOAD_CELL] - 1;
        if (idx < 0) {
            return null;
        }
        return input.substring(idx, till);
    }


    @Nullable
    CipherAlg getAlg() {
        String algString = getAlgString();
        if (algString == null) {
            return null;
        }
        // Enum valueOf throws IllegalArgumentException for text that names no constant.
        return CipherAlg.valueOf(algString);
    }

    @Override
    public String toString() {
        return JFrogCryptoHelper.debugMessageForSensitiveStrings(input);
    }

    boolean isBase58Data() {
        return JFrogHintedBase58Parser.isBase58(input, getDataOffset());
    }
}
