/*
 * Carries a control type and a channel id as two mutable ints, with plain getters and setters and
 * a readable toString.
 */
package com.ixtavik.bjcastsdk.event;

public class CastCtrlEvent {
    private int ctrlType;
    private int channelID;

    public CastCtrlEvent(int ctrlType, int channelID) {
        this.ctrlType = ctrlType;
        this.channelID = channelID;
    }

    public int getCtrlType() {
        return ctrlType;
    }

    public void setCtrlType(int ctrlType) {
        this.ctrlType = ctrlType;
    }

    public int getChannelID() {
        return channelID;
    }

    public void setChannelID(int channelID) {
        this.channelID = channelID;
    }

    @Override
    public String toString() {
        // For ctrlType 1 and channelID 2 this builds the text CastCtrlEvent{ctrlType=1,
        // channelID=2}.
        return "CastCtrlEvent{" +
                "ctrlType=" + ctrlType +
                ", channelID=" + channelID +
                '}';
    }
}
