/*
 * Carries an optional channel id; the empty constructor leaves it at -1, and there is no setter.
 */
package com.ixtavik.bjcastsdk.event;

//标题栏隐藏事件
public class TitleNotShowEvent {
    private int channelID = -1;

    public TitleNotShowEvent() {
    }

    public TitleNotShowEvent(int channelID) {
        this.channelID = channelID;
    }

    public int getChannelID() {
        return channelID;
    }

}
