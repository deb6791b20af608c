/*
 * Creates, reads and renames key files that hold a key pair as two text lines, and sets, checks
 * and converts POSIX permissions on those files and their folder. createKeyFile generates a pair
 * and passes it to saveKeyPair. That calls saveKeyFile, which creates the folder, refuses a folder
 * readable by group or others, and writes through a callback, and then sets the file to 600 and
 * its folder to 700. Most permission methods do nothing unless the default file system offers the
 * POSIX attribute view. The last group of methods converts between permission sets and integer
 * modes in both directions.
 */
package org.jalrenor.security.file;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.security.KeyPair;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.security.crypto.EncodedKeyPair;
import org.jalrenor.security.crypto.JFrogCryptoHelper;
import org.jalrenor.security.crypto.JFrogEnvelop;
import org.jalrenor.security.crypto.SecureKeyObjectWrite;
import org.jalrenor.security.crypto.result.DecryptionStatusHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityFolderHelper {
    /**
     * Each set is wrapped unmodifiable so code sharing these constants cannot change them; each
     * name gives the octal mode its set spells out.
     */
    public static final Set<PosixFilePermission> PERMISSIONS_MODE_700 = Collections.unmodifiableSet(
            EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE));
    public static final Set<PosixFilePermission> PERMISSIONS_MODE_600 = Collections.unmodifiableSet(
            EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));

    public static final Set<PosixFilePermission> PERMISSIONS_MODE_400 = Collections.unmodifiableSet(
            EnumSet.of(PosixFilePermission.OWNER_READ));

    public static final Set<PosixFilePermission> PERMISSIONS_MODE_640 = Collections.unmodifiableSet(
            EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.GROUP_READ));

    public static final Set<PosixFilePermission> PERMISSIONS_MODE_644 = Collections.unmodifiableSet(
            EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.GROUP_READ,
                    PosixFilePermission.OTHERS_READ));

    public static final Set<PosixFilePermission> PERMISSIONS_MODE_755 = Collections.unmodifiableSet(
            EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE,
                    PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.OTHERS_READ,
                    PosixFilePermission.OTHERS_EXECUTE));

    public static final Set<PosixFilePermission> PERMISSIONS_MODE_777 = Collections.unmodifiableSet(
            EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE,
                    PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_EXECUTE,
                    PosixFilePermission.OTHERS_READ, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_EXECUTE));

    /**
     * Returned by getFilePermissionsOrDefault when the file system has no POSIX view, so such
     * files report mode 0777.
     */
    public static final Set<PosixFilePermission> PERMISSIONS_MODE_POSIX_UNSUPPORTED = PERMISSIONS_MODE_777;

    private final static Logger log = LoggerFactory.getLogger(SecurityFolderHelper.class);
    /**
     * Octal literal, so the value is 8, not 10; permissionsToMode shifts it left by twelve bits,
     * which places it above the nine permission bits as 0100000.
     */
    private static final int FILE_BASE_MODE = 010;

    /**
     * Moves an existing key file aside rather than deleting it. The new name is the old path plus
     * a random number from 0 to 9999 and the current time, so repeated calls are unlikely to
     * collide. Throws if the file is absent or the rename fails, and returns the new location.
     */
    public static File removeKeyFile(File keyFile) {
        if (!keyFile.exists()) {
            throw new RuntimeException("Cannot remove master key file if it does not exists at " + keyFile.getAbsolutePath());
        }
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmsssSSS");
        File renamed = new File(keyFile + "." + new Random().nextInt(10000) + "." + fmt.format(new Date()));
        if (!keyFile.renameTo(renamed)) {
            throw new RuntimeException("Could not rename master key file at " + keyFile.getAbsolutePath() + " to " + renamed.getAbsolutePath());
        }
        return renamed;
    }


    /**
     * Create a new master key file containing a newly generated key pair.
     *
     * @param keyFile the master key file
     */
    public static void createKeyFile(File keyFile) {
        // Refuses to overwrite, so an existing key is never replaced by this method.
        if (keyFile.exists()) {
            throw new IllegalStateException("Cannot create new master key file if it already exists at " + keyFile.getAbsolutePath());
        }
        log.info("Creating artifactory encryption key at {}", keyFile.getAbsolutePath());

        KeyPair keyPair = JFrogCryptoHelper.generateKeyPair();
        try {
            saveKeyPair(keyFile, keyPair);
        } catch (IOException e) {
            // saveKeyFile wraps its own write errors in RuntimeException, so the only IOException
            // that can reach this catch comes from setting permissions, which is why the message
            // speaks of permissions.
            throw new RuntimeException("Failed to set permissions on key file '" + keyFile.getAbsolutePath() + "'. Please manually set the file's permissions to 600", e);
        }
    }

    /**
     * Order matters: the file must exist before its mode can be set to 600, and
     * setPermissionsOnSecurityFile also resets the parent folder to 700.
     */
    public static void saveKeyPair(File keyFile, KeyPair keyPair) throws IOException {
        insecureSaveKeyPair(keyFile, keyPair);
        setPermissionsOnSecurityFile(keyFile.toPath(), PERMISSIONS_MODE_600);
    }

    /**
     * The pair is encoded inside the callback, so encoding runs only after saveKeyFile has created
     * and checked the folder.
     */
    private static void insecureSaveKeyPair(File keyFile, KeyPair keyPair) {
        SecurityFolderHelper.saveKeyFile(keyFile, writer -> {
            EncodedKeyPair encodedKeyPair = JFrogCryptoHelper.encodeKeyPair(keyPair);
            writeKeyToWriter(encodedKeyPair, writer);
        });
    }

    /**
     * Private key first, public key second, one per line; getKeyPairFromFile reads them back in
     * this same order.
     */
    public static void writeKeyToWriter(EncodedKeyPair encodedKeyPair, BufferedWriter writer) throws IOException {
        writer.write(encodedKeyPair.encodedPrivateKey);
        writer.newLine();
        writer.write(encodedKeyPair.encodedPublicKey);
        writer.newLine();
    }

    public static void checkPermissionsOnSecurityFolder(File securityFolder) throws IOException {
        checkPermissionsOnSecurityFolder(securityFolder.toPath());
    }

    /**
     * Check permissions of the master key folder. An exception is thrown if the permissions
     * are too broad.
     *
     * @param securityFolder The folder where Artifactory security files are stored.
     */
    public static void checkPermissionsOnSecurityFolder(Path securityFolder) throws IOException {
        // On a file system without POSIX support the check passes silently.
        if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
            Set<PosixFilePermission> filePermissions = Files.getPosixFilePermissions(securityFolder);
            // Only the read bits of group and others decide: 700 passes, while 740 and 704 fail.
            if (filePermissions.contains(PosixFilePermission.GROUP_READ) ||
                    filePermissions.contains(PosixFilePermission.OTHERS_READ)) {
                throw new RuntimeException("The folder containing the key file " + securityFolder.toAbsolutePath().toString() + " has too broad permissions!\n"
                        + "Please limit access to the Artifactory user only!");
            }
        }
    }

    public static void checkPermissionsOnSecurityFile(File file, Set<PosixFilePermission> permissions) throws IOException {
        checkPermissionsOnSecurityFile(file.toPath(), permissions);
    }

    /**
     * Check that the permissions of the given file are exactly the expected ones
     *
     * @param path        The file to check
     * @param permissions The expected permissions
     */
    public static void checkPermissionsOnSecurityFile(Path path, Set<PosixFilePermission> permissions) throws IOException {
        if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
            Set<PosixFilePermission> existingPermissions = Files.getPosixFilePermissions(path);
            // Needs exact set equality, so a file at 400 fails a check for 600 even though it is
            // narrower.
            if (!existingPermissions.equals(permissions)) {
                throw new RuntimeException("The '" + path.toAbsolutePath().toString() + "' are not as expected. "
                        + "Expected permissions are: " + StringUtils.join(permissions, " ") + " while the current permissions are: " +
                        StringUtils.join(existingPermissions, " ") + ".");
            }
        }
    }

    public static Set<PosixFilePermission> getFilePermissionsOrDefault(Path path) throws IOException {
        Set<PosixFilePermission> permissions = getFilePermissions(path);
        if (permissions == null) {
            return PERMISSIONS_MODE_POSIX_UNSUPPORTED;
        } else {
            return permissions;
        }
    }

    /**
     * Returns null rather than throwing when POSIX is unsupported; getFilePermissionsOrDefault
     * turns that null into the 777 set.
     */
    public static Set<PosixFilePermission> getFilePermissions(Path path) throws IOException {
        if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
            return Files.getPosixFilePermissions(path);
        }

        return null;
    }

    public static void setPermissionsOnSecurityFolder(File securityFolder) throws IOException {
        setPermissionsOnSecurityFolder(securityFolder.toPath());
    }

    /**
     * Try to set permissions limited to the user only on the master key folder
     *
     * @param securityFolder The folder where Artifactory security files are stored.
     */
    public static void setPermissionsOnSecurityFolder(Path securityFolder) throws IOException {
        // When POSIX is unsupported nothing happens, and the folder is not even created.
        if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
            if (!Files.exists(securityFolder)) {
                // createDirectories also makes missing parents, but only the last folder gets the
                // 700 mode below.
                Files.createDirectories(securityFolder);
            }
            Files.setPosixFilePermissions(securityFolder, PERMISSIONS_MODE_700);
        }
    }

    /**
     * Try to set permissions to the folder.
     */
    public static void setPermissionsOnSecurityFolder(Path securityFolder, Set<PosixFilePermission> permissions) throws IOException {
        if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
            if (!Files.exists(securityFolder)) {
                Files.createDirectories(securityFolder);
            }
            Files.setPosixFilePermissions(securityFolder, permissions);
        }
    }

    /**
     * Try to set 700 permission mode on the given security file.
     *
     * @param securityFile The file inside Artifactory security folder.
     */
    public static void setPermissionsOnSecurityFile(Path securityFile) throws IOException {
        setPermissionsOnSecurityFile(securityFile, PERMISSIONS_MODE_700);
    }

    public static void setPermissionsOnSecurityFile(Path securityFile, Set<PosixFilePermission> permissions) throws IOException {
        // The test uses the path's own file system, not the default one used elsewhere in this
        // class.
        if (securityFile.getFileSystem().supportedFileAttributeViews().contains("posix")) {
            // Tightens the parent folder to 700 on every call, so setting a file's mode also
            // changes its folder.
            setPermissionsOnSecurityFolder(securityFile.getParent());
            Files.setPosixFilePermissions(securityFile, permissions);
        }
    }

    public static KeyPair getKeyPairFromFile(File keyFile) {
        // Reads only the first two lines; any lines after them are ignored.
        try (BufferedReader reader = new BufferedReader(new FileReader(keyFile))) {
            String privateKeyText = reader.readLine();
            String publicKeyText = reader.readLine();

            EncodedKeyPair encodedKeyPair = new EncodedKeyPair(privateKeyText, publicKeyText);
            DecryptionStatusHolder decryptionStatusHolder = new DecryptionStatusHolder();
            return encodedKeyPair.decode(null, decryptionStatusHolder).createKeyPair();
        } catch (IOException e) {
            // Only read errors are wrapped here; failures while decoding propagate unchanged.
            throw new RuntimeException("Could not read master key " + keyFile.getAbsolutePath() + " to decrypt password!", e);
        }
    }


    /**
     * @return the envelopes of the file's lines, leaving out the lines in no encoded form and
     * those whose check does not match
     */
    public static List<JFrogEnvelop> getFileAsEncodedTypes(File keyFile) {
        try {
            // Each line is parsed on its own and the kept envelopes stay in file order; an empty
            // file gives an empty list.
            return Files.readAllLines(keyFile.toPath()).stream()
                    .map(JFrogEnvelop::parse)
                    .filter(envelop -> envelop != null && envelop.isGoodChecksum())
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new RuntimeException("Could not read key file " + keyFile.getAbsolutePath(), e);
        }
    }

    /**
     * Write a new key file using an instance of {@link SecureKeyObjectWrite}.
     * Only a user with full access to the folder will have read/write permissions.
     *
     * @param keyFile The key file instance to write to
     */
    public static void saveKeyFile(File keyFile, SecureKeyObjectWrite keyObjectWrite) {
        // The key file's own permissions are not set here; callers such as saveKeyPair set them
        // afterwards.
        try {
            File securityFolder = keyFile.getParentFile();
            // The 700 mode is applied only to a folder this call creates; an existing folder is
            // left as it is and only checked.
            if (!securityFolder.exists()) {
                if (securityFolder.mkdirs()) {
                    setPermissionsOnSecurityFolder(securityFolder);
                } else {
                    throw new RuntimeException("Could not create the folder containing the key file "
                            + securityFolder.getAbsolutePath());
                }
            }

            // Throws before anything is written if the folder is readable by group or others.
            checkPermissionsOnSecurityFolder(securityFolder);

            // FileWriter creates the file or truncates an existing one, so earlier contents are
            // replaced.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(keyFile))) {
                keyObjectWrite.writeSecureObject(writer);
            }
        } catch (IOException e) {
            throw new RuntimeException("Could not write the key into " +
                    keyFile.getAbsolutePath(), e);
        }
    }

    /**
     * Directories are rejected by assertFileExists. Without POSIX the default set makes the result
     * 0100777.
     */
    public static int getFilePermissionsMode(Path path) {
        assertFileExists(path);

        try {
            Set<PosixFilePermission> permissions = SecurityFolderHelper.getFilePermissionsOrDefault(path);
            return filePermissionsToMode(permissions);
        } catch (IOException e) {
            throw new RuntimeException("Failed to read permissions of path: " + path, e);
        }
    }

    /**
     * Only the low nine bits of the mode are used. For example, 0644 gives owner read and write,
     * group read and others read, and the parent folder is also set to 700. Nothing is changed on
     * a file system without POSIX.
     */
    public static void setFilePermissionsMode(Path path, int permissionsMode) {
        assertFileExists(path);

        try {
            Set<PosixFilePermission> permissionSet = modeToPermissions(permissionsMode);
            SecurityFolderHelper.setPermissionsOnSecurityFile(path, permissionSet);
        } catch (IOException e) {
            throw new RuntimeException("Failed to set permissions on path: " + path, e);
        }
    }

    /**
     * File.exists follows symbolic links, so a link to a regular file passes both checks.
     */
    private static void assertFileExists(Path path) {
        File file = path.toFile();
        if (!file.exists()) {
            throw new IllegalArgumentException("File does not exist: " + path);
        }

        if (!file.isFile()) {
            throw new IllegalArgumentException("Path is not a file: " + path);
        }
    }

    public static int filePermissionsToMode(Set<PosixFilePermission> permissions) {
        return permissionsToMode(FILE_BASE_MODE, permissions);
    }

    /**
     * Builds the mode three bits at a time, shifting before each group. For 644 with base 8: 8
     * becomes 64 and then 512; owner 6 gives 518; shifting gives 4144; group 4 gives 4148;
     * shifting gives 33184; others 4 gives 33188, which is octal 0100644.
     */
    private static int permissionsToMode(int baseMode, Set<PosixFilePermission> permissions) {
        int mode = baseMode;
        // The two shifts make room for the owner bits; the later shifts make room for group and
        // others.
        mode <<= 3;
        mode <<= 3;

        mode |= permissionsToMode(permissions,
                PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE);
        mode <<= 3;
        mode |= permissionsToMode(permissions,
                PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_EXECUTE);
        mode <<= 3;
        mode |= permissionsToMode(permissions,
                PosixFilePermission.OTHERS_READ, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_EXECUTE);
        return mode;
    }

    /**
     * Read, write and execute are 4, 2 and 1, so owner read plus owner write gives 6.
     */
    private static int permissionsToMode(Set<PosixFilePermission> permissions,
                                         PosixFilePermission read, PosixFilePermission write, PosixFilePermission execute) {
        int mode = 0;
        if (permissions.contains(read)) {
            mode |= 4;
        }

        if (permissions.contains(write)) {
            mode |= 2;
        }

        if (permissions.contains(execute)) {
            mode |= 1;
        }
        return mode;
    }

    /**
     * Others come from the lowest three bits, group from the next three and owner from the three
     * above. For 0750: others 0 adds nothing, 0750>>3 ends in 5 so group gets read and execute,
     * and 0750>>6 is 7 so owner gets all three. Higher bits are ignored, so 0100644 gives the same
     * set as 0644.
     */
    public static Set<PosixFilePermission> modeToPermissions(int mode) {
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        addPermissions(permissions, mode,
                PosixFilePermission.OTHERS_READ, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_EXECUTE);
        addPermissions(permissions, mode >> 3,
                PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_EXECUTE);
        addPermissions(permissions, mode >> 6,
                PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE);
        return permissions;
    }

    private static void addPermissions(Set<PosixFilePermission> permissions, int mode,
                                       PosixFilePermission read, PosixFilePermission write, PosixFilePermission execute) {
        // Only the lowest three bits of the shifted mode are tested, so bits left over from higher
        // groups have no effect here.
        if ((mode & 4) == 4) {
            permissions.add(read);
        }
        if ((mode & 2) == 2) {
            permissions.add(write);
        }
        if ((mode & 1) == 1) {
            permissions.add(execute);
        }
    }

}
