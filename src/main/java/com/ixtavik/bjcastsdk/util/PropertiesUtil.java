/*
 * Reads Android system properties by reflection on the SystemProperties class. init looks up the
 * class and its get and getInt methods on first use and caches them in static fields. Each read
 * then invokes them statically and logs any failure, returning null or the caller's default.
 */
package com.ixtavik.bjcastsdk.util;

import android.util.Log;

import java.lang.reflect.Method;

public class PropertiesUtil {
    private static final String TAG = "PropertiesUtil";
    private static Class<?> mClassType = null;
    private static Method mGetMethod = null;
    private static Method mGetIntMethod = null;
    private static Method[] methods = null;

    public static String get(String key) {
        String ret = null;
        init();
        try {
            // The class object is passed as the receiver, which invoke ignores for a static
            // method; if the lookup failed the resulting exception is caught and null is returned.
            ret = (String) mGetMethod.invoke(mClassType, new Object[]{key});
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return ret;
    }

    public static String get(String key, String defaultValue) {
        String value = get(key);
        return value != null ? value : defaultValue;
    }

    public static int getInt(String key, int def) {
        int ret = def;
        init();
        try {
            ret = (Integer) mGetIntMethod.invoke(mClassType, new Object[]{key, def});
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return ret;
    }

    public static int getSdkVersion() {
        // Returns -1 when the property cannot be read.
        return getInt("ro.build.version.sdk", -1);
    }

    private static void init() {
        try {
            // The lookup runs only while mClassType is null; if forName succeeded but a method
            // lookup then threw, later calls skip the lookup.
            if (mClassType == null) {
                mClassType = Class.forName("android.os.SystemProperties");
                mGetMethod = mClassType.getDeclaredMethod("get", String.class);
                mGetIntMethod = mClassType.getDeclaredMethod("getInt", String.class, int.class);
                methods = mClassType.getMethods();
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }
}
