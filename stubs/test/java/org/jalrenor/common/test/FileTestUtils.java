// Stand-in for the maker's common library (not served by any registry): only the member this project's tests call.
package org.jalrenor.common.test;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public class FileTestUtils {

    /**
     * @return a new empty folder, named after the test class, under the system temp folder
     */
    public static File createTempDir(Class<?> testClass) {
        try {
            return Files.createTempDirectory(testClass.getSimpleName()).toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
