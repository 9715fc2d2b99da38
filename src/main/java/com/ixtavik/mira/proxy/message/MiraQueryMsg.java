/*
 * JSON bean for a query message, exposed through getters and setters with a public empty
 * constructor. msg, session and seq carry the same envelope as the other message types, and para
 * adds the item asked for.
 */
package com.ixtavik.mira.proxy.message;

/**
 * Message for "query"; para names the item asked for, answered by a MiraQueryRspMsg.
 */
public class MiraQueryMsg {
    public static final String TYPE = "query";
    private String msg;
    private int session;
    private int seq;
    /**
     * Null until set; the type places no check on its value.
     */
    private String para;

    public MiraQueryMsg() {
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

    public String getPara() {
        return para;
    }

    public void setPara(String para) {
        this.para = para;
    }
}
