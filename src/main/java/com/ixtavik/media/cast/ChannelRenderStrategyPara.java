/*
 * Bundles the count of buffered video waiting to decode with an optional view state, as input to a
 * render strategy's isRender.
 */
package com.ixtavik.media.cast;

import com.ixtavik.cbox.module.ChannelViewInfo;

public class ChannelRenderStrategyPara {
    /**
     * Leaves viewInfo null; CommonChannelRenderStrategy then falls back to its full-display
     * default.
     */
    public ChannelRenderStrategyPara(int bufferVideoSize) {
        super();
        this.bufferVideoSize = bufferVideoSize;
        this.viewInfo=null;
    }

    public ChannelRenderStrategyPara(int bufferVideoSize,ChannelViewInfo viewInfo) {
        super();
        this.bufferVideoSize = bufferVideoSize;
        this.viewInfo=viewInfo;
    }

    /**
     * Public as well as behind accessors, so callers can also write it directly.
     */
    public int bufferVideoSize;


    private ChannelViewInfo viewInfo;

    public int getBufferVideoSize() {
        return bufferVideoSize;
    }

    public void setBufferVideoSize(int bufferVideoSize) {
        this.bufferVideoSize = bufferVideoSize;
    }

    public ChannelViewInfo getViewInfo() {
        return viewInfo;
    }

    public void setViewInfo(ChannelViewInfo viewInfo) {
        this.viewInfo = viewInfo;
    }
}
