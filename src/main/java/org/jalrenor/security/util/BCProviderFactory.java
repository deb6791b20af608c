package org.jalrenor.security.util;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Gives the BouncyCastle provider, registered once in {@link Security}, with keystore type BKS-V1
 * refused.
 */
public final class BCProviderFactory {

    private static final String BKS_V1_KEYSTORE = "KeyStore.BKS-V1";
    /**
     * Set as the class of the BKS-V1 keystore: the provider cannot load a class of that name, so
     * KeyStore.getInstance("BKS-V1") fails with a ClassNotFoundException carrying this text.
     */
    private static final String BKS_V1_FORBIDDEN = "BKS-V1 is forbidden because of CVE-2018-5382";

    private static final Provider PROVIDER = registerProvider();

    private BCProviderFactory() {
    }

    public static Provider getProvider() {
        return PROVIDER;
    }

    private static Provider registerProvider() {
        Provider provider = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
        if (provider == null) {
            provider = new BouncyCastleProvider();
            Security.addProvider(provider);
        }
        provider.put(BKS_V1_KEYSTORE, BKS_V1_FORBIDDEN);
        return provider;
    }
}
