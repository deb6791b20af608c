package org.jalrenor.security.crypto.signing.dsse.strategy.factory;

import org.jalrenor.security.crypto.signing.dsse.strategy.GpgSigningStrategy;
import org.jalrenor.security.crypto.signing.dsse.strategy.RsaSigningStrategy;

/**
 * Builds signing strategies for tests with key id "keyId" and an empty passphrase.
 */
public final class TestSigningStrategyFactory {

    private static final String KEY_ID = "keyId";
    private static final String PASSPHRASE = "";

    private TestSigningStrategyFactory() {
    }

    public static GpgSigningStrategy buildGpgSigningStrategy(String privateKey, String publicKey) {
        return GpgSigningStrategy.builder()
                .keyId(KEY_ID)
                .privateKey(privateKey)
                .publicKey(publicKey)
                .passphrase(PASSPHRASE)
                .build();
    }

    public static RsaSigningStrategy buildRsaSigningStrategy(String privateKey, String publicKey) {
        return RsaSigningStrategy.builder()
                .keyId(KEY_ID)
                .privateKey(privateKey)
                .publicKey(publicKey)
                .passphrase(PASSPHRASE)
                .build();
    }
}
