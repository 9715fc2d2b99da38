/*
 * Stand-in for the native library "bjcast_auth_service" (BJSDKAuthService's licence server), not
 * the real engine. Under Robolectric it answers BJSDKAuthService's natives. It always refuses:
 * nativeInit, nativeAsyncQuery and nativeUpdateAuthToken each report, through the service's
 * notifyAuthState, an AuthState with the non-zero code CODE_REFUSED. Nothing here (no setter,
 * date or token) lets a device pass.
 */
package engine;

import com.ixtavik.sdk.authservice.AuthState;
import com.ixtavik.sdk.authservice.BJSDKAuthService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.util.Properties;

@Implements(value = BJSDKAuthService.class, isInAndroidSdk = false)
public class AuthServiceEngine {
    /** The code of every AuthState this licence server reports: not licensed. */
    public static final int CODE_REFUSED = 1;

    @RealObject
    private BJSDKAuthService realObject;

    private static BJSDKAuthService service;
    private static Properties properties;
    private static int initError;
    private static String token;
    private static String deviceId;

    @Implementation
    protected int nativeInit(Properties config) {
        int ret;
        String t;
        synchronized (AuthServiceEngine.class) {
            service = realObject;
            properties = new Properties();
            if (config != null) {
                properties.putAll(config);
            }
            token = properties.getProperty(BJSDKAuthService.PARA_NAME_AUTH_TOKEN);
            deviceId = properties.getProperty(BJSDKAuthService.PARA_NAME_DEVICE_ID);
            ret = initError;
            t = token;
        }
        refuse(t);
        return ret;
    }

    @Implementation
    protected void nativeAsyncQuery() {
        String t;
        synchronized (AuthServiceEngine.class) {
            t = token;
        }
        refuse(t);
    }

    @Implementation
    protected void nativeUpdateAuthToken(String token) {
        synchronized (AuthServiceEngine.class) {
            AuthServiceEngine.token = token;
        }
        refuse(token);
    }

    @Implementation
    protected void nativeUpdateDeviceId(String id) {
        synchronized (AuthServiceEngine.class) {
            deviceId = id;
        }
    }

    /** Reports the refusal of token to the service it was asked through. */
    private void refuse(String token) {
        realObject.notifyAuthState(new AuthState(token, CODE_REFUSED, 0, 0));
    }

    // ---- set up by a run before init ----

    /** The code nativeInit returns from now on (it still reports a refusal); 0 by default. */
    public static synchronized void setInitError(int code) {
        initError = code;
    }

    // ---- what the server keeps ----

    public static synchronized BJSDKAuthService getService() {
        return service;
    }

    public static synchronized Properties getProperties() {
        return properties;
    }

    /** The last auth token the server was given, or null. */
    public static synchronized String getToken() {
        return token;
    }

    public static synchronized String getDeviceId() {
        return deviceId;
    }

    @Resetter
    public static synchronized void reset() {
        service = null;
        properties = null;
        initError = 0;
        token = null;
        deviceId = null;
    }
}
