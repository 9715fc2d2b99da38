/*
 * Wraps a native authorization library. The library is loaded when the class is first used. init
 * stores the listener and hands the config Properties to native code, and the query and update
 * methods pass their calls straight through to it. notifyAuthState delivers a state to whichever
 * listener init last stored.
 */
package com.ixtavik.sdk.authservice;

import android.content.Context;

import java.util.Properties;

/**
 * 云控鉴权功能
 */
public class BJSDKAuthService {
    static {
        // Runs once, at class initialization; if the library cannot be found, loadLibrary throws
        // UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("bjcast_auth_service");
    }
    public static final String TAG = BJSDKAuthService.class.getSimpleName();

    /**
     * Null until init runs, and also null if init was given a null callback.
     */
    private BJSDKAuthListener userListener;

    /**
     * 参数名：鉴权方式
     */
    public static final String PARA_NAME_AUTH_TYPE = "auth_type";

    /**
     * 参数名：设备唯一ID，如sn等唯一值
     */
    public static final String PARA_NAME_DEVICE_ID = "device_id";

    /**
     * 参数名：与用户相关的鉴权信息，如account
     */
    public static final String PARA_NAME_AUTH_TOKEN = "auth_token";

    /**
     * 初始化
     * @param context       上下文
     * @param config        参数列表 {@link #PARA_NAME_AUTH_TYPE}{@link #PARA_NAME_DEVICE_ID}{@link #PARA_NAME_AUTH_TOKEN}
     * @param callback      用户回调接口
     * @return              native层返回的错误码
     */
    public int init(Context context, Properties config, BJSDKAuthListener callback) {
        userListener = callback;

        // The listener is stored before this call, so it is already set when nativeInit runs; the
        // native error code is returned unchanged.
        return nativeInit(config);
    }

    /**
     * 异步查询鉴权结果
     */
    public void asyncQuery() {
        nativeAsyncQuery();
    }

    /**
     * 更新鉴权Token
     */
    public void updateAuthToken(String token) {
        nativeUpdateAuthToken(token);
    }

    /**
     * 更新设备ID，如sn等
     */
    public void updateDeviceId(String id) {
        nativeUpdateDeviceId(id);
    }

    public void notifyAuthState(AuthState state) {
        // Without this check, a state arriving before init, or after init with a null callback,
        // would throw; it is dropped instead.
        if (null != userListener) {
            userListener.notifyAuthState(state);
        }
    }

    public void logger(int level, String tag, String log) {
        return;
    }

    /**
     * These are bound to the library loaded in the static block.
     */
    private native int nativeInit(Properties config);
    private native void nativeAsyncQuery();
    private native void nativeUpdateAuthToken(String token);
    private native void nativeUpdateDeviceId(String id);
}
