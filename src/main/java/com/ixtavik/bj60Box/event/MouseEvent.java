/*
 * Carries a cursor update for one channel, built by one of three constructors: an image only, a
 * visibility flag only, or an image with a position.
 */
package com.ixtavik.bj60Box.event;

import android.graphics.Bitmap;

public class MouseEvent {
    public Bitmap bitmap;
    /**
     * This stays true unless the visibility constructor sets it, so image-only events count as
     * shown.
     */
    public boolean isShow = true;
    /**
     * x and y stay 0 unless the five-argument constructor sets them.
     */
    public short x;
    public short y;
    public int channelID;
    public int tag;

    public MouseEvent(Bitmap bitmap, int channelID, int tag) {
        this.bitmap = bitmap;
        this.channelID = channelID;
        this.tag = tag;
    }

    public MouseEvent(boolean isShow, int channelID, int tag) {
        this.isShow = isShow;
        this.channelID = channelID;
        this.tag = tag;
    }

    public MouseEvent(Bitmap bitmap, short x, short y, int channelID, int tag) {
        this.bitmap = bitmap;
        this.x = x;
        this.y = y;
        this.channelID = channelID;
        this.tag = tag;
    }
}
