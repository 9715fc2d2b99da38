package com.ixtavik.bjcastsdk.event;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 视频旋转event事件
 *
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class VideoRotateEvent {
    /**
     * Id of the channel whose video the angle applies to.
     */
    private int channelID;
    /**
     * Rotation in degrees as the sender reports it: 0, 90, 180 or 270.
     */
    private int angle;
}
