/*
 * Defines message codes, numbered in declaration order from a shared counter: 0, 1 and 2.
 */
package com.ixtavik.bjcastsdk.base;

public class MediaChannelDefine {
    private static int MSG_NO_SEED = 0;
    public static final int MSG_UI_SURFACE_CREATED = MSG_NO_SEED++;
    public static final int MSG_UI_SURFACE_DESTROYED = MSG_NO_SEED++;
    public static final int MSG_FIRST_GET_VIDEO_CODEC = MSG_NO_SEED++;
}
