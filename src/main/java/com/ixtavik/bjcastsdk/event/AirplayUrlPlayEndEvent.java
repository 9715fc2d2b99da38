package com.ixtavik.bjcastsdk.event;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * AirPlay URL 播放结束 (player error)
 */
@Data
@AllArgsConstructor
public class AirplayUrlPlayEndEvent {

    /**
     * 通道ID
     */
    private int channelId;

    /**
     * MediaPlayer error code (the "what" of onError)
     */
    private int what;
}
