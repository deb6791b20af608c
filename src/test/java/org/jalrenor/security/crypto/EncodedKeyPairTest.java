package org.jalrenor.security.crypto;

import java.security.KeyPair;

import org.jalrenor.security.crypto.result.DecryptionStatusHolder;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class EncodedKeyPairTest {
    private static final KeyPair KEY_PAIR = JFrogCryptoHelper.generateKeyPair();

    @Test
    void masterEncodedKeyPairIsReEncryptedForSaving() {
        EncryptionWrapper master = EncryptionWrapperFactory.createKeyWrapper(EncodingType.ARTIFACTORY_MASTER, "master password");
        // Master-marked keys hold the key bytes as they are; saving encrypts them with the wrapper.
        EncodedKeyPair masterEncoded = new EncodedKeyPair(
                EncodingType.ARTIFACTORY_MASTER.encode(KEY_PAIR.getPrivate().getEncoded()),
                EncodingType.ARTIFACTORY_MASTER.encode(KEY_PAIR.getPublic().getEncoded()));

        EncodedKeyPair toSave = masterEncoded.toSaveEncodedKeyPair(master);
        assertEquals(EncodingType.ARTIFACTORY_PRIVATE_KEY, EncodingType.findEncodedBy(toSave.encodedPrivateKey));
        assertEquals(EncodingType.ARTIFACTORY_PUBLIC_KEY, EncodingType.findEncodedBy(toSave.encodedPublicKey));
        DecodedKeyPair decoded = toSave.decode(master, new DecryptionStatusHolder());
        assertArrayEquals(KEY_PAIR.getPrivate().getEncoded(), decoded.privateKey);
        assertArrayEquals(KEY_PAIR.getPublic().getEncoded(), decoded.publicKey);

        // A pair in the saved encodings needs no re-encryption.
        assertNull(JFrogCryptoHelper.encodeKeyPair(KEY_PAIR).toSaveEncodedKeyPair(master));
    }

    @Test
    void ensureMatchingPrivatePublicKeys() {
        assertDoesNotThrow(() -> EncryptionWrapperFactory.ensureMatchingPrivatePublicKeys(KEY_PAIR));

        KeyPair mixed = new KeyPair(KEY_PAIR.getPublic(), JFrogCryptoHelper.generateKeyPair().getPrivate());
        assertThrows(IllegalStateException.class, () -> EncryptionWrapperFactory.ensureMatchingPrivatePublicKeys(mixed));
    }
}
