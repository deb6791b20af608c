/*
 * Holds a key pair as two encoded strings, where the private key may be replaced by a marker
 * meaning absent. One constructor takes the strings as given; another encodes raw key bytes,
 * encrypting them first when a wrapper with real encoding is supplied. Decoding reverses this:
 * each string's encoding type is detected and checked, plain encodings are decoded directly, and
 * encrypted ones are unwrapped and decrypted with the master wrapper, with any fallback decryption
 * counted in a status holder. Pairs stored under the master-key encoding can be re-encoded for
 * saving with the current wrapper.
 */
package org.jalrenor.security.crypto;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.security.crypto.result.DecryptionBytesResult;
import org.jalrenor.security.crypto.result.DecryptionStatus;
import org.jalrenor.security.crypto.result.DecryptionStatusHolder;

public class EncodedKeyPair {
    /**
     * Marker stored in place of a private key; hasPrivateKey treats it, like a blank string, as no
     * private key.
     */
    public static final String NO_PRIVATE_KEY = "NO PRIVATE KEY";
    public final String encodedPrivateKey;
    public final String encodedPublicKey;

    /**
     * Public only keypair(No private key)
     *
     * @param encodedPublicKey Encoded public key
     */
    public EncodedKeyPair(String encodedPublicKey) {
        this(NO_PRIVATE_KEY, encodedPublicKey);
    }

    /**
     * Full key-pair with private and public keys
     *
     * @param encodedPrivateKey If key-pair has no private key put "NO PRIVATE KEY" string in private key
     * @param encodedPublicKey  Encoded public key
     */
    public EncodedKeyPair(String encodedPrivateKey, String encodedPublicKey) {
        // The public key is required, while a null private key becomes the marker; both are
        // trimmed so surrounding whitespace does not affect equality.
        if (encodedPublicKey == null) {
            throw new IllegalArgumentException("Public key cannot be null");
        }

        if (encodedPrivateKey == null) {
            this.encodedPrivateKey = NO_PRIVATE_KEY;
        } else {
            this.encodedPrivateKey = encodedPrivateKey.trim();
        }
        this.encodedPublicKey = encodedPublicKey.trim();
    }


    public EncodedKeyPair(DecodedKeyPair decodedKeyPair, EncryptionWrapper wrapper) {
        // With no wrapper, or one whose encoding is NO_ENCODING, the raw bytes get the saved plain
        // encodings; otherwise each key is encrypted by the wrapper and stored with the matching
        // encrypted encoding.
        if (wrapper == null || wrapper.getEncodingType() == EncodingType.NO_ENCODING) {
            if (decodedKeyPair.hasPrivateKey()) {
                this.encodedPrivateKey = EncodingType.SAVED_PRIVATE_KEY.encode(decodedKeyPair.privateKey);
            } else {
                this.encodedPrivateKey = NO_PRIVATE_KEY;
            }
            this.encodedPublicKey = EncodingType.SAVED_PUBLIC_KEY.encode(decodedKeyPair.publicKey);
        } else {
            if (decodedKeyPair.hasPrivateKey()) {
                this.encodedPrivateKey = EncodingType.ARTIFACTORY_PRIVATE_KEY.encode(
                        wrapper.encrypt(decodedKeyPair.privateKey));
            } else {
                this.encodedPrivateKey = NO_PRIVATE_KEY;
            }
            this.encodedPublicKey = EncodingType.ARTIFACTORY_PUBLIC_KEY.encode(wrapper.encrypt(decodedKeyPair.publicKey));
        }

        // Rejects a null result from encoding the public key.
        if (encodedPublicKey == null) {
            throw new IllegalArgumentException("Public key cannot be null");
        }
    }

    public boolean hasPrivateKey() {
        return StringUtils.isNotBlank(encodedPrivateKey) && !NO_PRIVATE_KEY.equals(encodedPrivateKey);
    }

    public String getEncodedPrivateKey() {
        return encodedPrivateKey;
    }

    public String getEncodedPublicKey() {
        return encodedPublicKey;
    }

    /**
     * Resolves and validates both encoding types from the enclosing pair's strings when created,
     * so creating one throws IllegalStateException for an unsupported encoding; the private type
     * stays null when there is no private key.
     */
    class EncodingTypes {
        final EncodingType privateEncodedBy;
        final EncodingType publicEncodedBy;

