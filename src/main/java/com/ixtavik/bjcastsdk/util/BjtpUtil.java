package com.ixtavik.bjcastsdk.util;

import com.ixtavik.bjcastsdk.BJCastSdk;
import com.ixtavik.cbox.util.Log;

import java.lang.reflect.Method;

/**
 * Publishes the cast now on screen (bjTp) for the box's system side: when the bjTp option of
 * Configurations is on, setBjtp writes "protocol,type,resolution,model" to the system property
 * sys.bjcast.bjtp and clearBjtp empties it. protocol: 2 DLNA, 3 Google Cast; type: the module's
 * channel play type; resolution: "WxH", "0x0" while unknown; model: the sender's device model.
 */
public class BjtpUtil {
    private static final String TAG = "BjtpUtil";
    private static final String PROPERTY_BJTP = "sys.bjcast.bjtp";

    private BjtpUtil() {
    }

    /**
     * The holder class creates the instance on first use, and class initialisation makes that
     * thread-safe.
     */
    public static BjtpUtil getInstance() {
        return Instance.INSTANCE;
    }

    private static class Instance {
        private static final BjtpUtil INSTANCE = new BjtpUtil();
    }

    /**
     * For example, protocol 2 with resolution "1920x1080" writes "2,<type>,1920x1080,<model>".
     */
    public synchronized void setBjtp(int protocol, int type, String resolution, String model) {
        publish(protocol + "," + type + "," + resolution + "," + model);
    }

    public synchronized void clearBjtp() {
        publish("");
    }

    private void publish(String value) {
        // Checked on every write, so turning the option off leaves the last published value in
        // place.
        if (!BJCastSdk.getInstance().getConfigurations().isBjTp()) {
            return;
        }
        Log.i(TAG, "bjtp: " + value);
        try {
            // SystemProperties is hidden from the SDK, as in PropertiesUtil.
            Method set = Class.forName("android.os.SystemProperties").getMethod("set", String.class, String.class);
            set.invoke(null, PROPERTY_BJTP, value);
        } catch (Exception e) {
            // Any failure is only logged; the caller is not told.
            Log.e(TAG, "publish " + PROPERTY_BJTP + " failed: " + e);
        }
    }
}
