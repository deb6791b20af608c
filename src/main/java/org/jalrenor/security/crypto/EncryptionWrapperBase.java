package org.jalrenor.security.crypto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.SecretKey;

import org.jalrenor.security.crypto.encrypter.BytesEncrypterBase;
import org.jalrenor.security.crypto.encrypter.DummyBytesEncrypter;
import org.jalrenor.security.crypto.exception.CryptoRuntimeException;
import org.jalrenor.security.crypto.result.DecryptionBytesResult;
import org.jalrenor.security.crypto.result.DecryptionStatus;
import org.jalrenor.security.crypto.result.DecryptionStringResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has two main modes: 1. decrypter and top encrypter are symmetric, with related certificates. 2.decrypter and top encrypter are asymmetric RSA.
 */
class EncryptionWrapperBase implements EncryptionWrapper, SecretProvider {
    /**
     * if decrypters is empty - top encrypter is the only. Otherwise they are used as fallback for decryption.
     */
    protected final List<BytesEncrypterBase> decrypters;
    protected final BytesEncrypterBase topEncrypter;

    private static final Logger log = LoggerFactory.getLogger(EncryptionWrapperBase.class);
    @Nonnull
    protected final EncodingType encodingType;

    // OldFormat encodes without key id and algorithm, other formats include them
    final FormatUsed formatUsed;

    public EncryptionWrapperBase(@Nonnull EncodingType targetEncodingType,
                                 BytesEncrypterBase encrypter,
                                 List<BytesEncrypterBase> decrypters,
                                 FormatUsed formatUsed) {
        if (targetEncodingType == EncodingType.NO_ENCODING && !(encrypter instanceof DummyBytesEncrypter))
            throw new IllegalArgumentException("Symmetric encryption cannot use a no encoder for byte to string");
        topEncrypter = encrypter;
        this.formatUsed = formatUsed;
        if (decrypters == null) decrypters = new ArrayList<>();
        this.decrypters = decrypters;
        encodingType = targetEncodingType;
    }

    @Override
    public CipherAlg getCipherAlg() {
        return topEncrypter.getCipherAlg();
    }

    // [!= null]
    @Override
    @Nonnull
    public EncodingType getEncodingType() {
        return encodingType;
    }

    // [false] - if [null]
    @Override
    public boolean isEncodedByMe(String in) {
        return in != null && getEncodingType().isEncodedByMe(in);
    }

    // [!= null]
    //will decrypt if needs decryptions. In any case will be recognized and checked
    @Override
    @Nonnull
    public DecryptionStringResult decryptIfNeeded(String in) {
        if (in == null)
            return new DecryptionStringResult(null);

        JFrogEnvelop envelop = JFrogEnvelop.parse(in);
        if (envelop != null && (!envelop.encodingType.isEncryptedFormat() || !envelop.isGoodChecksum())) {
            return new DecryptionStringResult(in);// not decrypt in any case
        }

        if (!isEncodedByMe(in)) {
            return new DecryptionStringResult(in);
        }

        return decrypt(in);
    }

    /**
     * if succeed decrypt provided bytes and return the result. MAY Use main and fallback decrypters.
     */
    // in should be encoded field of top encrypter
    private DecryptionStringResult decrypt(String in) {
        JFrogEnvelop envelop = JFrogEnvelop.parse(in);
        if (envelop == null)
            throw new RuntimeException("Can't parse encrypted");

        DecryptionBytesResult res = decrypt(envelop);
        return new DecryptionStringResult(EncodingType.bytesToString(res.getDecryptedData()), res.getStatus());
    }

    public DecryptionBytesResult decrypt(@Nonnull byte[] bytes) {
        return decrypt(null, null, bytes);
    }

    // throws if failed
    private DecryptionBytesResult decrypt(JFrogEnvelop envelop) {
        CipherAlg alg = envelop.getAlg();
        String keyId = envelop.getKeyId();

        byte[] bytes = envelop.extractBytes();
        return decrypt(keyId, alg, bytes);
    }

    // throws if decryption failed
    private DecryptionBytesResult decrypt(String keyId, CipherAlg alg, byte[] bytes) {
        Exception firstException = null;
        if (isUnspecifiedOrMatchedWithTop(keyId, alg)) {
            try {
                return new DecryptionBytesResult(topEncrypter.decrypt(bytes), DecryptionStatus.SUCCESS);
            } catch (Exception e) {
                firstException = e;
            }
        }

        return decryptFallback(keyId, alg, bytes, firstException);
    }