        public EncodingTypes() {
            if (hasPrivateKey()) {
                this.privateEncodedBy = EncodedKeyPair.validPrivateEncodedKey(encodedPrivateKey);
            } else {
                this.privateEncodedBy = null;
            }
            this.publicEncodedBy = EncodedKeyPair.validPublicEncodedKey(encodedPublicKey);
        }
    }

    public DecodedKeyPair decode(EncryptionWrapper masterWrapper,
            DecryptionStatusHolder statusHolder) {
        EncodingTypes encodingTypes = new EncodingTypes();
        byte[] privateKeyBytes = null;
        EncodingType publicEncodedBy = validPublicEncodedKey(encodedPublicKey);
        // The public key is decoded up front and is replaced below only when it is encrypted.
        byte[] publicKeyBytes = publicEncodedBy.decode(encodedPublicKey);

        if (masterWrapper == null || masterWrapper.getEncodingType() == EncodingType.NO_ENCODING) {
            return asPlainTextDecodedKeyPair(encodingTypes, publicKeyBytes);
        }

        // The cast requires the master wrapper to be an EncryptionWrapperBase; any other type
        // fails with ClassCastException.
        EncryptionWrapperBase multiForFallbackCheck = (EncryptionWrapperBase) masterWrapper;

        if (hasPrivateKey()) {
            // The private key is first decoded by its own type; only the encrypted private
            // encoding is then decrypted, while the master-key encoding keeps the decoded bytes.
            privateKeyBytes = encodingTypes.privateEncodedBy.decode(encodedPrivateKey);
            if (encodingTypes.privateEncodedBy == EncodingType.ARTIFACTORY_PRIVATE_KEY) {
                DecryptionBytesResult privateKeyDecryptionResult = decryptKey(multiForFallbackCheck,
                        encodedPrivateKey, statusHolder);
                privateKeyBytes = privateKeyDecryptionResult.getDecryptedData();
            }
        }
        if (encodingTypes.publicEncodedBy == EncodingType.ARTIFACTORY_PUBLIC_KEY) {
            DecryptionBytesResult publicKeyDecryptionResult = decryptKey(multiForFallbackCheck, encodedPublicKey, statusHolder);
            publicKeyBytes = publicKeyDecryptionResult.getDecryptedData();
        }
        return new DecodedKeyPair(privateKeyBytes, publicKeyBytes);
    }

    private DecryptionBytesResult decryptKey(EncryptionWrapperBase encrypterWrapper, String encodedKey,
            DecryptionStatusHolder statusHolder) {
        // The envelope is parsed from the full encoded string, and its extracted bytes are what
        // the wrapper decrypts.
        JFrogEnvelop jfe = JFrogEnvelop.parse(encodedKey);
        DecryptionBytesResult decryptionResult = encrypterWrapper.decrypt(jfe.extractBytes());
        // Only a success that needed the fallback is recorded in the holder; the result is
        // returned whatever its status.
        if (DecryptionStatus.SUCCESS_WITH_FALLBACK.equals(decryptionResult.getStatus())) {
            statusHolder.addSuccessWithFallback();
        }
        return decryptionResult;
    }

    private DecodedKeyPair asPlainTextDecodedKeyPair(EncodingTypes encodingTypes, byte[] publicKeyBytes) {
        // Without a usable wrapper an encrypted key cannot be read, so this fails instead of
        // returning undecrypted bytes.
        if (needsMasterWrapper(encodingTypes)) {
            throw new IllegalStateException("Cannot decode encrypted key pair without master wrapper for "
                    + this.toString());
        }
        byte[] privateKeyBytes = null;
        if (hasPrivateKey()) {
            privateKeyBytes = encodingTypes.privateEncodedBy.decode(encodedPrivateKey);
        }
        return new DecodedKeyPair(privateKeyBytes, publicKeyBytes);
    }

    /**
     * @return true when either key is encrypted and decoding it needs the master wrapper
     */
    public boolean decodeNeedsMasterWrapper() {
        // Builds fresh encoding types on each call, so it can throw for an invalid encoding.
        return needsMasterWrapper(new EncodingTypes());
    }

