/*
 * Carries one mouse update for a channel: a visibility change, a new bitmap, or a bitmap with an
 * x,y position. Which of these applies depends on the constructor used, and tag is stored
 * alongside as given.
 */
package com.ixtavik.bjcastsdk.event;

import android.graphics.Bitmap;

/**
 * 鼠标绘制event事件
 *
 */

public class MouseEvent {
    /**
     * These hold the same values as the MOUSE codes in EventConstant.
     */
    public static final int MOUSEISSHOW = 1;
    public static final int MOUSEBITMAP = 2;
    public static final int MOUSEISMOVE = 3;

    public Bitmap bitmap;

    public int channelID;

    public short x, y;

    public int tag;

    /**
     * Starts true, so only the first constructor can make it false.
     */
    public boolean isShow = true;

    //设置是否显示
    public MouseEvent(boolean isShow, int channelID, int tag) {
        this.isShow = isShow;
        this.channelID = channelID;
        this.tag = tag;
    }

    //移动位置
    public MouseEvent(Bitmap bitmap, short x, short y, int channelID, int tag) {
        this.bitmap = bitmap;
        this.x = x;
        this.y = y;
        this.channelID = channelID;
        this.tag = tag;
    }

    //修改图标
    public MouseEvent(Bitmap bitmap, int channelID, int tag) {
        this.bitmap = bitmap;
        this.channelID = channelID;
        this.tag = tag;
    }
}
