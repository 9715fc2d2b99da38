/*
 * Models a query_rsp reply that names a parameter and its value, tagged with session and sequence
 * numbers. The field initializer presets msg to TYPE for both constructors.
 */
package com.ixtavik.mira.proxy.message;

public class MiraQueryRspMsg {
    public static final String TYPE = "query_rsp" ;
    private String msg = TYPE;
    private int session;
    private int seq;
    private String para;
    private String value;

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

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public MiraQueryRspMsg() {
    }

    /**
     * Assigns only session, seq, para and value, so msg keeps the TYPE value from its initializer.
     */
    public MiraQueryRspMsg(String msg, int session, int seq, String para, String value) {
        this.session = session;
        this.seq = seq;
        this.para = para;
        this.value = value;
    }

    /**
     * Prints all five fields in bracket form, and a null para or value appears as the text null.
     */
    @Override
    public String toString() {
        return "MiraQueryRspMsg [msg=" + msg + ", session=" + session + ", seq=" + seq + ", para=" + para + ", value="
                + value + "]";
    }
}
