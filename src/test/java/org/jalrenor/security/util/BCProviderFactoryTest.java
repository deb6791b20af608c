/*
 * Checks that getting the provider from BCProviderFactory makes the BKS keystore type available
 * while BKS-V1 lookups still fail, with a ClassNotFoundException naming the ban somewhere in the
 * cause chain. The pre-install checks run only when no provider named BC is registered, since
 * provider registration is JVM-wide and may already have happened.
 */
package org.jalrenor.security.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Security;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class BCProviderFactoryTest {

    private static final String BKS_ALGORITHM_NAME = "BKS";
    private static final String BKS_V_1_ALGORITHM_NAME = "BKS-V1";

    @Test
    public void shouldReturnBksAndFailForBksV1() throws KeyStoreException {
        // BC provider not registered yet
        if (Security.getProvider("BC") == null) {
            // Without the BC provider neither BKS keystore type is available
            KeyStoreException bksException = assertThrows(KeyStoreException.class, () -> KeyStore.getInstance(BKS_ALGORITHM_NAME));
            // The JDK builds this message as the requested type followed by "not found".
            assertEquals("BKS not found", bksException.getMessage());
            KeyStoreException bksV1Exception = assertThrows(KeyStoreException.class, () -> KeyStore.getInstance(BKS_V_1_ALGORITHM_NAME));
            assertEquals("BKS-V1 not found", bksV1Exception.getMessage());
        }
        // Install BC Provider
        Assertions.assertNotNull(BCProviderFactory.getProvider());
        // BKS is available while BKS-V1 stays forbidden
        Assertions.assertNotNull(KeyStore.getInstance(BKS_ALGORITHM_NAME));
        KeyStoreException expectedException = assertThrows(KeyStoreException.class, () -> KeyStore.getInstance(BKS_V_1_ALGORITHM_NAME));
        assertEquals("BKS-V1 not found", expectedException.getMessage());
        // The top-level message is the same generic not-found text as before install, so the
        // BKS-V1 ban reason can only be seen in a nested cause.
        assertTrue(checkCauseContainsEntry(expectedException,
                ClassNotFoundException.class,
                BKS_V_1_ALGORITHM_NAME + " is forbidden because of CVE-2018-5382"));
    }

    private boolean checkCauseContainsEntry(Throwable exception, Class<ClassNotFoundException> expectedExceptionClass, String expectedMessage) {
        if (exception == null) {
            return false;
        }
        // The class must match exactly, so a subclass of ClassNotFoundException with the same
        // message would not count.
        if (exception.getClass() == expectedExceptionClass && expectedMessage.equals(exception.getMessage())) {
            return true;
        }
        // Walks one cause deeper per call and returns false once the chain ends in null.
        return checkCauseContainsEntry(exception.getCause(), expectedExceptionClass, expectedMessage);
    }
}
