/*
 * Carries a show flag, optionally with an item string and a channel id, through three constructors
 * and plain accessors.
 */
package com.ixtavik.bjcastsdk.event;

/**
 * 是否显示的event事件
 */

public class DisplayEvent {
    private boolean isShow;
    private String item;
    /**
     * Stays 0 when either of the two shorter constructors is used.
     */
    private int channelId;

    /**
     * Leaves item null and channelId at 0.
     */
    public DisplayEvent(boolean isShow) {
        this.isShow = isShow;
    }
    /**
     * Sets the flag and the item; channelId stays at its default of 0.
     */
    public DisplayEvent(boolean isShow, String item) {
        this.isShow = isShow;
        this.item = item;
    }

    public DisplayEvent(boolean isShow, String item, int channelId) {
        this.isShow = isShow;
        this.item = item;
        this.channelId = channelId;
    }

    public boolean isShow() {
        return isShow;
    }

    public void setShow(boolean show) {
        isShow = show;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }
}
