/*
 * Carries an hdcp_info message made of session and sequence numbers plus the string fields riv, ks
 * and lc. Reading riv is the only accessor with side effects: it writes a hex dump of the value to
 * the logger and to standard output.
 */
package com.ixtavik.mira.proxy.message;

import com.ixtavik.mira.proxy.MiraLogger;

public class MiraHdcpMsg {
    public static final String TYPE = "hdcp_info";
    private String msg;
    private int session;
    private int seq;
    private String riv;
    private String ks;
    private String lc;

    /**
     * Leaves every field at its default, so msg stays null until a setter or the full constructor
     * assigns it.
     */
    public MiraHdcpMsg() {
    }

    public MiraHdcpMsg(String msg, int session, int seq, String riv, String ks, String lc) {
        this.msg = msg;
        this.session = session;
        this.seq = seq;
        this.riv = riv;
        this.ks = ks;
        this.lc = lc;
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

    /**
     * Encodes riv with the platform default charset and writes each byte as two uppercase hex
     * digits followed by a space. The trimmed dump is logged and printed, and then riv is returned
     * unchanged. A null riv throws NullPointerException at getBytes.
     */
    public String getRiv() {

        final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
        StringBuilder sb = new StringBuilder("");
        byte[] bytes = riv.getBytes();
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF maps a negative byte to the range 0..255 so that both table
            // indexes stay in range. For example, byte 0x4A gives v = 74, v >> 4 = 4 and v & 0x0F
            // = 10, which produces "4A".
            int v = bytes[j] & 0xFF;
            sb.append(HEX_ARRAY[v >> 4]);
            sb.append(HEX_ARRAY[v & 0x0F]);
            sb.append(' ');
        }
        MiraLogger.logger.info("irv: " + sb.toString().trim());
        System.out.println(sb.toString().trim());
        return riv;

    }

    public void setRiv(String riv) {
        this.riv = riv;
    }

    public String getKs() {
        return ks;
    }

    public void setKs(String ks) {
        this.ks = ks;
    }

    public String getLc() {
        return lc;
    }

    public void setLc(String lc) {
        this.lc = lc;
    }
}
