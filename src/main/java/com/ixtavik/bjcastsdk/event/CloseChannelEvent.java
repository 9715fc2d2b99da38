/*
 * Carries one channel id; the Lombok empty constructor leaves it at 0, and the other constructor
 * sets it.
 */
package com.ixtavik.bjcastsdk.event;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 关闭接入窗event事件
 *
 */
@Data
@NoArgsConstructor
public class CloseChannelEvent {
    private int channelId;

    public CloseChannelEvent(int channelId) {
        this.channelId = channelId;
    }
}
