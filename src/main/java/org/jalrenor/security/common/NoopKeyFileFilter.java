/*
 * File filter that accepts every path, so no file is excluded.
 */
package org.jalrenor.security.common;

import java.io.File;
import java.io.FileFilter;

public class NoopKeyFileFilter implements FileFilter {
    @Override
    public boolean accept(File pathname) {
        return true;
    }
}
