// Stand-in for the maker's common library (not served by any registry): only the member this project's tests call.
package org.jalrenor.common;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

public class ResourceUtils {

    /**
     * @param path class path resource, e.g. "/keys/artifactory.key"
     * @return the resource as a file on the file system
     */
    public static File getResourceAsFile(String path) {
        URL url = ResourceUtils.class.getResource(path);
        if (url == null) {
            throw new IllegalArgumentException("Resource not found: " + path);
        }
        try {
            return new File(url.toURI());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Resource is not a file: " + path, e);
        }
    }
}
