/*
 * Reads values from the configure.properties asset; each call loads and parses the file afresh,
 * with no caching between calls.
 */
package com.ixtavik.bjcast.utils;

import android.content.Context;

import com.ixtavik.cbox.util.Log;

import java.io.IOException;
import java.util.Properties;

public class PropertiesUtil {

    private static final String TAG = "PropertiesUtil";

    public static String getAssetsValue(Context context, String key) {
        Properties properties = new Properties();
        try {
            properties.load(context.getAssets().open("configure.properties"));
        } catch (IOException e) {
            // A load failure is only logged; the empty Properties then returns null for any key.
            Log.e(TAG, e.toString());
        }
        return properties.getProperty(key);
    }

    /**
     * 读取布尔配置项
     * 值为"1"时为打开，其他为关闭
     * @param context
     * @param key
     * @return
     */
    public static boolean getAssetsBooleanValue(Context context, String key) {
        Properties properties = new Properties();
        try {
            properties.load(context.getAssets().open("configure.properties"));
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
        final String property = properties.getProperty(key);
        // Only the exact value "1" gives true; an absent key or unreadable file gives false.
        return "1".equals(property);

    }
}
