/*
 * Holds a movement type ID and a channel ID, both public and filled by the only constructor.
 */
package com.ixtavik.bjcastsdk.event;

/**
 * 预览移动动画
 */

public class ViewMoveForAnimationEvent {

    public int moveTypeID;

    public int channnelID;

    public ViewMoveForAnimationEvent(int moveTypeID, int channnelID) {
        this.moveTypeID = moveTypeID;
        this.channnelID = channnelID;
    }
}
