package org.jalrenor.security.token;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.security.crypto.JFrogBase58;
import org.jalrenor.security.crypto.JFrogCryptoHelper;

/**
 * Wrapper class for the access token value. In addition perform {@link #validateEntry(String, String)} on a single encoded entry.
 */
public final class AccessKeyHolder {
    /**
     * Length every access key must have; ServerAccessDefinition cuts generated keys to this size.
     */
    public static final int ACCESS_KEY_SIZE = 35;

    private final String accessKey;

    /**
     * Validation runs before assignment, so every instance holds a non-blank Base58 key of exactly
     * ACCESS_KEY_SIZE characters.
     */
    public AccessKeyHolder(String accessKey) {
        validateAccessKey(accessKey);
        this.accessKey = accessKey;
    }

    public static void validateAccessKey(final String accessKey) {
        // isBlank also covers null, so a null key fails here with IllegalArgumentException.
        if (StringUtils.isBlank(accessKey)) {
            throw new IllegalArgumentException("The value for the Access Key is blank and generated an invalid token");
        }

        if (!JFrogBase58.isBase58(accessKey)) {
            throw new IllegalArgumentException("The value for the Access Key contains invalid characters (should be a BSae58 compatible string) "
                + "and generated an invalid token");
        }

        if (accessKey.length() != ACCESS_KEY_SIZE) {
            // The key is passed through debugMessageForSensitiveStrings rather than placed in the
            // message as is.
            throw new IllegalArgumentException("The length for the Access Key is not " + ACCESS_KEY_SIZE + " but "
                + JFrogCryptoHelper.debugMessageForSensitiveStrings(accessKey) + " and generated an invalid token");
        }
    }

    public String getAccessKey() {
        return accessKey;
    }

    /**
     * Verify a json entry so that it cannot have characters that will break the crypto format
     *
     * @param fieldName Name of the field only used for error messages
     * @param value     Content of the field to the validate
     * @throws IllegalArgumentException If the value is not valid with details on where
     */
    public static void validateEntry(String fieldName, String value) {
        if (StringUtils.isBlank(value)) {
            throw new IllegalArgumentException("The value for the field " + fieldName + " is blank and generated an invalid token");
        }
        for (char c : value.toCharArray()) {
            // Allowed characters are a-z, 0-9, '-', '_', '/' and '.'. Upper case, spaces and ':'
            // fail, and excluding ':' keeps the ':'-joined token fields splittable. "my-app/v1.0"
            // passes and "MyApp" does not.
            if (c != '-' && c != '_' && c != '/' && c != '.' && (c < 'a' || c > 'z') && (c < '0' || c > '9')) {
                throw new IllegalArgumentException("The value for the field '" + fieldName + "' contains an invalid character '" + c
                    + "' and generated an invalid token.\n" + "Token fields are made of lower case english letters, numbers, dash and underscore only.");
            }
        }
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AccessKeyHolder)) {
            return false;
        }
        AccessKeyHolder that = (AccessKeyHolder) o;
        // Equality and hash depend only on the key string.
        return getAccessKey().equals(that.getAccessKey());
    }


    @Override
    public int hashCode() {
        return getAccessKey().hashCode();
    }

    @Override
    public String toString() {
        return "key=" + JFrogCryptoHelper.debugMessageForSensitiveStrings(accessKey);
    }
}
