/*
 * Reads and writes device settings in the private preferences file "device" through one shared
 * instance, created lazily by the holder class. Each method first rebinds the instance to the
 * context it is given, so the stored context and editor always come from the latest call.
 */
package com.ixtavik.bj60Box.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceHelper {
    public Context context;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;


    public static SharedPreferenceHelper getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private SharedPreferenceHelper() {
    }

    private void initSPHelper(Context context) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    void save32UUID(Context context, String UUID) {
        initSPHelper(context);
        editor.putString("uuid", UUID);
        // commit writes synchronously, so a following get32UUID sees the value; get32UUID returns
        // null until a value is saved.
        editor.commit();
    }

    String get32UUID(Context context) {
        initSPHelper(context);
        return sharedPreferences.getString("uuid", null);
    }


    public int getPlayer(Context context) {
        initSPHelper(context);
        return sharedPreferences.getInt("player", 0);
    }

    public String getDeviceName(Context context) {
        initSPHelper(context);
        String custom_name = sharedPreferences.getString("custom_name", null);
        if (custom_name == null) {
            // With neither key stored this yields "BJ_99999"; a stored custom_name always wins.
            custom_name = "BJ_" + sharedPreferences.getInt("device_sn", 99999);
        }
        return custom_name;
    }

    public int getAPPMode(Context context) {
        initSPHelper(context);
        return sharedPreferences.getInt("cast_mode_key", 1);
    }

    private static class SingletonHolder {
        private static final SharedPreferenceHelper INSTANCE = new SharedPreferenceHelper();
    }
}
