/*
 * Validates encrypted client tokens on the server against a list of known access definitions.
 * validateAndGet looks the token string up in a Guava LoadingCache. On a miss, the loader decrypts
 * it with the asymmetric wrapper, finds the definition by access key and caches both as a
 * ReceivedToken. Validity is checked again on every call, so time limits and blocking still apply
 * to cached entries. Adding a definition clears the cache so that earlier unmatched tokens are
 * resolved again.
 */
package org.jalrenor.security.token;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ExecutionException;

import org.jalrenor.security.crypto.EncodedKeyPair;
import org.jalrenor.security.crypto.EncryptionWrapper;
import org.jalrenor.security.crypto.EncryptionWrapperFactory;
import org.jalrenor.security.crypto.JFrogCryptoHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Strictly server side token management and activation. It does the validation of the client provided token and support a cache of the load tokens
 * matched against known tokens.
 */
public class TokenServer {
    private static final Logger log = LoggerFactory.getLogger(TokenServer.class);
    /**
     * Name of the server that will manage these tokens.
     */
    private final String serverName;
    /**
     * Searched in order by findServerToken; lookups are linear in the number of definitions.
     */
    private final Collection<ServerAccessDefinition> accessTokens;
    private final EncodedKeyPair encodedKeyPair;
    private final int maxTokenCacheSize;
    /**
     * Keyed by the full encrypted token string. Failed lookups are cached too, so a repeated bad
     * token is not decrypted again until it is evicted or invalidated.
     */
    private final LoadingCache<String, ReceivedToken> receivedTokens;
    /**
     * Lazily generated on first use.
     */
    private EncryptionWrapper wrapper;

    /**
     * Decoded token used to link client token to found access token (or null if not found) and its validation status
     */
    static class ReceivedToken {
        /**
         * Null when no definition matched the decrypted access key.
         */
        final ServerAccessDefinition serverToken;
        /**
         * Null when decryption or parsing failed; serverToken is then null as well.
         */
        final ClientAccessToken clientToken;

        ReceivedToken(ServerAccessDefinition serverToken, ClientAccessToken clientToken) {
            this.serverToken = serverToken;
            this.clientToken = clientToken;
        }

        /**
         * Checks run in this order: decrypted, matched, not blocked, within the age limit, before
         * the end date. The first failure returns false.
         */
        public boolean isValid() {
            if (clientToken == null) {
                log.debug("Received invalid client token that could not be decrypted");
                return false;
            }
            if (serverToken == null) {
                log.debug("Received invalid token {} since no server token matched", clientToken);
                return false;
            }
            if (serverToken.isBlocked()) {
                log.debug("Received invalid token {} since matching server token {} was blocked", clientToken, serverToken);
                return false;
            }

            // Validate date of token
            long now = System.currentTimeMillis();
            // For example, with creation at 1000 and the default delay of 300000, a check at
            // 301000 gives 300000, which is not below the delay, so the token is invalid. A
            // creation date in the future gives a negative age and passes this check.
            long timeSinceCreation = now - clientToken.getCreationDate();
            if (timeSinceCreation >= serverToken.getValidityDelayMs()) {
                if (log.isDebugEnabled()) {
                    log.debug("Received invalid token " + clientToken + " since time since creation " + timeSinceCreation +
                        " is above validity limit " + serverToken.getValidityDelayMs() + " for server token " + serverToken);
                }
                return false;
            }
            // A validUntilDate of 0 means the definition has no end date, so only a nonzero past
            // date rejects the token.
            if (serverToken.getValidUntilDate() != 0 && serverToken.getValidUntilDate() < now) {
                log.debug("Received invalid token {} since matching server token {} is invalid now", clientToken, serverToken);
                return false;
            }

            if (log.isDebugEnabled()) {
                log.debug("Received valid token " + clientToken + " for server token " + serverToken + " at " + now +
                    " and time since creation " + timeSinceCreation);
            }
            return true;
        }
    }

