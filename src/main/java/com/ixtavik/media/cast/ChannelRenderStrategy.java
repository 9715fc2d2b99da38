/*
 * Decides, on each call, whether a video frame is rendered or dropped.
 */
package com.ixtavik.media.cast;

public interface ChannelRenderStrategy {
    boolean isRender(ChannelRenderStrategyPara para);
}
