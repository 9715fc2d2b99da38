/*
 * Stores cast-related strings in a private preferences file named "device" through one shared
 * instance. init must run with the Application before any getter or setter. It creates the
 * preferences object and the single editor that every other method uses, and before that both
 * fields are null.
 */
package com.ixtavik.bjcastsdk.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceHelper {

    private static final String RANDOM_DEVICE_ID = "BJ_DEVICE_ID";

    public static final String BJ_CAST_SECRET_KEY = "bjcast_secret_key";

    private static final String GOOGLE_CAST_LATEST_INFO = "google_cast_latest_info";
    private SharedPreferences sharedPreferences;
    /**
     * One editor is reused by every setter; each put is followed by commit, which writes
     * synchronously rather than in the background as apply would.
     */
    private SharedPreferences.Editor editor;

    public static SharedPreferenceHelper getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private SharedPreferenceHelper() {
    }

    public void init(Application application) {
        sharedPreferences = application.getSharedPreferences("device", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    public void setBjCastSecretKey(String secretKey) {
        editor.putString(BJ_CAST_SECRET_KEY, secretKey);
        editor.commit();
    }

    public String getBjCastSecretKey() {
        // Getters return null when the key has never been written.
        return sharedPreferences.getString(BJ_CAST_SECRET_KEY, null);
    }

    public void setDeviceId(String deviceId) {
        editor.putString(BJ_CAST_SECRET_KEY, deviceId);
        editor.commit();
    }

    public String getGoogleCastLatestInfo() {
        return sharedPreferences.getString(GOOGLE_CAST_LATEST_INFO, null);
    }

    public void setGoogleCastLatestInfo(String latestInfo) {
        editor.putString(GOOGLE_CAST_LATEST_INFO, latestInfo);
        editor.commit();
    }

    public void setRandomDeviceId(String deviceId){
        editor.putString(RANDOM_DEVICE_ID, deviceId);
        editor.commit();
    }

    public String getRandomDeviceId(){
        return sharedPreferences.getString(RANDOM_DEVICE_ID,null);
    }

    private static class SingletonHolder {
        /**
         * The holder class defers construction until getInstance is first called, and the JVM runs
         * this initializer only once.
         */
        private static final SharedPreferenceHelper INSTANCE = new SharedPreferenceHelper();
    }
}
