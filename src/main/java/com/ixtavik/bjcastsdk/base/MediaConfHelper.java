/*
 * Holds two process-wide switches in a lazily created singleton: channel statistics, off by
 * default, and channel audio dropping, on by default.
 */
package com.ixtavik.bjcastsdk.base;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 二级配置类
 */
@EqualsAndHashCode
@ToString
public class MediaConfHelper {
    /**
     * 启动统计
     */
    @Getter
    @Setter
    private boolean isEnableChannelStat = false;

    @Getter
    @Setter
    private boolean isEnableChannelDropAudio = true;

    /**
     * The holder class defers creating the instance until getInstance first runs.
     */
    private static final class InstanceHolder {
        static final MediaConfHelper INSTANCE = new MediaConfHelper();
    }

    public static MediaConfHelper getInstance() {
        return MediaConfHelper.InstanceHolder.INSTANCE;
    }
}
