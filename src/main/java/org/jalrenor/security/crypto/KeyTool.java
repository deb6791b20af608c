package org.jalrenor.security.crypto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The current master key file and the older key files of its key chain folder.
 */
class KeyTool {
    final File currentMasterKeyFile;
    private final File keyChainDir;
    private final int numOfOldKeys;
    private final FileFilter keyFileFilter;

    /**
     * @param currentMasterKeyFile the current key file; when null, the newest file of the folder
     */
    KeyTool(File currentMasterKeyFile, File keyChainDir, int numOfOldKeys, FileFilter keyFileFilter) {
        this.keyChainDir = keyChainDir;
        this.numOfOldKeys = numOfOldKeys;
        this.keyFileFilter = keyFileFilter;
        this.currentMasterKeyFile = currentMasterKeyFile != null ? currentMasterKeyFile
                : sortedNewestFirst(Arrays.stream(keyChainDir.listFiles())).findFirst().orElse(null);
    }

    /**
     * @return the envelope of the current key file's first line
     */
    JFrogEnvelop getTopKey() {
        try (BufferedReader reader = new BufferedReader(new FileReader(currentMasterKeyFile))) {
            return JFrogEnvelop.parse(reader.readLine());
        } catch (IOException e) {
            throw new RuntimeException("Could not read master key " + currentMasterKeyFile.getAbsolutePath(), e);
        }
    }

    /**
     * @return the most recently modified numOfOldKeys files of the key chain folder, newest first,
     * the current key file left out, assuming that the more recently modified the key, the more
     * probable it is the correct one
     */
    List<File> getKeyFiles() {
        File[] files = keyChainDir == null ? null : keyChainDir.listFiles();
        if (files == null || files.length <= 0) {
            return Collections.emptyList();
        }
        // For example, with numOfOldKeys = 2 and files a (modified at 100), c (200), b (300) and
        // the master key name (400), the result is [b, c]. Files named like the master key file
        // are always skipped.
        return sortedNewestFirst(Arrays.stream(files)
                .filter(file -> !file.getName().equals(currentMasterKeyFile.getName())))
                .limit(numOfOldKeys)
                .collect(Collectors.toList());
    }

    private Stream<File> sortedNewestFirst(Stream<File> files) {
        return files.filter(keyFileFilter::accept)
                .sorted(Comparator.comparingLong(File::lastModified).reversed());
    }
}
