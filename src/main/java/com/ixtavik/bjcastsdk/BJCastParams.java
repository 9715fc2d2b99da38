/*
 * Process-wide holder of cast settings. Most values live in the private SharedPreferences file
 * "device": each getter supplies a default when its key is absent, and each preference setter
 * writes with commit, which completes the write before returning. Device naming goes through
 * DeviceName. The PIN state, PIN code, device id and device code are read from CastManager,
 * DataUtil or GlobalData rather than from preferences. The screen count is also pushed to
 * CastManager when set.
 */
package com.ixtavik.bjcastsdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ixtavik.bj60Box.base.DeviceName;
import com.ixtavik.bj60Box.core.CastManager;
import com.ixtavik.bj60Box.util.DataUtil;
import com.ixtavik.bj60Box.websocket.GlobalData;

public class BJCastParams {
    public static final String Default_Screen_Count = "1";
    public final static int Cast_Pin_Mode = 0;
    public final static int Discover_Mode = 1;
    private static BJCastParams instance;

    private BJCastParams() {
    }

    /**
     * Creates the single instance lazily on the first call.
     */
    public static BJCastParams getInstance() {
        if (instance == null) {
            synchronized (BJCastParams.class) {
                instance = new BJCastParams();
            }
        }
        return instance;
    }

    /**
     * A new DeviceName is made on every call; because the method is protected, a subclass can
     * supply another source.
     */
    protected DeviceName getDeviceNameObj(Context context) {
        return new DeviceName(context);
    }

    /**
     * Falls back to "BJ_" plus the device number when no nickname is set, e.g. number 12 gives
     * "BJ_12".
     */
    public String getDeviceName(Context context) {
        DeviceName deviceName = getDeviceNameObj(context);
        String nickName = deviceName.getDeviceName();
        if (TextUtils.isEmpty(nickName))
            nickName = "BJ_" + deviceName.getNumber();

        return nickName;
    }

    /**
     * Returns DeviceName's number directly, the same number getDeviceName falls back on.
     */
    public int getDeviceSN(Context context) {
        return getDeviceNameObj(context).getNumber();
    }

    /**
     * Writes through DeviceName rather than the device preferences file.
     */
    public void setDeviceName(Context context, String name) {
        DeviceName deviceName = getDeviceNameObj(context);
        deviceName.setDeviceName(name);
    }

    /**
     * The count is stored as a string; a value that does not parse as an int, such as "two", falls
     * back to Default_Screen_Count, giving 1.
     */
    public int getScreenCount(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("device", Activity.MODE_PRIVATE);
        String count = sharedPreferences.getString("screen_count", Default_Screen_Count);
        int intValue = 1;
        try {
            intValue = Integer.valueOf(count);
        } catch (Exception e) {
            intValue = Integer.valueOf(Default_Screen_Count);
        }
        return intValue;
    }

    public void setScreenCount(Context context, int count) {
        // Only 1, 2 or 4 are accepted; any other count, e.g. 3, is ignored and is neither stored
        // nor passed to CastManager.
        if (count == 1 || count == 2 || count == 4) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("device", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("screen_count", count + "");
            // The preference is committed first, and then CastManager receives the same count.
            editor.commit();

            CastManager.getMgr().setScreen_count(count);
        }
    }

    /**
     * Stores the player index as an int; getPlayer returns 0 when nothing was saved.
     */
    public void setPlayer(Context context, int play) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("device", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("player", play);
        editor.commit();
    }

    public int getPlayer(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("device", Activity.MODE_PRIVATE);
        int play = sharedPreferences.getInt("player", 0);
        return play;
    }

    public boolean getPinEnable(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("device", Activity.MODE_PRIVATE);
        // The PIN is off by default.
        boolean pin = sharedPreferences.getBoolean("sta_pin", false);
        return pin;
    }

    public void setPinEnable(Context context, boolean pin) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("device", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("sta_pin", pin);
        editor.commit();
    }

    public int getCastMode(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("device", Activity.MODE_PRIVATE);
        // Defaults to Discover_Mode when no mode was saved.
        return sharedPreferences.getInt("cast_mode_key", BJCastParams.Discover_Mode);
    }

    public void setCastMode(Context context, int mode) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("device", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("cast_mode_key", mode);
        editor.commit();
    }

    public String getCacheSize(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("device", Activity.MODE_PRIVATE);
        // Stored and returned as a string, "0" when unset; setCacheSize converts its int by
        // concatenation.
        String lock = sharedPreferences.getString("buffer_size", "0");
        return lock;
    }

    public void setCacheSize(Context context, int cache) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("device", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("buffer_size", cache + "");
        editor.commit();
    }

    /**
     * Read from DataUtil on each call and not cached here.
     */
    public String getDeviceId() {

        return DataUtil.getDeviceId();
    }

    /**
     * Read from CastManager, not from the sta_pin preference behind getPinEnable.
     */
    public boolean isEnablePin() {
        return CastManager.getMgr().isEnablePin();
    }

    /**
     * The PIN code is taken from CastManager on each call and is not stored in preferences here.
     */
    public String getPinCode() {
        return CastManager.getMgr().getPincode();
    }

    public String getWallPagerUrl(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("device", Activity.MODE_PRIVATE);
        // Returns null when no background image has been saved.
        return sharedPreferences.getString("background_image", null);
    }

    public String getServAddress(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("device", Activity.MODE_PRIVATE);
        // The default address comes from GlobalData whenever the key is unset; CastModeActivity
        // does not store an empty entry.
        return sharedPreferences.getString("cast_server_key", GlobalData.getDefault().Server_Default);
    }

    public void setServAddress(Context context, String ip) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("device", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("cast_server_key", ip);
        editor.commit();
    }

    public int getServPort(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("device", Activity.MODE_PRIVATE);
        // Defaults to 8080; the port is stored as an int, unlike the string-valued screen count
        // and cache size.
        return sharedPreferences.getInt("cast_port_key", 8080);
    }

    public void setServPort(Context context, int port) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("device", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("cast_port_key", port);
        editor.commit();
    }

    public String getDeviceCode() {
        // Read from GlobalData rather than from preferences.
        return GlobalData.getDefault().getDeviceCode();
    }

    public String getAirPlayKey(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("device", Activity.MODE_PRIVATE);
        // The three secret keys are kept under separate keys, and each defaults to an empty string
        // when unset.
        return sharedPreferences.getString("airplay_secret_key", "");
    }

    public void setAirPlayKey(Context context, String secretKey) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("device", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("airplay_secret_key", secretKey);
        editor.commit();
    }

    public String getBJCastKey(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("device", Activity.MODE_PRIVATE);
        return sharedPreferences.getString("bjcast_secret_key", "");
    }

    public void setBJCastKey(Context context, String secretKey) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("device", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("bjcast_secret_key", secretKey);
        editor.commit();
    }

    public String getDlnaKey(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("device", Activity.MODE_PRIVATE);
        return sharedPreferences.getString("dlna_secret_key", "");
    }

    public void setDlnaKey(Context context, String secretKey) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("device", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("dlna_secret_key", secretKey);
        editor.commit();
    }
}