    public TokenServer(String serverName, EncodedKeyPair encodedKeyPair, int maxTokenCacheSize) {
        AccessKeyHolder.validateEntry("Server Name", serverName);
        // Validate that the key pair does not need master key because this is the server context
        if (encodedKeyPair.decodeNeedsMasterWrapper()) {
            throw new IllegalStateException("Key Pair used for the token server object cannot be encrypted");
        }

        this.serverName = serverName;
        this.encodedKeyPair = encodedKeyPair;
        this.maxTokenCacheSize = maxTokenCacheSize;
        this.accessTokens = new ArrayList<>(4);
        // maximumSize bounds the number of cached tokens, and Guava evicts entries that have not
        // been used recently once the limit is reached.
        this.receivedTokens = CacheBuilder.newBuilder().maximumSize(maxTokenCacheSize)
            .build(new CacheLoader<String, ReceivedToken>() {
                @Override
                public ReceivedToken load(String encryptedToken) throws Exception {
                    ClientAccessToken clientToken;
                    try {
                        // Uses the lazily built wrapper on the first load. Decryption rejects a
                        // token whose key or payload does not split into two fields.
                        clientToken = ClientAccessToken.decryptClientToken(encryptedToken, getWrapper());
                    } catch (Exception e) {
                        String msg = "Received invalid token that cannot be decrypted '"
                            + JFrogCryptoHelper.debugMessageForSensitiveStrings(encryptedToken) + "' due to: " + e.getMessage();
                        log.warn(msg);
                        if (log.isDebugEnabled()) {
                            log.debug(msg, e);
                        }
                        // A failure is returned as a (null, null) entry instead of thrown, so it
                        // is cached and isValid reports false.
                        return new ReceivedToken(null, null);
                    }
                    // The matched definition object is kept by reference, so later setBlocked or
                    // date changes on it apply to cached tokens without invalidation.
                    ServerAccessDefinition serverToken = findServerToken(clientToken.getAccessKey());
                    if (serverToken != null) {
                        log.debug("Found new token from {}:{}", serverToken.getApplicationName(), clientToken.getAgentName());
                        return new ReceivedToken(serverToken, clientToken);
                    } else {
                        log.debug("Received unknown token from {}", clientToken.getAgentName());
                        return new ReceivedToken(null, clientToken);
                    }
                }
            });
    }

    public ServerAccessDefinition createServerToken(String applicationName, String permissions) {
        ServerAccessDefinition token = new ServerAccessDefinition(applicationName, permissions);
        addServerAccessToken(token);
        return token;
    }

    public void addServerAccessToken(ServerAccessDefinition token) {
        accessTokens.add(token);
        // Without clearing, a token cached earlier with no match would stay unmatched even after
        // its definition is added.
        receivedTokens.invalidateAll();
    }

    public ServerAccessDefinition findServerToken(String accessKey) {
        for (ServerAccessDefinition serverToken : accessTokens) {
            // When access keys repeat, the first definition added wins.
            if (serverToken.getAccessKey().equals(accessKey)) {
                return serverToken;
            }
        }
        return null;
    }

    public String getServerName() {
        return serverName;
    }

    public int getMaxTokenCacheSize() {
        return maxTokenCacheSize;
    }

    public Collection<ServerAccessDefinition> getAccessTokens() {
        return accessTokens;
    }

    public EncodedKeyPair getEncodedKeyPair() {
        return encodedKeyPair;
    }

    public EncryptionWrapper getWrapper() {
        // Built once from the key pair and reused by every cache load afterwards.
        if (wrapper == null) {
            wrapper = EncryptionWrapperFactory.createAsymKeyWrapper(null, encodedKeyPair);
        }
        return wrapper;
    }

    public ServerAccessDefinition validateAndGet(String encryptedToken) {
        ReceivedToken receivedToken = null;
        try {
            // A miss runs the loader. If the loader throws, Guava raises ExecutionException;
            // receivedToken then stays null and the method returns null.
            receivedToken = receivedTokens.get(encryptedToken);
        } catch (ExecutionException e) {
            log.error("Could not decrypt and find token due to: " + e.getMessage(), e);
        }
        if (receivedToken == null || !receivedToken.isValid()) {
            return null;
        }
        // The caller gets the matched server definition, with its permissions, not the client
        // token.
        return receivedToken.serverToken;
    }
}
