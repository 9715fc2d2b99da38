/*
 * Marker type with no fields and only an empty constructor.
 */
package com.ixtavik.bjcastsdk.event;

/**
 * 投屏单窗口后切换图片event事件
 */
public class TogglePictureEvent {
    public TogglePictureEvent() {
    }
}
