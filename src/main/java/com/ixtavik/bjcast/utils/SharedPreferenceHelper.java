/*
 * Process-wide wrapper over the private SharedPreferences file named device, holding persistent
 * settings: identity, cast and display options, remote endpoints, log level and license data. One
 * instance is created lazily through a holder class; init must be called with the Application
 * before any getter or setter, because both fields stay null until then. Every setter writes
 * through one shared Editor and commits synchronously, so the value is on disk when the setter
 * returns. The uuid and device name getters create and persist a random value the first time they
 * find nothing stored.
 */
package com.ixtavik.bjcast.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

public class SharedPreferenceHelper {


    /**
     * Private so the holder's single instance is the only one.
     */
    private SharedPreferenceHelper() {

    }

    /**
     * Returns the same object every time; it is built on first access by the holder class.
     */
    public static SharedPreferenceHelper getInstance() {
        return SharedPreferenceHelper.SingletonHolder.INSTANCE;
    }

    /**
     * Calling init again replaces both fields with a fresh preferences object and editor for the
     * same file.
     */
    public void init(Application application) {
        sharedPreferences = application.getSharedPreferences("device", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    /**
     * Both null until init runs; every accessor dereferences them.
     */
    private SharedPreferences sharedPreferences;
    /**
     * One editor is reused for all writes; each setter commits its own put immediately.
     */
    private SharedPreferences.Editor editor;
    /**
     * Public key names are visible outside this class; the private ones are reachable only through
     * its accessors.
     */
    public static final String LICENSE_KEY = "license_key";

    public static final String LOG_LEVEL = "log_level";
    public final static String COMPATIBILITY_MODE = "compatibility_mode";
    public static final String DEVICE_UUID = "uuid";
    public static final String DEVICE_SCREEN_COUNT = "screen_count";  //屏幕个数
    public static final String DEVICE_PLAYER = "player";
    public static final String WIDI_PEI_ZHI = "widi_pei_zhi"; //widi配置
    public static final String DEVICE_NAME = "custom_name";
    public static final String CAST_MODE = "cast_mode";            //当前连接的协议

    public static final String DEVICE_STA_PIN = "sta_pin";   //是否需要配对码
    public static final String AIRPLAY_LOW_LATENCY = "airplay_low_latency"; //是否主动降低投屏延迟
    public static final String FULL_SCREEN = "full_screen";
    public static final String DEVICE_STA_WINDOW_DIALOG = "sta_window_dialog";
    public static final String DEVICE_STA_QR_CODE = "sta_qr_code";             //是否显示二维码
    private static final String PRIVACY_PERMISSION = "PRIVACY_PERMISSION";
    private static final String GOOGLE_CAST_LATEST_INFO = "google_cast_latest_info";
    private static final String REMOTE_IP = "remote_ip";
    private static final String REMOTE_VIDEO_PORT = "remote_video_port";
    private static final String REMOTE_AUDIO_PORT = "remote_audio_port";
    public static final String PARA_NAME_BUFFER_MS = "buffer_size";
    public static final String IGNORE_VERSION_CODE = "ignore_version_code";

    private static final String MIRACAST_CHANNEL = "miracast_channel";

    public static final String Resolution_KEY = "Resolution_key";  //分辨率
    public static final String Player_Speed_KEY = "Player_Speed_KEY";

    public void set32Uuid(String uuid) {
        editor.putString(DEVICE_UUID, uuid);
        editor.commit();
    }

    /**
     * Generates and stores a 32-character hex id when none or an empty one is saved, so later
     * calls return the same id until the preference is cleared.
     */
    public String get32Uuid() {
        String s = sharedPreferences.getString(DEVICE_UUID, null);
        if (TextUtils.isEmpty(s)) {
            s = DeviceUtil.newRandomDeviceId();
            set32Uuid(s);
        }
        return s;
    }


    public void setPlayer(int player) {
        editor.putInt(DEVICE_PLAYER, player);
        editor.commit();
    }

    public int getPlayer() {
        return sharedPreferences.getInt(DEVICE_PLAYER, 0);
    }


    public void setDeviceName(String name) {
        editor.putString(DEVICE_NAME, name);
        editor.commit();
    }

    /**
     * Same lazy pattern as get32Uuid: an empty or missing name is replaced by a random one and
     * saved.
     */
    public String getDeviceName() {
        String s = sharedPreferences.getString(DEVICE_NAME, null);
        if (TextUtils.isEmpty(s)) {
            s = DeviceUtil.getDeviceName();
            setDeviceName(s);
        }
        return s;
    }

    public void setCastMode(int mode) {
        editor.putInt(CAST_MODE, mode);
        editor.commit();
    }

    public int getCastMode() {
        // Defaults to 0x01 when no mode has been stored.
        return sharedPreferences.getInt(CAST_MODE, 0x01);
    }

    public int getWiDiMode() {
        // Defaults to 2 when the key is unset.
        return sharedPreferences.getInt(WIDI_PEI_ZHI, 2);
    }

    public void setGoogleCastLatestInfo(String ip) {
        editor.putString(GOOGLE_CAST_LATEST_INFO, ip);
        editor.commit();
    }
    public String getGoogleCastLatestInfo() {
        // Returns null, not an empty string, when nothing is stored.
        return sharedPreferences.getString(GOOGLE_CAST_LATEST_INFO, null);
    }


    public void setIp(String ip) {
        editor.putString(REMOTE_IP, ip);
        editor.commit();
    }
    public String getIp() {
        // The endpoint getters return an empty string when unset; ports are kept as strings.
        return sharedPreferences.getString(REMOTE_IP, "");
    }

    public void setVideoPort(String videoPort) {
        editor.putString(REMOTE_VIDEO_PORT, videoPort);
        editor.commit();
    }

    public String getVideoPort() {
        return sharedPreferences.getString(REMOTE_VIDEO_PORT, "");
    }

    public void setAudioPort(String audioPort) {
        editor.putString(REMOTE_AUDIO_PORT, audioPort);
        editor.commit();
    }
    public String getAudioPort() {
        return sharedPreferences.getString(REMOTE_AUDIO_PORT, "");
    }

    public int getMiracastChannel() {
        // Defaults to 149 when no channel has been saved.
        return sharedPreferences.getInt(MIRACAST_CHANNEL, 149);
    }

    public void setMiracastChannel(int channel) {
        editor.putInt(MIRACAST_CHANNEL, channel);
        editor.commit();
    }

    public void setIgnoreVersionCode(int ignoreVersionCode){
        editor.putInt(IGNORE_VERSION_CODE, ignoreVersionCode);
        editor.commit();
    }

    public int getIgnoreVersionCode(){
        return sharedPreferences.getInt(IGNORE_VERSION_CODE,0);
    }


    public int getScreenCount() {
        // Defaults to one screen.
        return sharedPreferences.getInt(DEVICE_SCREEN_COUNT, 1);
    }

    public void setScreenCount(int count) {
        editor.putInt(DEVICE_SCREEN_COUNT, count);
        editor.commit();
    }

    public boolean getPinEnable() {
        return sharedPreferences.getBoolean(DEVICE_STA_PIN, false);
    }

    public void setPinEnable(boolean enable) {
        editor.putBoolean(DEVICE_STA_PIN, enable);
        editor.commit();
    }

    public boolean getAirplayLowLatencyEnable() {
        // AirPlay low latency, window, QR code and compatibility flags default to on; pin, full
        // screen and privacy default to off.
        return sharedPreferences.getBoolean(AIRPLAY_LOW_LATENCY, true);
    }

    public void setAirplayLowLatencyEnable(boolean enable) {
        editor.putBoolean(AIRPLAY_LOW_LATENCY, enable);
        editor.commit();
    }

    public boolean getFullScreenEnable() {
        return sharedPreferences.getBoolean(FULL_SCREEN, false);
    }

    public void setFullScreenEnable(boolean enable) {
        editor.putBoolean(FULL_SCREEN, enable);
        editor.commit();
    }

    public boolean getWindowEnable() {
        return sharedPreferences.getBoolean(DEVICE_STA_WINDOW_DIALOG, true);
    }

    public void setWindowEnable(boolean enable) {
        editor.putBoolean(DEVICE_STA_WINDOW_DIALOG, enable);
        editor.commit();
    }

    public boolean getQrcodeEnable() {
        return sharedPreferences.getBoolean(DEVICE_STA_QR_CODE, true);
    }

    public void setQrcodeEnable(boolean enable) {
        editor.putBoolean(DEVICE_STA_QR_CODE, enable);
        editor.commit();
    }


    public boolean getPrivacyPermission() {
        return sharedPreferences.getBoolean(PRIVACY_PERMISSION, false);
    }

    public void setPrivacyPermission(Context context, boolean permission) {
        editor.putBoolean(PRIVACY_PERMISSION, permission);
        editor.commit();
    }

    public String getCacheSize() {
        // The buffer size is stored as a string under the key buffer_size, default "0".
        return sharedPreferences.getString(PARA_NAME_BUFFER_MS, "0");
    }

    public void setCacheSize(String cacheSize) {
        editor.putString(PARA_NAME_BUFFER_MS, cacheSize);
        editor.commit();
    }

    public void setLogLevel(int logLevel) {
        editor.putInt(LOG_LEVEL, logLevel);
        editor.commit();
    }

    public int getLogLevel() {
        // android.util.Log, not the project's Log, supplies this constant.
        return sharedPreferences.getInt(LOG_LEVEL, Log.ERROR);  // 默认等级6
    }

    public void setLicenseKey(String licenseKey) {
        editor.putString(LICENSE_KEY, licenseKey);
        editor.commit();
    }

    public String getLicenseKey() {
        // Empty string when no license key has been saved.
        return sharedPreferences.getString(LICENSE_KEY, "");
    }

    public boolean getCompatibilityModeEnable() {
        return sharedPreferences.getBoolean(COMPATIBILITY_MODE, true);
    }

    public void setCompatibilityModeEnable(boolean enable) {
        editor.putBoolean(COMPATIBILITY_MODE, enable);
        editor.commit();
    }

    public void setResolution(int resolution) {
        editor.putInt(Resolution_KEY, resolution);
        editor.commit();
    }

    public int getResolution() {
        // Resolution and player speed both default to 0.
        return sharedPreferences.getInt(Resolution_KEY, 0);
    }

    public void setPlayerSpeed(int speed) {
        editor.putInt(Player_Speed_KEY, speed);
        editor.commit();
    }

    public int getPlayerSpeed() {
        return sharedPreferences.getInt(Player_Speed_KEY, 0);
    }

    private static class SingletonHolder {
        /**
         * Created when the holder class is first initialised, which happens on the first
         * getInstance call.
         */
        private static final SharedPreferenceHelper INSTANCE = new SharedPreferenceHelper();
    }

}
