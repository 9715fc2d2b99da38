/*
 * Wraps a native module loaded from the bj_airplay library. Each init entry point stores the
 * Context, gathers settings into a Properties object under the PARA_NAME_* keys and passes it to
 * the private native init, returning its int result. The constants group error codes for
 * initialization (0 to 3) and for verification (-101 to -109). The other public methods are thin
 * calls into native code that act on the module or on a MediaChannel.
 */
package com.ixtavik.cbox.module;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.ByteBuffer;
import java.util.Properties;

public class AirplayModule extends Module {
    // define error for initialize
    public static final int BJ_AIRPLAY_ERROR_SUCCESS = 0;
    public static final int BJ_AIRPLAY_ERROR_PORT_BINDERROR = 1;
    public static final int BJ_AIRPLAY_ERROR_INIT_FAILED = 2;
    public static final int BJ_AIRPLAY_ERROR_INIT_RAOP_FAILED = 3;

    // define error for verfify error

    public static final int BJ_AIRPLAY_ERROR_VERIFY_GET_MAC_ERROR = -101;
    public static final int BJ_AIRPLAY_ERROR_VERIFY_GET_HARDINFO_ERROR = -102;
    public static final int BJ_AIRPLAY_ERROR_VERIFY_MAC_FAILED = -103;
    public static final int BJ_AIRPLAY_ERROR_VERIFY_HARDINFO_FAILED = -104;
    public static final int BJ_AIRPLAY_ERROR_VERIFY_SDKTYPE_FAILED = -105;
    public static final int BJ_AIRPLAY_ERROR_VERIFY_TIME_EXPIRED = -106;
    public static final int BJ_AIRPLAY_ERROR_VERIFY_DECODELICENSE_FAILED = -107;
    public static final int BJ_AIRPLAY_ERROR_VERIFY_OTHER_ERROR = -108;
    public static final int BJ_AIRPLAY_ERROR_VERIFY_ERROR_EMPTY_CLICENSE = -109;

    public static final String PARA_NAME_DEVICE_NAME = "name";
    public static final String PARA_NAME_PASSWORD = "password";
    public static final String PARA_NAME_CANT = "cant";
    public static final String PARA_NAME_KEY_PATH = "key_path";
    public static final String PARA_NAME_KEY_FRAMERATE = "framerate";
    public static final String PARA_NAME_KEY_RESOLUTION = "resolution";
    public static final String PARA_NAME_KEY_ROTATION = "rotation";
    public static final String PARA_NAME_KEY_ANDROID_ID = "android_id";
    public static final String PARA_NAME_ETHNAME = "ethname";
    public static final String PARA_NAME_SECRETE_KEY = "secretkey";

    static {
        // Runs once at class initialization; every native method below resolves against this
        // library, and a missing library fails with UnsatisfiedLinkError.
        System.loadLibrary("bj_airplay");
    }

    /**
     * Set by each init path; getItemFromSharedPreferences dereferences it, so calling that before
     * any init throws NullPointerException.
     */
    private Context context;

    @Override
    public String getModuleTypeName() {
        return "AirplayModule";
    }

    @Override
    public int getModuleType() {
        // Module type code; BJCastModule reports 0.
        return 1;
    }

    private native int init(Properties properties);

    /**
     * Properties rejects null values, so each getter used here must return non-null or setProperty
     * throws NullPointerException. The frame rate is always sent as 60, and the resolution comes
     * from the preferred resolution.
     */
    public int initModule(Context context, AirplayModulePara para) {
        this.context = context;
        Properties properties = new Properties();
        properties.setProperty(PARA_NAME_DEVICE_NAME, para.getName());
        properties.setProperty(PARA_NAME_PASSWORD, para.getPassword());
        properties.setProperty(PARA_NAME_ETHNAME, para.getEthname());
        properties.setProperty(PARA_NAME_CANT, para.getCant());
        properties.setProperty(PARA_NAME_KEY_PATH, para.getKeyPath());
        properties.setProperty(PARA_NAME_KEY_FRAMERATE, Integer.toString(60));
        properties.setProperty(PARA_NAME_KEY_RESOLUTION, Integer.toString(para.getPreferResolution()));
        properties.setProperty(PARA_NAME_SECRETE_KEY, para.getSecretkey());
        return init(properties);
    }

    /**
     * Sends only the name, password, ethname, cant and key path; unlike initModule it leaves out
     * frame rate, resolution and secret key.
     */
    public int init(Context context, AirplayModulePara para) {
        this.context = context;
        Properties properties = new Properties();
        properties.setProperty(PARA_NAME_DEVICE_NAME, para.getName());
        properties.setProperty(PARA_NAME_PASSWORD, para.getPassword());
        properties.setProperty(PARA_NAME_ETHNAME, para.getEthname());
        properties.setProperty(PARA_NAME_CANT, para.getCant());
        properties.setProperty(PARA_NAME_KEY_PATH, para.getKeyPath());
        return init(properties);
    }

    public String getItemFromSharedPreferences(String fileName, String name, String defVal) {
        SharedPreferences shared = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        String val = shared.getString(name, defVal);
        return val;
    }

    public int init(Context context, Properties properties) {
        return init(context, properties, null);
    }

    /**
     * 初始化推送模块
     *
     * @param context    上下文
     * @param properties 配置属性
     * @param userData   内部保存的数据
     * @return 初始化结果码
     */
    public int init(Context context, Properties properties, Object userData) {
        setUserDataObj(userData);
        this.context = context;

        // The device's ANDROID_ID is added only when the caller did not supply one and the system
        // returns non-null, and it is written into the caller's own Properties object. A null
        // properties skips this step and goes to native init as is.
        if (properties != null && !properties.containsKey(PARA_NAME_KEY_ANDROID_ID)) {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (id != null) {
                properties.setProperty(PARA_NAME_KEY_ANDROID_ID, id);
            }
        }
        return init(properties);
    }

    public int setPassword(String pwd) {
        // isNone is always false here and a null password becomes the empty string; success is
        // always returned because the native call gives no result.
        setPasswordMode(false, (pwd == null) ? "" : pwd);
        return BJ_AIRPLAY_ERROR_SUCCESS;
    }

    /**
     * enable and disable both go through the private native setEnableCast.
     */
    public void enable() {
        setEnableCast(true);
    }

    public void disable() {
        setEnableCast(false);
    }

    public native void setPasswordMode(boolean isNone, String pwd);

    public native void rename(String name);

    private native void setEnableCast(boolean enable);

    public native void enableDiscover();

    public native void disableDiscover();

    public native void fini();

    public native void setRenderBuffer(MediaChannel ch, ByteBuffer buf, int size);

    public native void kickOut(MediaChannel ch);

    public native boolean updateProp(String name, String val);
}
