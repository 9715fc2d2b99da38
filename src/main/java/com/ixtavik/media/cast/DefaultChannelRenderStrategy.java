/*
 * Renders every frame and ignores the parameters.
 */
package com.ixtavik.media.cast;

public class DefaultChannelRenderStrategy implements ChannelRenderStrategy {
    @Override
    public boolean isRender(ChannelRenderStrategyPara para) {
        return true;
    }
}
