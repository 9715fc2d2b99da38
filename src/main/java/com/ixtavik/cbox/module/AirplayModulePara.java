package com.ixtavik.cbox.module;

/**
 * Start parameters of the AirPlay engine: the advertised name, the password, the network
 * interface, "cant", the key file path, the preferred mirror resolution and the secret key;
 * strings start empty, as Properties takes no null values.
 */
public class AirplayModulePara {
    /**
     * A new instance is complete as is: every string is "" and preferResolution is 0.
     */
    private String name = "";
    private String password = "";
    private String ethname = "";
    private String cant = "";
    private String keyPath = "";
    private int preferResolution;
    private String secretkey = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Pass non-null here and in the other setters. The empty defaults exist because Properties
        // takes no null values.
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEthname() {
        return ethname;
    }

    public void setEthname(String ethname) {
        this.ethname = ethname;
    }

    public String getCant() {
        return cant;
    }

    public void setCant(String cant) {
        this.cant = cant;
    }

    public String getKeyPath() {
        return keyPath;
    }

    public void setKeyPath(String keyPath) {
        this.keyPath = keyPath;
    }

    public int getPreferResolution() {
        return preferResolution;
    }

    public void setPreferResolution(int preferResolution) {
        this.preferResolution = preferResolution;
    }

    public String getSecretkey() {
        return secretkey;
    }

    public void setSecretkey(String secretkey) {
        this.secretkey = secretkey;
    }
}
