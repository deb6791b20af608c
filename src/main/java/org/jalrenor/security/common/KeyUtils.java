package org.jalrenor.security.common;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.annotation.Nullable;
import javax.crypto.SecretKey;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.util.encoders.Hex;
import org.jalrenor.security.crypto.EncryptionWrapper;
import org.jalrenor.security.crypto.EncryptionWrapperFactory;
import org.jalrenor.security.crypto.SecretProvider;
import org.jalrenor.security.file.SecurityFolderHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that write, read, validate and wait for hex-encoded key files.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class KeyUtils {
    private static final Logger log = LoggerFactory.getLogger(KeyUtils.class);
    private static final int LOG_PRINT_INTERVAL_SECONDS = 5;

    public static void saveKeyToFile(File keyFile, EncryptionWrapper keyWrapper) {
        if (!keyFile.getParentFile().exists()) {
            boolean created = keyFile.getParentFile().mkdirs();
            // A failed mkdirs is only logged. The write below then fails and is rethrown as a
            // RuntimeException.
            if (!created) {
                log.warn("Unable to create directory {}!", keyFile.getParentFile().getPath());
            }
        }

        try {
            // The wrapper must also implement SecretProvider. Otherwise the ClassCastException is
            // wrapped below like any other failure.
            SecretKey secretKey = ((SecretProvider) keyWrapper).getSecret();

            byte[] keyBytes = secretKey.getEncoded();
            // Stored as hex text, the form validateKey accepts. A 16-byte key becomes 32 hex
            // characters.
            byte[] encodedBytes = Hex.encode(keyBytes);
            // Default open options create the file or truncate an existing one.
            Path keyPath = Files.write(keyFile.toPath(), encodedBytes);
            SecurityFolderHelper.setPermissionsOnSecurityFile(keyPath, SecurityFolderHelper.PERMISSIONS_MODE_600);

        } catch (Exception e) {
            // Every failure, including the cast, surfaces unchecked with only the file name in the
            // message.
            throw new RuntimeException("Could not save key " + keyFile.getName(), e);
        }
    }

    public static String readKeyFromFile(File joinKeyFile) throws IOException {
        // Surrounding whitespace, such as a trailing newline, is trimmed so it never becomes part
        // of the key.
        return StringUtils.trim(FileUtils.readFileToString(joinKeyFile));
    }

    public static void initKey(File keyFile, String key) {
        EncryptionWrapper keyWrapper = EncryptionWrapperFactory.aesKeyWrapperFromString(key);
        KeyUtils.saveKeyToFile(keyFile, keyWrapper);
    }

    /**
     * Log the resolving process messages with corresponding key type.
     * This method wait up to {@code timeoutMillis} millis until the key file is available.
     *
     * @param keyName       The key name
     * @param timeoutMillis Time to wait for key resolving
     * @param keyFile       Key existence is checked by the file
     */
    public static void waitForKey(String keyName, long timeoutMillis, File keyFile) {
        // The wait's result is ignored. The existence check is repeated here, so the exception
        // below is the only failure signal.
        waitUntilKeyIsAvailable(keyName, timeoutMillis, keyFile::exists, 1);

        if (!keyFile.exists()) {
            throw keyResolutionFailure(keyName, null);
        }

        resolvedSuccessfullyLog(keyName);
    }

    /**
     * Log the resolving process messages with corresponding key type.
     * This method wait up to {@code timeoutMillis} millis until the key is available (By the keyRetriever result)
     *
     * @param keyName       The key name
     * @param timeoutMillis Time to wait for key
     * @param keyRetriever  Retrieve the key
     */
    public static String waitForKey(String keyName, long timeoutMillis, Supplier<Optional<String>> keyRetriever) {
        // The retriever is called on every poll and once more below, so it must tolerate repeated
        // calls. The value checked is the one from the final call.
        waitUntilKeyIsAvailable(keyName, timeoutMillis, () -> keyRetriever.get().isPresent(), 1);

        Optional<String> key = keyRetriever.get();
        if (key.isPresent()) {
            // A blank or non-hex key throws IllegalStateException even though it was found.
            validateKey(keyName, key.get());
            resolvedSuccessfullyLog(keyName);
            return key.get();
        }
        throw keyResolutionFailure(keyName, null);
    }

    /**
     * decodeHex throws on an odd length or any non-hex character, which makes the call a validity
     * check.
     */
    public static void validateHexEncoding(String joinKey) throws DecoderException {
        // convert the join key from hex to bytes in case it's not hex encoded -it will throw an exception
        org.apache.commons.codec.binary.Hex.decodeHex(joinKey.toCharArray());
    }

    /**
     * Waits for key to be available.
     * While waiting prints log messages for every interval ({@code LOG_PRINT_INTERVAL_SECONDS}).
     *
     * @param keyName                The name of presenting the key - for log print messages
     * @param timeoutMillis          Time to wait for key
     * @param keyExistenceSupplier   A boolean supplier to check if the key exists (from file or any other way)
     * @param existenceCheckDelaySecs Time to sleep between retries
     * @return true if key resolved successfully else false
     */
    static boolean waitUntilKeyIsAvailable(String keyName, long timeoutMillis, BooleanSupplier keyExistenceSupplier,
            int existenceCheckDelaySecs) {
        long startTime = System.currentTimeMillis();
        long now = startTime;
        // Zero makes the first pass always reach the interval. That pass only records the time
        // without logging, so the first info entry comes about five seconds in.
        long lastWaitingLogEntryTime = 0;

        if (log.isDebugEnabled()) {
            log.debug("{}Resolving {} key with {} seconds timeout",
                    getPrefixForLogs(keyName), keyName, TimeUnit.MILLISECONDS.toSeconds(timeoutMillis));
        }

        // The key is checked before the clock, so a present key returns without sleeping. A
        // timeout of zero or less skips the loop. The wait can overrun by one delay: with a 1s
        // delay and 2500ms timeout it ends near 3000ms.
        while (!keyExistenceSupplier.getAsBoolean() && now - startTime < timeoutMillis
                && !Thread.currentThread().isInterrupted()) {
            // Measured since the previous log entry, so after the first entry this reports about
            // five seconds, not the total wait.
            long secondsPending = TimeUnit.MILLISECONDS.toSeconds(now - lastWaitingLogEntryTime);

            if (secondsPending >= LOG_PRINT_INTERVAL_SECONDS) {
                if (lastWaitingLogEntryTime > 0 && log.isInfoEnabled()) {
                    log.info("{}{} key is missing. Pending for {} seconds with {} seconds timeout",
                            getPrefixForLogs(keyName), StringUtils.capitalize(keyName), secondsPending,
                            TimeUnit.MILLISECONDS.toSeconds(timeoutMillis));
                }
                lastWaitingLogEntryTime = now;
            }
            sleep(existenceCheckDelaySecs, keyName);
            now = System.currentTimeMillis();
        }
        // A final check lets a key that appeared during the last sleep still count.
        return keyExistenceSupplier.getAsBoolean();
    }

    /**
     * Sleep for {@code secToSleep} seconds.
     */
    public static void sleep(long secToSleep, String keyName) {
        try {
            // An interrupt is logged and the flag restored, which ends the wait loop.
            Thread.sleep(secToSleep * 1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.warn("{}Sleep interrupted while waiting for {} key", getPrefixForLogs(keyName), keyName);
            log.debug("", e);
        }
    }

    private static void validateKey(String keyName, String key) {
        if (StringUtils.isBlank(key)) {
            throw keyResolutionFailure(keyName,
                    new IllegalStateException("Corrupted " + keyName + " key: Empty " + keyName + " key"));
        }

        try {
            KeyUtils.validateHexEncoding(key);
        } catch (DecoderException e) {
            throw keyResolutionFailure(keyName,
                    new IllegalStateException("Corrupted " + keyName + " key: key must be hex encoded"));
        }
    }

    private static void resolvedSuccessfullyLog(String keyName) {
        if (log.isDebugEnabled()) {
            log.debug("{}{} key resolved successfully", getPrefixForLogs(keyName), StringUtils.capitalize(keyName));
        }
    }

    /**
     * Returns rather than throws, so callers write "throw keyResolutionFailure(...)". Without a
     * cause the message says the key is missing and nothing is logged. With a cause only its
     * message is kept and logged at error level; the cause is not chained.
     */
    private static IllegalStateException keyResolutionFailure(String keyName, @Nullable Throwable exception) {
        if (exception == null) {
            return new IllegalStateException(getPrefixForLogs(keyName) + "Failed resolving " + keyName + " key; Missing " + keyName + " key");
        }

        if (log.isDebugEnabled()) {
            log.debug("", exception);
        }
        String errorMessage = String.format("%sFailed resolving %s key; %s", getPrefixForLogs(keyName), keyName, exception.getMessage());
        log.error(errorMessage);
        return new IllegalStateException(errorMessage);
    }

    private static String getPrefixForLogs(String keyName) {
        // Any case of "join" gets the cluster join prefix.
        return keyName.equalsIgnoreCase("join") ? "Cluster join: " : "";
    }
}
