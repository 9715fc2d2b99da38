/*
 * Holds a channel id and a bitrate, with Lombok-generated accessors and both an empty and an
 * all-arguments constructor.
 */
package com.ixtavik.bjcastsdk.event;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 码率显示的event事件
 *
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BitrateEvent {
    private int channelId;
    private long bitrate;
}
