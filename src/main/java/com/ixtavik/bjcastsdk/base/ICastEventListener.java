package com.ixtavik.bjcastsdk.base;

/**
 * 投屏事件监听
 */

public interface ICastEventListener {
    /**
     * 投屏事件回调
     */
    void OnCastEvent(CastEventInfo castEventInfo);
}