    // [!= null]
    private DecryptionBytesResult decryptFallback(@Nullable String keyId, @Nullable CipherAlg alg,
                                                  @Nonnull byte[] bytes,
                                                  @Nullable Exception firstException) {
        Stream<BytesEncrypterBase> filtered = decrypters.stream();
        if (alg != null) {
            filtered = filtered.filter(it -> it.getCipherAlg() == alg);
        }

        if (keyId != null) {
            filtered = filtered.filter(it -> it.keyMatch(keyId));
        }

        Iterator<BytesEncrypterBase> iter = filtered.iterator();
        while (iter.hasNext()) {
            BytesEncrypterBase it = iter.next();
            try {
                byte[] decrypted = it.decrypt(bytes);
                // do NOT re-encrypt and migrate here.
                return new DecryptionBytesResult(decrypted, DecryptionStatus.SUCCESS_WITH_FALLBACK);
            } catch (Exception ex) {
                if (keyId != null) {
                    // if firstException was top with good keyId and algorithm
                    // than we already saved the first exception.
                    // if this was top with bad keyId and algorithm
                    //  the first fallback try of good keyId will receive first exception
                    // once got first exception will ignore all others
                    if (firstException == null) {
                        log.error("Failed decrypt with matching keyId {} alg {} ", keyId, alg, ex);
                        firstException = ex;
                    } else {
                        log.debug("Again - Failed decrypt with matching keyId {} alg {} ", keyId, alg, ex);
                    }
                } else {
                    // we don't have keyId - if firstException was saved, we'll stick to it. otherwise to fetch once
                    if (firstException == null) {
                        firstException = ex;
                    }
                    log.trace("Failed decrypt (unspecified keyId) {} alg {} ", it.getKeyId(), alg, ex);
                }
            }
        }

        if (firstException == null) {
            if (keyId == null) {
                // stuff really goes wrong
                String msg = String.format("Unexpected decrypt without keyId and no matchig alg %s", alg);
                log.error(msg);
                throw new CryptoRuntimeException(msg);
            }
            log.error("no matched algorithm and key for {} {}", alg, keyId);
            firstException = new CryptoRuntimeException(new KeyIdAlgCipherNotFound("no matched algorithm and key for" + alg + " " + keyId));
        }

        throw new CryptoRuntimeException(firstException.getCause());
    }

    //encryption only by top

    // may be null
    @Override
    @Nullable
    public byte[] encrypt(@Nullable byte[] bytes) {
        if (bytes == null) return null;
        return topEncrypter.encrypt(bytes);
    }

    @Override
    public @Nonnull String getFingerprint() {
        return topEncrypter.getFingerprint();
    }

    @Deprecated
    //in general encrypts
    String encryptIfNeededNoMigrate(String in) {
        if (in == null) return null;
        if (isEncodedByMe(in)) return in;
        byte[] bytes = topEncrypter.encrypt(EncodingType.stringToBytes(in));
        return getEncodingType().encodeFormat(topEncrypter.getKeyId(), topEncrypter.getCipherAlg(), bytes);
    }

    @Override
    public String encryptIfNeeded(String in) {
        if (in == null) return null;
        if (!this.encodingType.isEncryptedFormat())
            throw new RuntimeException("Encrypting with plaintext encoding " + this.encodingType); //migration is not relevant
        JFrogEnvelop envelop = JFrogEnvelop.parse(in);
        if (envelop != null && isTopEncrypted(envelop)) return in;

        String plain = decryptIfNeeded(in).getDecryptedData();
        if (plain == null) return in;
        byte[] bytes = topEncrypter.encrypt(EncodingType.stringToBytes(plain));
        if (formatUsed == FormatUsed.OldFormat) {
            return getEncodingType().encode(bytes);
        } else {
            return getEncodingType().encodeFormat(topEncrypter.getKeyId(),
                    topEncrypter.getCipherAlg(),
                    bytes
            );
        }
    }

    private boolean isUnspecifiedOrMatchedWithTop(String keyId, CipherAlg alg) {
        return isKeyUnspecifiedOrMatchedTop(keyId) && isAlgUnspecifiedOrMatched(alg);
    }

    private boolean isKeyUnspecifiedOrMatchedTop(String keyId) {
        return keyId == null
                || topEncrypter.keyMatch(keyId); // non-null topEncrypter, even if keyId not found
    }

    private boolean isAlgUnspecifiedOrMatched(CipherAlg alg) {
        return alg == null
                || alg.equals(this.topEncrypter.getCipherAlg()); // non-null topEncrypter
    }

    // non null
    private boolean isTopEncrypted(JFrogEnvelop envelop) {
        if (envelop.encodingType != this.encodingType) return false;

        String keyId = envelop.getKeyId();
        if (keyId != null) return topEncrypter.keyMatch(keyId);

        return false;//so it will be migrated by encrypt
    }

    // verify that the private key matches the public key
    void ensureMatchingPrivatePublicKeys() {
        ensureMatchingPrivatePublicKeys(topEncrypter);
    }

    // verify by encrypting and decrypting a sample text
    private static void ensureMatchingPrivatePublicKeys(BytesEncrypterBase topEncrypter) {
        try {
            byte[] originalBytes = "Some text to encrypt".getBytes();
            byte[] encryptedBytes = topEncrypter.encrypt(originalBytes);
            byte[] decryptedBytes = topEncrypter.decrypt(encryptedBytes);

            if (!Arrays.equals(originalBytes, decryptedBytes))
                throw new IllegalStateException("Decrypted bytes are not equal to the original bytes.");

        } catch (Exception e) {
            throw new IllegalStateException("Provided private key and certificate do not match.", e);
        }
    }

    @Override
    public SecretKey getSecret() {
        return ((SecretProvider) this.topEncrypter).getSecret();
    }

    @Override
    public String toString() {
        return "EncryptionWrapperBase{" +
                " encodingType=" + encodingType +
                ", topEncrypter=" + topEncrypter +
                ", formatUsed=" + formatUsed +
                ", decrypters=" + decrypters +
                '}';
    }
}
