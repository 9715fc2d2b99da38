/*
 * JSON bean for the setup response, which JsonEncoderHelper can write through its getters. msg
 * starts out as TYPE, so a new instance only needs session, seq and res.
 */
package com.ixtavik.mira.proxy.message;

/**
 * Response message for "setup_rsp"; res is the setup result, 0 for success.
 */
public class MiraSetupRspMsg {
    public static final String TYPE = "setup_rsp";
    /**
     * Preset so an encoded response always names its type unless setMsg replaces it.
     */
    private String msg = TYPE;
    private int session;
    private int seq;
    /**
     * An int field defaults to 0, so a response whose res is never set reports success.
     */
    private int res;

    public MiraSetupRspMsg() {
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

    public int getRes() {
        return res;
    }

    public void setRes(int res) {
        this.res = res;
    }
}
