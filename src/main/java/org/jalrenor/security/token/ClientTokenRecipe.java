package org.jalrenor.security.token;

import java.util.HashMap;
import java.util.Map;

import org.jalrenor.security.crypto.EncodedKeyPair;
import org.jalrenor.security.crypto.EncryptionWrapper;
import org.jalrenor.security.crypto.EncryptionWrapperFactory;

/**
 * Recipe to create single use client tokens from the client side. It needs to store a single copy of some of the fields.
 * <p>
 * The key {@link AccessKeyHolder#getAccessKey()} of the {@link #getAccessToken() access key holder} field is what gets sent to the server so it can
 * find the server token object matching.
 * <p>
 * Client tokens expire after a certain time (so as to avoid replay attacks) so they also need to contain a token creation date.
 * <p>
 * The client config needs to know the server public key for the asymmetric encryption but has no private access to know the actual value of the
 * server private key value.
 */
public class ClientTokenRecipe {
    /**
     * This is the shared secret used by the client to sign token so the server can recover the access token to use
     */
    private final AccessKeyHolder accessToken;
    /**
     * Application identification string that is shared between the agent and server
     */
    private final String applicationName;
    /**
     * Extra parameters of the client.
     */
    private final Map<String, String> extraParams;
    /**
     * Strictly public key used to encrypt the secret key for the server.
     */
    private final EncodedKeyPair encodedKeyPair;
    /**
     * Lazily generated on first use.<br>
     * Wrapper that uses the public key to create the wrapper for client secret.
     */
    private EncryptionWrapper wrapper;

    /**
     * @param encodedKeyPair This object have two fields the public key which is mandatory and the private key that is only needed outside of the
     * client context
     */
    public ClientTokenRecipe(AccessKeyHolder accessToken, String applicationName, EncodedKeyPair encodedKeyPair) {
        this.accessToken = accessToken;
        this.applicationName = applicationName;
        // Only the public half is kept: a pair carrying a private key is replaced by one built
        // from its public key alone.
        if (encodedKeyPair.hasPrivateKey()) {
            this.encodedKeyPair = new EncodedKeyPair(encodedKeyPair.getEncodedPublicKey());
        } else {
            this.encodedKeyPair = encodedKeyPair;
        }

        // Validate that the public key does not need master key to sign because this is the client context
        if (this.encodedKeyPair.decodeNeedsMasterWrapper()) {
            throw new IllegalStateException("Public key used for the client config cannot be encrypted");
        }

        // Extra parameters start empty and are not part of the JSON written by JsonTokenServer.
        this.extraParams = new HashMap<>();
    }

    public AccessKeyHolder getAccessToken() {
        return accessToken;
    }

    public String getApplicationName() {
        return applicationName;
    }

    /**
     * Returns the live map, so changes made through it affect this recipe.
     */
    public Map<String, String> getExtraParams() {
        return extraParams;
    }

    public String getExtraParam(String key) {
        return extraParams.get(key);
    }

    /**
     * Add a client extra parameter.
     */
    public void addExtraParam(String key, String value) {
        extraParams.put(key, value);
    }

    public EncodedKeyPair getEncodedKeyPair() {
        return encodedKeyPair;
    }

    /**
     * Created on first call and reused afterwards. It wraps the public-key-only pair and is what
     * createNewClientToken encrypts the key part with.
     */
    public EncryptionWrapper getWrapper() {
        if (wrapper == null) {
            wrapper = EncryptionWrapperFactory.createAsymKeyWrapper(null, encodedKeyPair);
        }
        return wrapper;
    }
}
