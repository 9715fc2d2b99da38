/*
 * Caps cast resolution and picks a video track, using one shared instance that holds the preferred
 * codec. Callers set the codec with setCastCodec, then pass the receiver's track list to
 * getVideoTrackInfoCodecType.
 */
package com.ixtavik.bjcastsdk.util;

import com.ixtavik.bjcastsdk.BJCastSdk;
import com.ixtavik.cbox.module.VideoTrackInfo;

/**
 * <p>
 * 协商策略
 */
public class MediaNegotiationStrategy {

    /**
     * Codec type compared with each track's getVideoCodecType; it is 1 until setCastCodec changes
     * it.
     */
    private int castCodec = 1;
    //此值为最大的分辨率级别
    private static final int MAX_RESOLUTION_4K = 3;
    //此值次大的分辨率  LV1080p
    private static final int MAX_RESOLUTION_1080P = 1;

    private static MediaNegotiationStrategy INSTANCE;

    public static MediaNegotiationStrategy getInstance() {
        if (INSTANCE == null) {
            synchronized (MediaNegotiationStrategy.class) {
                if (INSTANCE == null) {
                    INSTANCE = new MediaNegotiationStrategy();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Compares pixel areas and returns the smaller resolution; on a tie the terminal's value wins.
     * Example: terminal 3840x2160 is 8294400 pixels and cast 1920x1080 is 2073600, so the cast
     * resolution is returned.
     */
    public Resolution maxLimitResolution(Resolution terminalResolution, Resolution castResolution) {
        if (terminalResolution.getWidth() * terminalResolution.getHeight() > castResolution.getWidth() * castResolution.getHeight()) {
            return castResolution;
        }
        return terminalResolution;
    }

    public Resolution getResolution(int castResolution) {
        int resolution = BJCastSdk.getInstance().getConfigurations().getResolution_max();
        if (resolution == MAX_RESOLUTION_1080P) {
            return Resolution.Resolution4K;
        } else {
            return Resolution.Resolution1080P;
        }
    }

    public void setCastCodec(int castCodec) {
        this.castCodec = castCodec;
    }

    public int getMaxResolution() {
        return MAX_RESOLUTION_4K;
    }

    /**
     * Starts with the first track as fallback, then lets every track matching castCodec replace
     * it, so the last match wins; an empty array returns null.
     */
    public VideoTrackInfo getVideoTrackInfoCodecType(VideoTrackInfo[] videoTrackInfo) {
        VideoTrackInfo trackInfo = null;
        for (VideoTrackInfo info : videoTrackInfo) {
            if (trackInfo == null) {
                trackInfo = info;
            }
            if (info.getVideoCodecType() == castCodec) {
                trackInfo = info;
            }
        }
        return trackInfo;
    }
}
