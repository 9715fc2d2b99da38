/*
 * Holds a channel id, a show flag and a bitrate; Lombok gives isShow for the boolean and supplies
 * both constructors.
 */
package com.ixtavik.bjcastsdk.event;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 码率显示的例子event事件
 *
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProgressBarEvent {
    private int channelId;
    private boolean show;
    private long bitrate;
}
