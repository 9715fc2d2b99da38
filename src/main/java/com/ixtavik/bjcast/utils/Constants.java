/*
 * Integer distribution-channel identifiers, assigned consecutively from 8 to 15 with one value per
 * channel name; they are plain ints, not an enum.
 */
package com.ixtavik.bjcast.utils;

public class Constants {

    public static final int APP_CHANNEL_BJ_TFU = 8;
    public static final int APP_CHANNEL_dangbei_TFU = 9;
    public static final int APP_CHANNEL_huanwang_TFU = 10;
    public static final int APP_CHANNEL_hisense_TFU = 11;
    public static final int APP_CHANNEL_xiaomi_TFU = 12;
    public static final int APP_CHANNEL_shafa_TFU = 13;
    public static final int APP_CHANNEL_skyworth_TFU = 14;
    public static final int APP_CHANNEL_booslink_TFU = 15;
}
