package org.jalrenor.security.masterkey;

import java.io.File;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.security.crypto.EncryptionWrapper;
import org.jalrenor.security.crypto.EncryptionWrapperFactory;
import org.jalrenor.security.crypto.exception.CryptoException;
import org.jalrenor.security.crypto.exception.CryptoRuntimeException;
import org.jalrenor.security.masterkey.exception.MasterKeyStorageException;
import org.jalrenor.security.masterkey.status.MasterKeyStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bootstraps the master key. It picks a key (system property, then key file, then a newly
 * generated one), checks or registers its fingerprint in storage, and only then writes the file
 * and publishes the key in memory. masterKeyService must be set before handleMasterKey runs.
 */
public abstract class MasterKeyBootstrapper {

    protected static final Logger log = LoggerFactory.getLogger(MasterKeyBootstrapper.class);

    /**
     * 1000 * 60 * 1 = 60,000 ms.
     */
    protected static final long DEFAULT_WAIT_FOR_KEY_TIMEOUT = 1000 * 60 * 1; // 1 Minute
    protected MasterKeyStorage masterKeyService;

    /**
     * Handle the master key flow.
     *
     * @throws MasterKeyStorageException in case the flow failed
     */
    protected void handleMasterKey() throws MasterKeyStorageException {
        log.debug("Searching for Master key under home directory.");
        // Any failure while loading or generating the key surfaces as a RuntimeException, not a
        // MasterKeyStorageException.
        EncryptionWrapper masterKeyWrapper = getLocalMasterKeyWrapper();
        log.debug("Master key found.");

        MasterKeyStatus keyStatus = getKeyDetails(masterKeyWrapper);
        // The key is saved to disk and set in memory only when storage accepted or matched its
        // fingerprint. A false result leaves both untouched.
        if (validateOrInsertKeyIfNeeded(keyStatus)) {
            log.debug("Key validation/insertion succeeded.");
            File masterKeyFile = getMasterKeyFile();
            saveAndSecureMasterKey(masterKeyWrapper, masterKeyFile);
            setMasterKeyEncryptionWrapper(masterKeyWrapper);
        }
    }

