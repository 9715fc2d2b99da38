/*
 * Holds a setup message: a session, a numeric type, a sequence number, a port, a device name, an
 * optional cursor port and an IP address. The two constructors differ only in whether cursor_port
 * is supplied. Everything else is getters, setters and a toString.
 */
package com.ixtavik.mira.proxy.message;

public class MiraSetupMsg {

    public static final String TYPE = "setup";

    /**
     * msg is the string tag. The int field type below is a separate numeric value, distinct from
     * the TYPE string constant.
     */
    private String msg;
    private int session;
    private int type;
    private int seq;
    private int port;
    private String device_name;
    private int cursor_port;
    private String ip;

    public MiraSetupMsg() {
    }

    /**
     * Stores no cursor port, so cursor_port stays 0.
     */
    public MiraSetupMsg(String msg, int session, int type, int seq, int port, String device_name, String ip) {
        this.msg = msg;
        this.session = session;
        this.type = type;
        this.seq = seq;
        this.port = port;
        this.device_name = device_name;
        this.ip = ip;
    }

    /**
     * Works like the seven-argument form but also stores cursor_port, which sits between
     * device_name and ip in the argument list.
     */
    public MiraSetupMsg(String msg, int session, int type, int seq, int port, String device_name, int cursor_port, String ip) {
        this.msg = msg;
        this.session = session;
        this.type = type;
        this.seq = seq;
        this.port = port;
        this.device_name = device_name;
        this.cursor_port = cursor_port;
        this.ip = ip;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getSession() {
        return session;
    }

    public void setSession(int session) {
        this.session = session;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getDevice_name() {
        return device_name;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getIp() {
        return ip;
    }

    public int getCursor_port() {
        return cursor_port;
    }

    public void setCursor_port(int cursor_port) {
        this.cursor_port = cursor_port;
    }

    /**
     * Leaves msg and type out of the output. The strings are quoted, so a null device_name or ip
     * prints as 'null'.
     */
    @Override
    public String toString() {
        return "MiraSetupMsg{" +
               "session=" + session +
               ", seq=" + seq +
               ", port=" + port +
               ", device_name='" + device_name + '\'' +
               ", ip='" + ip + '\'' +
               ", cursor_port=" + cursor_port +
               '}';
    }
}
