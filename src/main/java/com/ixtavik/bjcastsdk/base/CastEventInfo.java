package com.ixtavik.bjcastsdk.base;

/**
 * 投屏事件信息，由 CastManager.OnCastEvent 分发给 ICastEventListener
 */
public class CastEventInfo {
}
