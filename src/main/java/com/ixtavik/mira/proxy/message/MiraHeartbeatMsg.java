/*
 * JSON bean for the heartbeat message, whose msg, session and seq are exposed through getters and
 * setters, with a public empty constructor so a mapper can fill one in.
 */
package com.ixtavik.mira.proxy.message;

/**
 * Message for "heart_beat"; the proxy sends it back unchanged as the answer.
 */
public class MiraHeartbeatMsg {
    public static final String TYPE = "heart_beat";
    /**
     * Not preset to TYPE, unlike MiraSetupRspMsg, so it stays null until set.
     */
    private String msg;
    private int session;
    private int seq;

    public MiraHeartbeatMsg() {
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

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
