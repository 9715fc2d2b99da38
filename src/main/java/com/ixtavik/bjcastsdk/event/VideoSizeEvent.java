package com.ixtavik.bjcastsdk.event;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 视频分辨率变化event事件
 *
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class VideoSizeEvent {
    private int channelID;
    /**
     * Size in pixels the view should fit; with full screen enabled the channel may already have
     * replaced the video size with the screen size.
     */
    private int width;
    /**
     * Both are positive when MediaPlayerEngine posts the event, because it skips audio-only
     * streams.
     */
    private int height;
}
