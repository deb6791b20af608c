package org.jalrenor.security.crypto;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.jalrenor.security.crypto.exception.CryptoRuntimeException;

/**
 * Base58 text of bytes, and the encoded form of the {@link EncodingType}s: two marker characters
 * followed by the Base58 of the data with a two-byte check (the first bytes of its SHA-256)
 * appended.
 */
public abstract class JFrogBase58 {
    static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    private static final BigInteger BASE = BigInteger.valueOf(58);
    private static final int CHECK_SIZE = 2;
    private static final int MARKER_SIZE = 2;

    public static String encode(byte[] input) {
        StringBuilder sb = new StringBuilder();
        BigInteger value = new BigInteger(1, input);
        while (value.signum() > 0) {
            BigInteger[] divRem = value.divideAndRemainder(BASE);
            sb.append(ALPHABET.charAt(divRem[1].intValue()));
            value = divRem[0];
        }
        // Each leading zero byte is kept as a leading '1'.
        for (int i = 0; i < input.length && input[i] == 0; i++) {
            sb.append(ALPHABET.charAt(0));
        }
        return sb.reverse().toString();
    }

    /**
     * @return the bytes of the Base58 text from offset to the end
     * @throws IllegalArgumentException for a character outside the alphabet
     */
    public static byte[] decode(String input, int offset) {
        BigInteger value = BigInteger.ZERO;
        int zeros = 0;
        boolean leading = true;
        for (int i = offset; i < input.length(); i++) {
            int digit = ALPHABET.indexOf(input.charAt(i));
            if (digit < 0) {
                throw new IllegalArgumentException("Not a Base58 character at " + i);
            }
            if (leading && digit == 0) {
                zeros++;
            } else {
                leading = false;
            }
            value = value.multiply(BASE).add(BigInteger.valueOf(digit));
        }
        byte[] bytes = value.toByteArray();
        // toByteArray adds a sign byte when the top bit is set, and gives [0] for zero.
        int start = bytes[0] == 0 ? 1 : 0;
        byte[] res = new byte[zeros + bytes.length - start];
        System.arraycopy(bytes, start, res, zeros, bytes.length - start);
        return res;
    }

    public static boolean isBase58(String in) {
        return JFrogHintedBase58Parser.isBase58(in, 0);
    }

    /**
     * @return the data with its check bytes appended, ready for {@link #encode(byte[])}
     */
    public static byte[] bytesToEncode(byte[] data) {
        byte[] res = Arrays.copyOf(data, data.length + CHECK_SIZE);
        System.arraycopy(check(data), 0, res, data.length, CHECK_SIZE);
        return res;
    }

    /**
     * @param in two marker characters followed by Base58 text
     * @return the data, or null when the text is too short or its check does not match
     */
    public static byte[] extractBytes(String in) {
        return dropCheck(decode(in, MARKER_SIZE));
    }

    /**
     * @return the data without its check bytes, or null when the check does not match
     */
    static byte[] dropCheck(byte[] withCheck) {
        if (withCheck.length < CHECK_SIZE) {
            return null;
        }
        byte[] data = Arrays.copyOf(withCheck, withCheck.length - CHECK_SIZE);
        byte[] check = Arrays.copyOfRange(withCheck, data.length, withCheck.length);
        return Arrays.equals(check, check(data)) ? data : null;
    }

    private static byte[] check(byte[] data) {
        return Arrays.copyOf(getSha256MessageDigest().digest(data), CHECK_SIZE);
    }

    public static MessageDigest getSha256MessageDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoRuntimeException(e);
        }
    }
}
