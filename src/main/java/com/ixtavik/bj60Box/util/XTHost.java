/*
 * Mutable holder for host network settings: IP address, netmask, gateway and two DNS servers, set
 * and read through plain accessors.
 */
package com.ixtavik.bj60Box.util;

public class XTHost {
    private String dns;
    private String gateway;
    private String ip;
    private String netMask;
    private String dns2 = "0.0.0.0";

    public XTHost() {
    }


    public String getDns() {
        return dns;
    }

    public String getGateway() {
        return gateway;
    }

    public String getIp() {
        return ip;
    }

    public String getNetMask() {
        return netMask;
    }

    public String getDns2() {
        return dns2;
    }

    public void setDns(String dns) {
        this.dns = dns;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setNetMask(String netMask) {
        this.netMask = netMask;
    }

    public void setDns2(String dns2) {
        this.dns2 = dns2;
    }
}