    /**
     * Loads an {@link EncryptionWrapper} using the system's parameter (if given). As a fallback, uses the local key file (if present).
     * If both are not given - generates a new {@link EncryptionWrapper}.
     *
     * @return A ready-for-use {@link EncryptionWrapper}
     */
    private EncryptionWrapper getLocalMasterKeyWrapper() {
        EncryptionWrapper masterEncryptionWrapper = null;
        File localMasterKeyFile = getMasterKeyFile();
        try {
            // The system property takes precedence over the file, and a blank value counts as
            // absent.
            String keyText = System.getProperty("jfrog.master.key");
            if (StringUtils.isNotBlank(keyText)) {
                log.info("Got jfrog.master.key system param, using it as master.key");
                masterEncryptionWrapper = EncryptionWrapperFactory.aesKeyWrapperFromString(keyText);
            } else if (localMasterKeyFile.exists()) {
                log.info("Found master.key file at {}, using it as master.key", localMasterKeyFile.getAbsolutePath());
                masterEncryptionWrapper = EncryptionWrapperFactory.aesKeyWrapperFromFile(localMasterKeyFile);
            }
            // Reached only when neither source supplied a key. A generated key is not on disk yet;
            // saveAndSecureMasterKey writes it after validation succeeds.
            if (masterEncryptionWrapper == null) {
                log.info("No master.key was supplied (system prop or file), attempting to generate new master.key");
                masterEncryptionWrapper = generateNewMasterKey();
            }
            return masterEncryptionWrapper;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates a {@link MasterKeyStatus} out of the given {@link EncryptionWrapper}.
     * The service name is used as setByNodeId.
     *
     * @param masterKeyWrapper {@link EncryptionWrapper}
     * @return An instance containing information about the given {@link EncryptionWrapper}
     */
    private MasterKeyStatus getKeyDetails(EncryptionWrapper masterKeyWrapper) {
        String serviceName = getServiceName();
        // Status is always on and expires always 0 here, so only the fingerprint takes part in the
        // checks.
        try {
            return new MasterKeyStatus(masterKeyWrapper.getFingerprint(),
                    MasterKeyStatus.MasterKeyStatusEnum.on, serviceName, 0);
        } catch (CryptoException e) {
            throw new CryptoRuntimeException(e);
        }
    }

    /**
     * Validates that the given key is the right key for the DB configured.
     * Or inserts it, in case the DB is new and does not has a key fingerprint associated with it.
     *
     * @param fsKeyDetails The key to verify.
     * @throws MasterKeyStorageException In case there was an error with the DB
     */
    private boolean validateOrInsertKeyIfNeeded(@Nonnull MasterKeyStatus fsKeyDetails) throws MasterKeyStorageException {
        MasterKeyStatus dbKeyInfo = masterKeyService.getMasterKeyInfo();
        boolean shouldVerifyAgainstDb = false;

        // With no recorded key, this node tries to register its own fingerprint. An insert failure
        // is treated as another node having inserted first, so the key is then verified instead of
        // failing.
        if (dbKeyInfo == null) {
            // Try to add the fingerprint (If we fail to add it, key might already exists)
            try {
                log.debug("Attempting to insert key fingerprint into the DB.");
                masterKeyService.insertMasterKey(fsKeyDetails);
            } catch (MasterKeyStorageException e) {
                // Key might already exist, verify the key against DB
                log.debug("Could not insert key fingerprint into the DB. {}", e.getMessage());
                shouldVerifyAgainstDb = true;
            }
        } else {
            log.debug("DB already has master key associated.");
            shouldVerifyAgainstDb = true;
        }
        // True when the insert succeeded; otherwise, the result of the fingerprint check.
        return !shouldVerifyAgainstDb || verifyKeyAgainstDb(fsKeyDetails);
    }

    /**
     * Verifies that the kid for the keys DB entry matches the key's kid given.
     * If the key's kid is not the same, but there is not master.key file is present, we wait for
     * some duration of time for the file to be made available (timeout is specified by {@link MasterKeyBootstrapper#getWaitForKeyTimeoutValue}.
     *
     * @param fsKeyDetails The key to verify
     * @return <b>True</b> if keys fingerprints do match
     * @throws MasterKeyStorageException in case there is a problem with the DB
     */
    private boolean verifyKeyAgainstDb(MasterKeyStatus fsKeyDetails) throws MasterKeyStorageException {

        log.trace("Validating master key against the DB.");
        boolean sameKey = masterKeyService.isKeyExists(fsKeyDetails.getKid());
        if (!sameKey) {
            // Check if we have master.key present and has different key hash
            File masterKeyFile = getMasterKeyFile();

            // A mismatch with neither a file nor the property means the key was just generated and
            // is not yet saved. The code waits for the right file rather than using the generated
            // key.
            if (!masterKeyFile.exists() && !masterKeyProvidedByParam()) {
                // No master.key file present. Wait for master.key to be made available and try again.
                log.warn("Found existing master key fingerprint in the DB, without master.key file. Please provide a master key file manually in '{}'.",
                        getMasterKeyFile().getAbsolutePath());
                log.info("Waiting for 1 minute until the key is supplied manually...");
                // Once the file exists, the nested handleMasterKey loads it and validates again.
                // This call then returns false, so the outer flow neither saves nor sets the
                // generated key.
                waitForKey();
                // Master key is loaded, try to handle again
                handleMasterKey();
            } else {
                String msg = "Master key mismatch. " +
                        "The provided master.key file does't match the DB fingerprint. " +
                        "Make sure your db.properties configurations are valid and the master key matches the DB you are trying to connect to.";
                // A supplied key (file or property) that mismatches is fatal, with no waiting.
                throw new RuntimeException(msg);
            }
            return false;
        }
        return true;
    }

    /**
     * Wait until the master key file is made available (Relying on {@link MasterKeyBootstrapper#getWaitForKeyTimeoutValue}).
     */
    private void waitForKey() {
        long start = ClockUtils.epochMillis();
        String path = getMasterKeyFile().getAbsolutePath();
        long timeout = getWaitForKeyTimeoutValue();

        // Polls every 2 s until the file appears or the timeout elapses, re-resolving the file on
        // each check. An interrupt is logged, the flag restored and polling ends.
        while (!getMasterKeyFile().exists() && (ClockUtils.epochMillis() < (start + timeout))
                && !Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                log.debug("Interrupted while waiting for master key to be made available at '{}'", path);
            }
            log.debug("Still waiting for master.key file to be made available at '{}'", path);
        }

        if (!getMasterKeyFile().exists()) {
            throw new RuntimeException("Timed out waiting for master.key file to be made available at " + path);
        }
    }

    /**
     * Saves the given key to the text file (at the given location), and sets permissions so its only accessible by the specific machine user
     *
     * @param masterKeyWrapper The {@link EncryptionWrapper} that contains the key
     * @param targetKeyFile    The location to store the key file
     */
    private void saveAndSecureMasterKey(EncryptionWrapper masterKeyWrapper, File targetKeyFile) {
        boolean keyProvidedByParam = masterKeyProvidedByParam();
        // An existing key file is never overwritten, and a key given through the system property
        // is never written to disk.
        if (!targetKeyFile.exists() && !keyProvidedByParam) {
            MasterKeyUtils.saveMasterKeyToFile(targetKeyFile, masterKeyWrapper);
        }
    }

    /**
     * Returns true if system property jfrog.master.key is set.
     */
    private boolean masterKeyProvidedByParam() {
        String keyText = System.getProperty("jfrog.master.key");
        return StringUtils.isNotBlank(keyText);
    }

    /**
     * Returns the current service name
     */
    protected abstract String getServiceName();

    /**
     * Returns the default file location of the master key file (master.key file).
     */
    protected abstract File getMasterKeyFile();

    /**
     * Sets the master key encryption wrapper in memory.
     */
    protected abstract void setMasterKeyEncryptionWrapper(EncryptionWrapper masterKeyWrapper);

    /**
     * Generates a new master key.
     */
    protected abstract EncryptionWrapper generateNewMasterKey();

    /**
     * Returns the amount of time to wait (in milliseconds) for the master key to be made available.
     */
    protected abstract long getWaitForKeyTimeoutValue();
}
