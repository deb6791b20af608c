/*
 * Mutable record of a master key status: a key id, a status, the id of the node that set it, and
 * an expiry held as a long. The one constructor sets all four fields, and each field has a plain
 * getter and setter.
 */
package org.jalrenor.security.masterkey.status;

public class DbMasterKeyStatus {
    public enum MasterKeyStatusEnum {
        /**
         * This is the only constant, so any non-null status is on.
         */
        on
    }

    private String kid;
    private MasterKeyStatusEnum status;
    private String setByNodeId;
    private long expires;

    public DbMasterKeyStatus(String kid, MasterKeyStatusEnum status, String setByNodeId, long expires) {
        this.kid = kid;
        this.status = status;
        this.setByNodeId = setByNodeId;
        this.expires = expires;
    }

    public String getKid() {
        return kid;
    }

    public void setKid(String kid) {
        this.kid = kid;
    }

    public MasterKeyStatusEnum getStatus() {
        return status;
    }

    public void setStatus(MasterKeyStatusEnum status) {
        this.status = status;
    }

    public String getSetByNodeId() {
        return setByNodeId;
    }

    public void setSetByNodeId(String setByNodeId) {
        this.setByNodeId = setByNodeId;
    }

    public long getExpires() {
        return expires;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }
}
