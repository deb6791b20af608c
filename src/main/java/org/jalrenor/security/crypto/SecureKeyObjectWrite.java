package org.jalrenor.security.crypto;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * When implemented by a class, this class defines how it should be written to secure local store.
 * Used by serializer to write the secure object
 */
public interface SecureKeyObjectWrite {
    /**
     * Implement how to write the secure object
     *
     * @param out buffered writer to write to
     * @throws IOException
     */
    void writeSecureObject(BufferedWriter out) throws IOException;
}
