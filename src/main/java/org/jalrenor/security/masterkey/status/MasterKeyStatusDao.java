/*
 * Storage contract for master key status: read one DbMasterKeyStatus, add one, and remove or check
 * by key id. Each method declares MasterKeyStorageException.
 */
package org.jalrenor.security.masterkey.status;

import org.jalrenor.security.masterkey.exception.MasterKeyStorageException;

public interface MasterKeyStatusDao {

    DbMasterKeyStatus getMasterKeyStatus() throws MasterKeyStorageException;

    int addMasterKeyStatus(DbMasterKeyStatus masterKeyStatus) throws MasterKeyStorageException;

    boolean removeMasterKeyStatus(String kid) throws MasterKeyStorageException;

    boolean exists(String kid) throws MasterKeyStorageException;
}
