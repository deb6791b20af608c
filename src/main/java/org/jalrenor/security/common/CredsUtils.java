package org.jalrenor.security.common;

import java.security.SecureRandom;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Static helpers for credentials.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class CredsUtils {
    private static final String PASSWORD_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!#$%^&_-+";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * A random password of the given length, drawn from letters, digits and {@code !#$%^&_-+}.
     */
    public static CharSequence generatePassword(int length) {
        StringBuilder password = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            password.append(PASSWORD_CHARS.charAt(RANDOM.nextInt(PASSWORD_CHARS.length())));
        }
        return password;
    }
}
