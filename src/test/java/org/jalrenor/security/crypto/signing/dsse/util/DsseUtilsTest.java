/*
 * Checks the DSSE helpers: Base64 encoding and decoding of payload bytes against fixed strings,
 * and the pre-authentication encoding that joins a version tag, type length, type, payload length
 * and payload. The tests share only the constants below, and the Latin, multi-byte and binary
 * payloads show that lengths count bytes.
 */
package org.jalrenor.security.crypto.signing.dsse.util;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class DsseUtilsTest {
    /**
     * Lengths in the pre-authentication encoding are byte counts. This type is 16 bytes long,
     * hence the "16" in the expected values.
     */
    private static final String MIME_TYPE_TEST = "application/test";
    private static final String TEXT_PLAIN_LATIN = "test";
    private static final String TEXT_ENCODED_LATIN = "dGVzdA==";
    private static final String TEXT_PLAIN_CHINESE = "嗯";
    private static final String TEXT_ENCODED_CHINESE = "5Zev";

    @Test
    void encodeBase64_Latin_Success() {
        // Four bytes form one full 3-byte group plus one leftover byte, so Base64 pads the last
        // group with two equals signs.
        String encoded = DsseUtils.encodeBase64(TEXT_PLAIN_LATIN.getBytes());
        Assertions.assertEquals(TEXT_ENCODED_LATIN, encoded);
    }

    @Test
    void encodeBase64_Chinese_Success() {
        // getBytes() uses the platform default charset. The expected Base64 assumes UTF-8, where
        // this character takes three bytes.
        String encoded = DsseUtils.encodeBase64(TEXT_PLAIN_CHINESE.getBytes());
        Assertions.assertEquals(TEXT_ENCODED_CHINESE, encoded);
    }

    @Test
    void decodeBase64_Latin_Success() {
        byte[] decoded = DsseUtils.decodeBase64(TEXT_ENCODED_LATIN);
        // The expected bytes come from the same plain string, so this is the reverse of the encode
        // test.
        Assertions.assertArrayEquals(TEXT_PLAIN_LATIN.getBytes(), decoded);
    }

    @Test
    void decodeBase64_Chinese_Success() {
        byte[] decoded = DsseUtils.decodeBase64(TEXT_ENCODED_CHINESE);
        Assertions.assertArrayEquals(TEXT_PLAIN_CHINESE.getBytes(), decoded);
    }

    @Test
    void preAuthenticationEncode_Latin_Success() {
        // The expected layout is the tag, 16 (type bytes), the type, 4 (payload bytes), then the
        // payload, with single spaces between.
        byte[] expectedEncoded = "DSSEv1 16 application/test 4 test".getBytes();
        byte[] encoded = DsseUtils.preAuthenticationEncode(MIME_TYPE_TEST, TEXT_PLAIN_LATIN.getBytes());
        Assertions.assertArrayEquals(expectedEncoded, encoded);
    }

    @Test
    void preAuthenticationEncode_Chinese_Success() {
        // The payload length is 3 because UTF-8 encodes this single character as three bytes.
        byte[] expectedEncoded = "DSSEv1 16 application/test 3 嗯".getBytes();
        byte[] encoded = DsseUtils.preAuthenticationEncode(MIME_TYPE_TEST, TEXT_PLAIN_CHINESE.getBytes());
        Assertions.assertArrayEquals(expectedEncoded, encoded);
    }

    @Test
    void preAuthenticationEncode_BinaryPayloadKeptAsIs() {
        byte[] expectedEncoded = "DSSEv1 16 application/test 2 \0\0".getBytes();
        // Under UTF-8 no character encodes to the single bytes 0xff or 0xfe, so two NUL
        // placeholders are overwritten. The match proves payload bytes are appended unchanged, not
        // re-encoded as text.
        expectedEncoded[expectedEncoded.length - 2] = (byte) 0xff;
        expectedEncoded[expectedEncoded.length - 1] = (byte) 0xfe;
        byte[] encoded = DsseUtils.preAuthenticationEncode(MIME_TYPE_TEST, new byte[]{(byte) 0xff, (byte) 0xfe});
        Assertions.assertArrayEquals(expectedEncoded, encoded);
    }
}
