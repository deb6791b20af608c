/*
 * Checks that generatePassword returns exactly the requested number of characters, each a letter,
 * a digit or one of ! # $ % ^ & _ - +.
 */
package org.jalrenor.security.common;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.assertTrue;

class CredsUtilsTest {

    @ParameterizedTest
    @ValueSource(ints = {0, 1, 2, 4, 8, 10, 12, 15, 20})
    void testGeneratePassword(int length) {
        CharSequence password = CredsUtils.generatePassword(length);
        // For length 0 the pattern ends in {0}, so only an empty password passes.
        assertTrue(password.toString().matches("[A-Za-z0-9!#$%^&_\\-+]{" + length + "}"),
                "password does not match the expected pattern: " + password);
    }
}
