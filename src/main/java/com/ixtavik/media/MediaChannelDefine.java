/*
 * Message codes numbered by a static counter in declaration order, 0 to 3; reordering the fields
 * changes their values.
 */
package com.ixtavik.media;

public class MediaChannelDefine {
    private static int MSG_NO_SEED = 0;

    public static final int MSG_UI_SURFACE_CREATED = MSG_NO_SEED++;

    public static final int MSG_UI_SURFACE_DESTROYED = MSG_NO_SEED++;

    public static final int MSG_FIRST_GET_VIDEO_CODEC = MSG_NO_SEED++;

    public static final int MSG_RECREATE_VIDEO_CODEC = MSG_NO_SEED++;
}