    private boolean needsMasterWrapper(EncodingTypes encodedBy) {
        // The master-key encoding does not count here; only the two encrypted encodings need the
        // wrapper.
        return encodedBy.privateEncodedBy == EncodingType.ARTIFACTORY_PRIVATE_KEY ||
                encodedBy.publicEncodedBy == EncodingType.ARTIFACTORY_PUBLIC_KEY;
    }

    /**
     * Checking whether the key pair is encoded using master key.
     * If it's the case, re-encrypted key-pair is returned,
     * otherwise {@code null} is returned.
     *
     * @param artifactoryKeyWrapper wrapper used to decode and re-encrypt the key pair
     * @return key-pair re-encrypted by the artifactory-key of the current wrapper,
     * null is returned if no master-key re-encryption is done.
     */
    public EncodedKeyPair toSaveEncodedKeyPair(EncryptionWrapper artifactoryKeyWrapper) {
        // checking if master wrapping needed
        EncodingType privateEncodedBy = null;
        if (hasPrivateKey()) {
            privateEncodedBy = validPrivateEncodedKey(encodedPrivateKey);
        }
        EncodingType publicEncodedBy = validPublicEncodedKey(encodedPublicKey);
        // Returns null unless at least one key uses the master-key encoding.
        if (privateEncodedBy != EncodingType.ARTIFACTORY_MASTER &&
                publicEncodedBy != EncodingType.ARTIFACTORY_MASTER) {
            // nothing to do - no master key wrapping is used
            return null;
        }

        // Decodes with the given wrapper and re-encodes through the decoding constructor; the
        // fallback count from the throwaway status holder is discarded.
        return new EncodedKeyPair(decode(artifactoryKeyWrapper, new DecryptionStatusHolder()),
                artifactoryKeyWrapper);
    }

    private static EncodingType validPrivateEncodedKey(String privateKey) {
        EncodingType privateEncodedBy = EncodingType.findEncodedBy(privateKey);
        // Only the master-key, saved private and encrypted private encodings are accepted; the key
        // itself is masked in the error message.
        if (privateEncodedBy == null || (privateEncodedBy != EncodingType.ARTIFACTORY_MASTER &&
                privateEncodedBy != EncodingType.SAVED_PRIVATE_KEY &&
                privateEncodedBy != EncodingType.ARTIFACTORY_PRIVATE_KEY)) {
            throw new IllegalStateException("Illegal private key encoding " + privateEncodedBy + " for " +
                    JFrogCryptoHelper.debugMessageForSensitiveStrings(privateKey));
        }
        return privateEncodedBy;
    }

    private static EncodingType validPublicEncodedKey(String publicKey) {
        EncodingType publicEncodedBy = EncodingType.findEncodedBy(publicKey);
        // Same check for the public key, accepting the master-key, saved public and encrypted
        // public encodings.
        if (publicEncodedBy == null || (publicEncodedBy != EncodingType.ARTIFACTORY_MASTER &&
                publicEncodedBy != EncodingType.SAVED_PUBLIC_KEY &&
                publicEncodedBy != EncodingType.ARTIFACTORY_PUBLIC_KEY)) {
            throw new IllegalStateException("Illegal public key encoding " + publicEncodedBy + " for " +
                    JFrogCryptoHelper.debugMessageForSensitiveStrings(publicKey));
        }
        return publicEncodedBy;
    }

    @Override
    public String toString() {
        return "Encoded key " + JFrogCryptoHelper.debugMessageForSensitiveStrings(encodedPrivateKey, encodedPublicKey);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        EncodedKeyPair that = (EncodedKeyPair) o;

        // Equality compares only the two encoded strings, so the same keys encoded differently are
        // not equal.
        if (encodedPrivateKey != null ? !encodedPrivateKey.equals(that.encodedPrivateKey) : that.encodedPrivateKey != null)
            return false;
        return encodedPublicKey.equals(that.encodedPublicKey);

    }

    @Override
    public int hashCode() {
        // Combines the same two strings as equals, keeping both consistent.
        int result = encodedPrivateKey != null ? encodedPrivateKey.hashCode() : 0;
        result = 31 * result + encodedPublicKey.hashCode();
        return result;
    }
}
