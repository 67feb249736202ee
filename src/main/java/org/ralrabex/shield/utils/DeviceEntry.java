package org.ralrabex.shield.utils;

/**
 * One device of the account, as the server's deviceList reply lists it. Every value is kept as
 * the text the server sent.
 */
public class DeviceEntry {
    private String name = "";
    private String model = "";
    private String disableCount = "";
    private String did = "";
    private String key = "";
    private String lastLogin = "";
    private String lastUpdate = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /**
     * Number of packages disabled on that device.
     */
    public String getDisableCount() {
        return disableCount;
    }

    public void setDisableCount(String disableCount) {
        this.disableCount = disableCount;
    }

    /**
     * The device id the server's device requests take.
     */
    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(String lastLogin) {
        this.lastLogin = lastLogin;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
}
