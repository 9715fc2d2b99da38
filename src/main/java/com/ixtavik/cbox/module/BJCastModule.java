/*
 * Wraps a native module loaded from the bjcast library and routes input events for its media
 * channels. initModule stores the Context and user data, creates the MotionEventDispatcher, sets
 * the log level from log_level, fills in ANDROID_ID and calls native init. Touch and generic
 * motion events go to the dispatcher under the channel's ip property, and releasing a channel
 * tells the dispatcher that this ip has exited. The remaining members call into native code, some
 * through small Java wrappers.
 */
package com.ixtavik.cbox.module;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.provider.Settings;
import android.view.MotionEvent;

import com.ixtavik.cbox.module.reverse.MotionEventDispatcher;
import com.ixtavik.cbox.util.Log;

import java.nio.ByteBuffer;
import java.util.Properties;

public class BJCastModule extends Module {
    static {
        // Loaded at class initialization so the native methods resolve; a missing library fails
        // with UnsatisfiedLinkError.
        System.loadLibrary("bjcast");
    }

    public static final String TAG = "BJCastModule";
    private static final String BJCASTV2_SERVICE_TYPE = "_bjcast2._tcp.";
    private Context context;
    private NsdManager.RegistrationListener mRegistrationListener;
    /**
     * Created in initModule and used by the touch, motion and release handlers, so those need
     * initModule to have run.
     */
    private MotionEventDispatcher motionEventDispatcher;
    public static final String PARA_NAME_LICENSE_KEY = "license_key";
    public static final String PARA_NAME_ENABLE_DISCOVERABLE = "enable_discoverable";
    public static final String PARA_NAME_DEVICE_NAME = "device_name";
    public static final String PARA_NAME_DEVICE_ID = "device_id";
    public static final String PARA_NAME_SERVICE_PORT = "service_port";
    public static final String PARA_NAME_HEARTBEAT_INTERVAL_SEC = "heartbeat_interval";
    public static final String PARA_NAME_HEARTBEAT_LOSTTIMES_LIMIT = "heartbeat_attemps";
    public static final String PARA_NAME_BUFFER_MS = "buffer_size";
    private static final String PARA_NAME_KEY_ANDROID_ID = "android_id";

    /**
     * 缓冲取默认值
     */
    public static final int VALUR_NAME_BUFFER_DEFAULT_BUFFER = 0;
    /**
     * 缓冲取500ms
     */
    public static final int VALUR_NAME_BUFFER_MS_500MS = 1;
    /**
     * 缓冲取1s
     */
    public static final int VALUR_NAME_BUFFER_MS_1S = 2;

    @Override
    public String getModuleTypeName() {
        return "BJCastModule";
    }

    @Override
    public int getModuleType() {
        // Module type code; AirplayModule reports 1.
        return 0;
    }

    public int initModule(Context context, Properties properties) {
        return initModule(context, properties, null);
    }

    /**
     * 初始化推送模块
     *
     * @param context    上下文
     * @param properties 配置属性
     * @param userData   内部保存的数据
     * @return 初始化结果码
     */
    public int initModule(Context context, Properties properties, Object userData) {
        this.context = context;
        setUserDataObj(userData);
        motionEventDispatcher = new MotionEventDispatcher(this.context);

        // properties is read here, before the null check below, so it must not be null. The
        // default is android.util.Log.INFO, which is 4, so a missing key selects INFO.
        String debug = properties.getProperty("log_level", "" + android.util.Log.INFO);
        // "0" to "2" give VERBOSE, "3" gives DEBUG, "4" INFO and "5" WARN; "6" or any other
        // string, such as "7" or "debug", falls through to ERROR.
        switch (debug) {
            case "2":
            case "1":
            case "0":
                Log.level(android.util.Log.VERBOSE);
                break;
            case "3":
                Log.level(android.util.Log.DEBUG);
                break;
            case "4":
                Log.level(android.util.Log.INFO);
                break;
            case "5":
                Log.level(android.util.Log.WARN);
                break;
            default:
                Log.level(android.util.Log.ERROR);
        }

        // ANDROID_ID is added only when the caller's Properties lacks it and the system returns
        // non-null, and it is written into that same object.
        if (properties != null && !properties.containsKey(PARA_NAME_KEY_ANDROID_ID)) {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (id != null) {
                properties.setProperty(PARA_NAME_KEY_ANDROID_ID, id);
            }
        }
        return init(properties);
    }

    /**
     * Needs the context from initModule, or it throws NullPointerException.
     */
    public String getItemFromSharedPreferences(String fileName, String name, String defVal) {
        SharedPreferences shared = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        String val = shared.getString(name, defVal);
        return val;
    }

    private native int init(Properties properties);

    public native void setPin(String pin);

    public native void fini();

    public native void pause(MediaChannel ch);

    public native void resume(MediaChannel ch);

    public native void reqIFrame(MediaChannel chan);

    public void mediaReNegotiation(MediaChannel chan) {
        nativeMediaReNegotiation(chan);
    }

    public native void kickOut(MediaChannel ch);

    public native void setRenderBuffer(MediaChannel ch, ByteBuffer buf, int size);

    private native void updateMediaInfo(MediaChannel ch, MediaChannelInfo mediaChannelInfo);

    private native void nativeMediaReNegotiation(MediaChannel ch);

    @Override
    protected void onRelMediaChannel(MediaChannel ch) {
        // The cast expects the ip property to be a String; with no ip there is nothing to report
        // to the dispatcher.
        String ip = (String) ch.getProp("ip");
        if (null != ip) {
            motionEventDispatcher.onAgentExit(ip);
        }
    }

    public boolean onTouchListener(MediaChannel ch, MotionEvent event, int width, int height) {
        String ip = (String) ch.getProp("ip");
        // With no ip the event is reported as handled and never reaches the dispatcher.
        if (null == ip) {
            return true;
        }
        return motionEventDispatcher.onTouchListener(ip, event, width, height);
    }

    public boolean onGenericMotionEvent(MediaChannel ch, MotionEvent event, int width, int height) {
        String ip = (String) ch.getProp("ip");
        if (null == ip) {
            return true;
        }
        return motionEventDispatcher.onGenericMotionEvent(ip, event, width, height);
    }

    public native void notifyCtrlStatus(MediaChannel ch, int state);

    public native boolean updateProp(String name, String val);

    public Context getContext() {
        return context;
    }

    public static native int getFeature();

    public native int updateLicenseKey(String key);

    public void updateVideoCapability(MediaChannel chan, VideoTrackInfo track) {
        // Puts the single track into a fresh MediaChannelInfo so it can use the same private
        // native update as updateMedia.
        MediaChannelInfo ordered_media_info = new MediaChannelInfo(1);
        ordered_media_info.setVideoTrack(track);
        updateMediaInfo(chan, ordered_media_info);
    }

    public void updateMedia(MediaChannel chan, MediaChannelInfo info) {
        updateMediaInfo(chan, info);
    }
}
