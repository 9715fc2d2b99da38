/*
 * Holds a channel ID and an integer type as a mutable pair, set by the constructor and changeable
 * later through the setters.
 */
package com.ixtavik.bj60Box.event;

public class FullScreenEvent {
    private int ChannelId;
    private int type;

    public FullScreenEvent(int channelId, int type) {
        ChannelId = channelId;
        this.type = type;
    }

    public int getChannelId() {
        return ChannelId;
    }

    public void setChannelId(int channelId) {
        ChannelId = channelId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
