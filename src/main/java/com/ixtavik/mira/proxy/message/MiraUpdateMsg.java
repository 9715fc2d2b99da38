/*
 * Models an update control message that carries a session, a sequence number and a ctrl code. The
 * static ints give names to the code values 0 and 1.
 */
package com.ixtavik.mira.proxy.message;

public class MiraUpdateMsg {
    public static final String TYPE = "update";

    /**
     * These two constants are not final, so any code can reassign them.
     * MIRACAST_SESSION_CTRL_IFRAMREQ is final and holds the same value 0.
     */
    public static int CTRL_UPDATE_TYPE_IFRAME_REQ = 0;
    public static int CTRL_UPDATE_TYPE_MEDIA_NODATA = 1;
    public static final int MIRACAST_SESSION_CTRL_IFRAMREQ = 0;
    private String msg = null;
    private int session;
    private int seq;
    private int ctrl;

    /**
     * Leaves msg null, whereas the four-argument constructor stores TYPE in msg.
     */
    public MiraUpdateMsg() {
    }

    public MiraUpdateMsg(String msg, int session, int seq, int ctrl) {
        this.msg = TYPE;
        this.session = session;
        this.seq = seq;
        this.ctrl = ctrl;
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

    public int getCtrl() {
        return ctrl;
    }

    public void setCtrl(int ctrl) {
        this.ctrl = ctrl;
    }
}
