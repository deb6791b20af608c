package org.jalrenor.security.token;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.security.crypto.EncodingType;
import org.jalrenor.security.crypto.EncryptionWrapper;
import org.jalrenor.security.crypto.EncryptionWrapperFactory;
import org.jalrenor.security.crypto.JFrogCryptoHelper;

/**
 * Token given by a client application or agent to a server when making a request or doing any communication with that server.
 * <p>
 * It has the access key that the server identifies the token with, as well as the application name, agent name and creation date.
 */
public class ClientAccessToken {
    /**
     * Access key of the server that this token will be used on.
     */
    private final AccessKeyHolder keyHolder;
    /**
     * Application name of the server that this token will be used on.
     */
    private final String applicationName;
    /**
     * Unique name that identify the agent providing this token. This can either be an agent programmed name or an agent in a specific application
     * configuration file.
     */
    private final String agentName;
    /**
     * Date of creation which can be used to allow to limit the validity time of the token so as to avoid replay attacks with sniffed tokens
     */
    private final long creationDate;
    /**
     * Final encrypted token as it is passed in API. It contains 2 parts: the key (access key and creation date) encrypted with the recipe wrapper,
     * and the information (application name, agent name) encrypted with a wrapper built from that key.
     */
    private final String encryptedToken;

    /**
     * Create a new token for client authentication or request authorization
     *
     * @param config    Configuration of the client
     * @param agentName Name that presents itself to the server. Needs to be unique among all the agents that provide this token
     * @return Token created from configuration and agent name
     */
    public static ClientAccessToken createNewClientToken(ClientTokenRecipe config, String agentName) {
        // Rejecting ':' in the agent name keeps the decrypted payload "application:agent" at
        // exactly two fields.
        validateAgentName(agentName);

        // The server rejects the token once its age reaches the server token's validity delay, so
        // a token is meant to be created shortly before use.
        long creationDate = System.currentTimeMillis();
        AccessKeyHolder accessToken = config.getAccessToken();

        // With creation date 1234 this gives "<accessKey>:1234". This one string is both the
        // encrypted first part and the secret the payload wrapper is built from.
        String encryptKey = accessToken.getAccessKey() + ":" + creationDate;
        // Wrapper built from the access key and creation date, used to encrypt the payload
        EncryptionWrapper keyWrapper = EncryptionWrapperFactory.createKeyWrapper(EncodingType.JFROG_TOKEN, encryptKey);

        String applicationName = config.getApplicationName();
        // The first part uses the recipe's public-key wrapper, so the server decrypts it with its
        // key pair and rebuilds the same key wrapper to read the second part. The two parts are
        // joined with ':' and decryptClientToken expects exactly two.
        return new ClientAccessToken(accessToken.getAccessKey(), applicationName, agentName, creationDate,
            config.getWrapper().encryptIfNeeded(encryptKey) + ":" + keyWrapper.encryptIfNeeded(applicationName + ":" + agentName));
    }

    /**
     * Decrypt a client token into a object with all same information as it had when was encoded
     *
     * @param encryptedToken Client token provided by the agent
     * @param wrapper        Encryption object used to verify and decrypt the client token
     * @return Client Token with all the information extracted
     * @throws IllegalArgumentException if anything on the encryption is wrong such as tampering, wrong format, ...
     */
    public static ClientAccessToken decryptClientToken(String encryptedToken, EncryptionWrapper wrapper) {
        String decryptedToken = wrapper.decryptIfNeeded(encryptedToken).getDecryptedData();
        if (StringUtils.isBlank(decryptedToken)) {
            throw new IllegalArgumentException("Encrypted token cannot be blank");
        }
        // Split into 2 parts (encrypted key, payload encrypted with the key)
        String[] keyAndPayload = encryptedToken.split(":");
        // Any extra ':' in the raw token gives more than two parts and is rejected.
        if (keyAndPayload.length != 2) {
            throw new IllegalArgumentException("Encrypted token does not have the 2 required fields (key:payload) only "
                + keyAndPayload.length + " found");
        }
        String decryptedKey = wrapper.decryptIfNeeded(keyAndPayload[0]).getDecryptedData();
        if (StringUtils.isBlank(decryptedKey)) {
            throw new IllegalArgumentException("Encrypted token key cannot be blank");
        }
        // A Base58 access key and a numeric time contain no ':', so a well-formed key splits into
        // exactly two fields.
        String[] keyFields = decryptedKey.split(":");
        if (keyFields.length != 2) {
            throw new IllegalArgumentException("Encrypted token key does not have the 2 required fields (accessKey:time) only "
                + keyFields.length + " found");
        }
        // This must be built from the same "accessKey:time" string as in createNewClientToken, or
        // the payload will not decrypt.
        EncryptionWrapper keyWrapper = EncryptionWrapperFactory.createKeyWrapper(EncodingType.JFROG_TOKEN, decryptedKey);
        String decryptedPayload = keyWrapper.decryptIfNeeded(keyAndPayload[1]).getDecryptedData();
        String[] payloadFields = decryptedPayload.split(":");
        if (payloadFields.length != 2) {
            throw new IllegalArgumentException("Encrypted token payload does not have the 2 required fields "
                + "(application name:agent name) only " + payloadFields.length + " found");
        }
        // The constructor re-checks the access key and agent name. A non-numeric time makes
        // parseLong throw NumberFormatException, which is itself an IllegalArgumentException.
        return new ClientAccessToken(keyFields[0], payloadFields[0], payloadFields[1], Long.parseLong(keyFields[1]), encryptedToken);
    }

    private static void validateAgentName(String agentName) {
        AccessKeyHolder.validateEntry("Agent Name", agentName);
    }


    /**
     * Only the key and agent name are validated here; the application name is stored as given.
     */
    private ClientAccessToken(String key, String applicationName, String agentName, long creationDate, String encryptedToken) {
        this.keyHolder = new AccessKeyHolder(key);
        this.applicationName = applicationName;
        validateAgentName(agentName);
        this.agentName = agentName;
        this.creationDate = creationDate;
        this.encryptedToken = encryptedToken;
    }

    public AccessKeyHolder getKeyHolder() {
        return keyHolder;
    }

    public String getAccessKey() {
        return keyHolder.getAccessKey();
    }

    public String getAgentName() {
        return agentName;
    }

    public long getCreationDate() {
        return creationDate;
    }

    /**
     * Encrypted token as it just got from either the creation or needed to be decrypted.
     */
    public String getEncryptedToken() {
        return encryptedToken;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ClientAccessToken that = (ClientAccessToken) o;
        // Two tokens are equal when their access keys match, whatever agent, application or
        // creation date they carry.
        return keyHolder.equals(that.keyHolder);
    }

    @Override
    public int hashCode() {
        return keyHolder.hashCode();
    }

    @Override
    public String toString() {
        // The encrypted token goes through debugMessageForSensitiveStrings, while the agent name
        // is printed as is.
        return "Client {" + keyHolder.toString() + ", agentName='" + agentName + '\'' + ", creationDate=" + creationDate + ", encryptedToken='"
            + JFrogCryptoHelper.debugMessageForSensitiveStrings(encryptedToken) + '\'' + '}';
    }
}
