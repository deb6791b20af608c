/*
 * Pairs a client's access key with a public-only key pair and builds, on first request, an
 * asymmetric encryption wrapper from that key pair. The constructor removes any private key and
 * rejects a public key whose decoding needs a master wrapper; getWrapper then passes null as the
 * factory's first argument.
 */
package org.jalrenor.security.token;

import org.jalrenor.security.crypto.EncodedKeyPair;
import org.jalrenor.security.crypto.EncryptionWrapper;
import org.jalrenor.security.crypto.EncryptionWrapperFactory;

public class ClientAccessConfig {
    private final AccessKeyHolder accessToken;
    private final EncodedKeyPair encodedKeyPair;
    private EncryptionWrapper wrapper;

    public ClientAccessConfig(AccessKeyHolder accessToken, EncodedKeyPair encodedKeyPair) {
        this.accessToken = accessToken;
        // A supplied private key is dropped by rebuilding the pair from the encoded public key
        // alone.
        if (encodedKeyPair.hasPrivateKey()) {
            // Ensure we do not have a private key on the public config
            this.encodedKeyPair = new EncodedKeyPair(encodedKeyPair.getEncodedPublicKey());
        } else {
            this.encodedKeyPair = encodedKeyPair;
        }
        // This check runs on the stored, public-only pair.
        if (this.encodedKeyPair.decodeNeedsMasterWrapper()) {
            throw new IllegalStateException("Public key used for the client config cannot be encrypted");
        }
    }

    public AccessKeyHolder getAccessToken() {
        return accessToken;
    }

    public EncodedKeyPair getEncodedKeyPair() {
        return encodedKeyPair;
    }

    public EncryptionWrapper getWrapper() {
        // The wrapper is created on first call and reused afterwards.
        if (wrapper == null) {
            wrapper = EncryptionWrapperFactory.createAsymKeyWrapper(null, encodedKeyPair);
        }
        return wrapper;
    }
}
