/*
 * Mutable holder pairing a key id with its status, the node id that set it, and an expiry value.
 * The constructor fills all four fields, and each has a plain getter and setter.
 */
package org.jalrenor.security.masterkey.status;

public class MasterKeyStatus {

    private String kid;
    private MasterKeyStatusEnum status;
    private String setByNodeId;
    /**
     * A primitive long, so it can never be null.
     */
    private long expires;

    public MasterKeyStatus(String kid, MasterKeyStatusEnum status, String setByNodeId, long expires) {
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

    /**
     * The only constant is on, so any non-null status holds on.
     */
    public enum MasterKeyStatusEnum {
        on
    }
}
