/*
 * Holds a hangup message, which is a string tag plus session and sequence numbers, exposed through
 * plain getters and setters, with a toString that prints all three fields.
 */
package com.ixtavik.mira.proxy.message;

public class MiraHangupMsg {
    public static final String TYPE = "hangup";
    private String msg;
    private int session;
    private int seq;

    /**
     * Presets msg to TYPE and leaves session and seq at 0.
     */
    public MiraHangupMsg() {
        this.msg = TYPE;
    }

    /**
     * The arguments come in the order msg, seq, session, not the field order, so swapping the two
     * ints still compiles.
     */
    public MiraHangupMsg(String msg, int seq, int session) {
        this.msg = msg;
        this.session = session;
        this.seq = seq;
    }

    public static String getTYPE() {
        return TYPE;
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

    @Override
    public String toString() {
        return "MiraHangupMsg{" +
                "msg='" + msg + '\'' +
                ", session=" + session +
                ", seq=" + seq +
                '}';
    }
}
