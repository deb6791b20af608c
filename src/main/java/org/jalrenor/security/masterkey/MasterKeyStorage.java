/*
 * Contract for the store that holds the master key record: read the current status, insert a new
 * record, and check whether a given kid is already stored.
 */
package org.jalrenor.security.masterkey;

import org.jalrenor.security.masterkey.exception.MasterKeyStorageException;
import org.jalrenor.security.masterkey.status.MasterKeyStatus;

/**
 * Accesses the DB and fetches basic Master Key information
 *
 */
public interface MasterKeyStorage {

    boolean isKeyExists(String kid) throws MasterKeyStorageException;

    boolean insertMasterKey(MasterKeyStatus keyStatus) throws MasterKeyStorageException;

    MasterKeyStatus getMasterKeyInfo() throws MasterKeyStorageException;
}
