/*
 * Describes a server-side access token: a key wrapped in an AccessKeyHolder, an application name,
 * permissions, a creation time, a validity end, a validity delay and a blocked flag. The short
 * constructor generates a random key, takes the creation time from the current clock, sets
 * validUntilDate to 0 and uses the five-minute default delay. The full constructor takes every
 * value as given. Only validUntilDate, validityDelayMs and blocked can change after construction.
 * Equality and hashing use the key holder alone.
 */
package org.jalrenor.security.token;

import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import org.jalrenor.security.crypto.JFrogBase58;

public class ServerAccessToken {

    /**
     * Time to remain valid (current time + default delay) when generating a new access key.
     */
    public static final long DEFAULT_VALIDITY_DELAY_MS = TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);

    /**
     * Count of random bytes drawn for each generated key, before Base58 encoding and truncation.
     */
    private static final int BYTE_GEN_SIZE = 32;
    private final AccessKeyHolder keyHolder;
    private final String applicationName;
    private final String permissions;
    private final long creationDate;
    private long validUntilDate;
    private long validityDelayMs;
    private boolean blocked;

    public ServerAccessToken(String applicationName, String permissions) {
        // Passes 0 as validUntilDate, so a new token starts with no end time set.
        this(applicationName, generateAccessKey(), permissions, System.currentTimeMillis(), 0,
                DEFAULT_VALIDITY_DELAY_MS);
    }

    /**
     * The SecureRandom is created when this nested class is first initialised, which happens on
     * the first key generation, and every generated key then draws from that one instance.
     */
    public static class Holder {
        static final SecureRandom numberGenerator = new SecureRandom();
    }

    /**
     * Access token generator
     */
    private static String generateAccessKey() {
        byte[] randomBytes = new byte[BYTE_GEN_SIZE];
        Holder.numberGenerator.nextBytes(randomBytes);
        String accessKey = JFrogBase58.encode(randomBytes);

        // The substring below needs at least 42 characters, so a shorter encoding fails here with
        // a message that names the byte count.
        if (accessKey.length() < 42) {
            throw new IllegalStateException(
                    "Base58 encoding of " + BYTE_GEN_SIZE + " bytes gave less than 42 chars!");
        }

        // Truncation gives every generated key the same length of 42 characters, even when the
        // encoding comes out longer.
        return accessKey.substring(0, 42);
    }

    public ServerAccessToken(String applicationName, String key, String permissions, long creationDate,
            long validUntilDate, long validityDelayMs) {
        this.keyHolder = new AccessKeyHolder(key);
        // Each value is passed to validateEntry together with a label naming it.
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

    public long getValidityDelayMs() {
        return validityDelayMs;
    }

    public void setValidityDelayMs(long validityDelayMs) {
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
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        ServerAccessToken that = (ServerAccessToken) o;

        // Tokens with the same key are equal even when their permissions, dates or blocked flags
        // differ, and hashCode uses the same field, so the two stay consistent.
        return keyHolder.equals(that.keyHolder);
    }

    @Override
    public int hashCode() {
        return keyHolder.hashCode();
    }

    @Override
    public String toString() {
        // applicationName is left out of this text, and the key holder's own toString decides how
        // the key is shown.
        return "Server { " + keyHolder.toString() +
                ", permissions='" + permissions + '\'' +
                ", creationDate=" + creationDate +
                ", validUntilDate=" + validUntilDate +
                ", validityDelayMs=" + validityDelayMs +
                ", blocked=" + blocked + '}';
    }
}
