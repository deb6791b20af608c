package org.jalrenor.security.token;

import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import org.jalrenor.security.crypto.JFrogBase58;

/**
 * A token is a group of a client identifier plus an associated metadata such as permissions known to the server for that client.
 * <p>
 * The id in the client token is an access key value generated at creation so it is simply a string to verify that the client is known to the server.
 * <p>
 * The permissions is the permission as allowed by the server owner with any kind of format known only to the server side code that will use it.
 */
public class ServerAccessDefinition {
    /**
     * Default token validity time in milliseconds. ie. If the client issue token with a creation time that is older than this check, it will be
     * invalid.
     */
    public static final long DEFAULT_VALIDITY_DELAY_MS = TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);

    /**
     * Number of random bytes to generate to create the access key.
     */
    private static final int BYTE_GEN_SIZE = 26;
    /**
     * Identity of the definition: equals and hashCode use only the key holder.
     */
    private final AccessKeyHolder keyHolder;
    private final String applicationName;
    private final String permissions;
    private final long creationDate;
    /**
     * 0 means no end date; ReceivedToken.isValid skips the end-date check then.
     */
    private long validUntilDate;
    private long validityDelayMs;
    /**
     * A blocked definition makes every client token with its key invalid, including tokens already
     * cached by TokenServer.
     */
    private boolean blocked;

    /**
     * Create a brand new server token with generated random key
     *
     * @param applicationName Server application name that is bound to this token
     * @param permissions     Permissions associated with this token usable by the server code.
     */
    public ServerAccessDefinition(String applicationName, String permissions) {
        // Fresh definitions have no end date and a 5 minute (300000 ms) validity delay.
        this(applicationName, generateAccessKey(), permissions, System.currentTimeMillis(), 0, DEFAULT_VALIDITY_DELAY_MS);
    }

    /**
     * Lazy holder for the secure random generator
     */
    public static class Holder {
        /**
         * Created when Holder is first used, which is the first key generation.
         */
        static final SecureRandom numberGenerator = new SecureRandom();
    }

    /**
     * @return Access key generated immediately
     */
    private static String generateAccessKey() {
        // Random bytes are Base58 encoded and cut to the access key size
        byte[] randomBytes = new byte[BYTE_GEN_SIZE];
        Holder.numberGenerator.nextBytes(randomBytes);
        String accessKey = JFrogBase58.encode(randomBytes);
        // 26 bytes are 208 bits, and at about 5.86 bits per Base58 character that is roughly 35 to
        // 36 characters. A shorter result throws instead of giving a key that AccessKeyHolder
        // would reject.
        if (accessKey.length() < AccessKeyHolder.ACCESS_KEY_SIZE) {
            throw new IllegalStateException("Base58 encoding of " + BYTE_GEN_SIZE + " bytes gave less than " + AccessKeyHolder.ACCESS_KEY_SIZE
                + " chars!");
        }
        // Cutting a Base58 string keeps it Base58, so the key passes validateAccessKey.
        return accessKey.substring(0, AccessKeyHolder.ACCESS_KEY_SIZE);
    }

    public ServerAccessDefinition(String applicationName, String accessKey, String permissions, long creationDate, long validUntilDate,
        long validityDelayMs) {
        this.keyHolder = new AccessKeyHolder(accessKey);
        // Application name and permissions must be non-blank and hold only lower-case letters,
        // digits, '-', '_', '/' and '.'.
        AccessKeyHolder.validateEntry("Application Name", applicationName);
        AccessKeyHolder.validateEntry("Permissions", permissions);
        this.applicationName = applicationName;
        this.permissions = permissions;
        this.creationDate = creationDate;
        this.validUntilDate = validUntilDate;
        this.validityDelayMs = validityDelayMs;
    }

    public AccessKeyHolder getKeyHolder() {
        return keyHolder;
    }

    public String getAccessKey() {
        return keyHolder.getAccessKey();
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getPermissions() {
        return permissions;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public long getValidUntilDate() {
        return validUntilDate;
    }

    public void setValidUntilDate(long validUntilDate) {
        this.validUntilDate = validUntilDate;
    }

    /**
     * Value in milliseconds of the token validity since creation time.<br>
     * A client token created longer ago than this delay is not valid, whatever {@link #getValidUntilDate} returns.<br>
     * As an example, if validity was 5 minutes and token created Monday at 14.00 then it can only be used only for 5 minutes until 14.05 so even if
     * {@link #getValidUntilDate()} was in 5 years the token will not be valid for use.
     */
    public long getValidityDelayMs() {
        return validityDelayMs;
    }

    public void setValidityDelayMs(long validityDelayMs) {
        // This is read on each validation, so a change also applies to tokens already cached.
        this.validityDelayMs = validityDelayMs;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ServerAccessDefinition that = (ServerAccessDefinition) o;
        return keyHolder.equals(that.keyHolder);
    }

    @Override
    public int hashCode() {
        return keyHolder.hashCode();
    }

    @Override
    public String toString() {
        return "Server { " + keyHolder.toString() + ", permissions='" + permissions + '\''
            + ", creationDate=" + creationDate + ", validUntilDate=" + validUntilDate
            + ", validityDelayMs=" + validityDelayMs + ", blocked=" + blocked + '}';
    }
}
