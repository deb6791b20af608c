/*
 * Checks the dotted text form of an encrypted value in both directions. The form is key id, then
 * algorithm, then Base64 cipher text. The tests cover building it with the constructor and encode,
 * reading it back with parse, and recognising it with isEncodedByMe. They expect lowercase output
 * and accept capitals on input. They expect rejection of a wrong part count, bad Base64, an
 * unknown algorithm and a short key id.
 */
package org.jalrenor.security.crypto.encoder;

import org.apache.commons.codec.binary.Base64;
import org.jalrenor.security.crypto.CipherAlg;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EncryptedStringTest {

    @Test
    void create() {
        EncryptedString encryptedString = new EncryptedString("ac23ae", "aes128", "hello".getBytes());
        // The bytes of "hello" become the Base64 part aGVsbG8, and the expected output has no
        // trailing padding.
        assertEquals("ac23ae.aes128.aGVsbG8", encryptedString.encode());
    }

    @Test
    void createLowerCasedKeyAndAlg() {
        EncryptedString encryptedString = new EncryptedString("AC23AE", "AES256", "hello".getBytes());
        // An uppercase key id and algorithm are expected to be lowercased by encode, not rejected.
        assertEquals("ac23ae.aes256.aGVsbG8", encryptedString.encode());
    }

    @Test
    void failCreateEmpty() {
        // An empty key id must fail at construction, even with a known algorithm name.
        assertThrows(IllegalArgumentException.class, () -> new EncryptedString("", CipherAlg.AES128.name, "hello".getBytes()));
    }

    @Test
    void parseEncryptedString() {
        EncryptedString encryptedString = EncryptedString.parse("ac23ae.aesgcm128.aGVsbG8");
        assertEquals("ac23ae", encryptedString.getKeyId());
        assertEquals("aesgcm128", encryptedString.getAlg());
        assertArrayEquals(new byte[]{104, 101, 108, 108, 111}, encryptedString.getCipherText());
        // Both checks pin the same bytes: the explicit array and the decoded payload part.
        assertArrayEquals(Base64.decodeBase64("aGVsbG8"), encryptedString.getCipherText());
    }

    @Test
    void parseWrongFormat() {
        assertThrows(IllegalArgumentException.class, () -> EncryptedString.parse("abrakadabra"));
    }

    @Test
    void encodedByMe() {
        assertTrue(EncryptedString.isEncodedByMe("ac23ae.aesgcm128.aGVsbG8"));
    }

    @Test
    void encodedByMeCapitals() {
        // Capitals are accepted here, in the payload part too, even though encode only emits
        // lowercase.
        assertTrue(EncryptedString.isEncodedByMe("AC23AE.AESGCM256.AGVSBG8"));
    }


    @Test
    void notEncodedByMePayload() {
        assertFalse(EncryptedString.isEncodedByMe("ac23ae.aes128.not#base#64"));
    }

    @Test
    void notEncodedByMeTooManyParts() {
        // Four dot-separated parts must be rejected, since the valid form has exactly three.
        assertFalse(EncryptedString.isEncodedByMe("no.ac23ae.aes128.aGVsbG8"));
    }

    @Test
    void notEncodedByMeNull() {
        assertFalse(EncryptedString.isEncodedByMe(null));
    }

    @Test
    void notEncodedByMeWrongKeyIdLength() {
        // A five-character key id is expected to be refused, while the six-character ones above
        // pass.
        assertFalse(EncryptedString.isEncodedByMe("ac23a.aesgcm128.aGVsbG8"));
    }

    @Test
    void notEncodedByMeWrongAlgo() {
        assertFalse(EncryptedString.isEncodedByMe("ac23ae.not.aGVsbG8"));
    }
}
