package org.jalrenor.security.crypto;

import org.jalrenor.security.crypto.encoder.EncryptedString;
import org.jalrenor.security.crypto.exception.CryptoRuntimeException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JFrogMasterKeyEncrypterTest {
    // Made with openssl rand -hex 16 and -hex 32.
    private static final String KEY_128 = "a05dcfef4f116a7567a0b8979c9090bb";
    private static final String KEY_256 = "0a2744ab15d236ea23b788a0e438e21d967e7b480e8c11ff82d7bfa584a0789b";

    @ParameterizedTest
    @CsvSource({KEY_128 + ",aesgcm128", KEY_256 + ",aesgcm256"})
    void encryptDecryptRoundTripLabelledByKeySize(String key, String alg) {
        JFrogMasterKeyEncrypter encrypter = new JFrogMasterKeyEncrypter(key);
        EncryptedString encrypted = encrypter.encrypt("some secret");
        assertEquals(alg, encrypted.getAlg());
        assertEquals("some secret", encrypter.decrypt(encrypted.encode()));
    }

    @Test
    void otherKeyOrAlteredCipherTextRefused() {
        EncryptedString encrypted = new JFrogMasterKeyEncrypter(KEY_128).encrypt("some secret");
        JFrogMasterKeyEncrypter other = new JFrogMasterKeyEncrypter(KEY_256.substring(0, 32));
        assertFalse(other.isEncryptedByMe(encrypted.encode()));
        assertThrows(CryptoRuntimeException.class, () -> other.decrypt(encrypted.encode()));

        byte[] altered = encrypted.getCipherText();
        altered[altered.length - 1] ^= 1;
        assertThrows(CryptoRuntimeException.class, () -> new JFrogMasterKeyEncrypter(KEY_128)
            .decrypt(new EncryptedString(encrypted.getKeyId(), encrypted.getAlg(), altered)));
    }
}
