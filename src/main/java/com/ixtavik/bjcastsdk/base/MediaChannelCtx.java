package com.ixtavik.bjcastsdk.base;

import com.ixtavik.cbox.module.MediaChannel;

/**
 * 通道上下文: the registered channel and its lifecycle mask. CastManager ORs bits into the mask
 * (2 channel closed, 4 view created, 8 view destroyed); views read it from the main thread.
 */
public class MediaChannelCtx {
    private final MediaChannel channel;
    /**
     * volatile, so a mask written by CastManager on its thread is seen by views reading on the
     * main thread.
     */
    private volatile int channelMask = 0;

    public MediaChannelCtx(MediaChannel channel) {
        this.channel = channel;
    }

    public MediaChannel getChannel() {
        return channel;
    }

    public int getChannelMask() {
        return channelMask;
    }

    /**
     * Replaces the whole mask. Adding a bit means writing getChannelMask() | bit, e.g. 2 | 4 = 6.
     */
    public void setChannelMask(int channelMask) {
        this.channelMask = channelMask;
    }

    @Override
    public String toString() {
        // -1 stands for a context with no channel.
        return "MediaChannelCtx{" +
                "channelId=" + (channel == null ? -1 : channel.getChannelId()) +
                ", channelMask=" + channelMask +
                '}';
    }
}
