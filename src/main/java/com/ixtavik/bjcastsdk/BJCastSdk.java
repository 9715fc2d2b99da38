/*
 * Holds the process-wide SDK state in a lazily created singleton. initSdk stores the application
 * and configurations, hands the shared ViewHelper to CastManager, starts CastManager.prepare on a
 * background thread and starts a QueryStatusService thread. authenticate, getAuthState, rename and
 * updateLicenseKey forward to CastManager, and destroy shuts down CastManager, the ViewHelper and
 * the status thread. initSdk must run first, since context stays null until then. A separate
 * static flag records whether the mirroring activity is in the foreground.
 */
package com.ixtavik.bjcastsdk;

import android.app.Application;

import com.ixtavik.bjcastsdk.base.QueryStatusService;
import com.ixtavik.bjcastsdk.configuration.Configurations;
import com.ixtavik.bjcastsdk.core.CastManager;
import com.ixtavik.bjcastsdk.util.DataUtil;
import com.ixtavik.bjcastsdk.util.SharedPreferenceHelper;
import com.ixtavik.bjcastsdk.util.ViewHelper;
import com.ixtavik.cbox.util.Log;
import com.ixtavik.sdk.authservice.AuthState;

/**
 * BjCastSdk 全局的 init 和 destroy 类
 */
public class BJCastSdk {
    private static final String TAG = BJCastSdk.class.getSimpleName();
    /**
     * Created with the singleton and exposed through getViewHelper, so CastManager and the display
     * activity work on this same instance; it gets its context only in initSdk.
     */
    protected final ViewHelper viewHelper = new ViewHelper();
    private Application context;
    private boolean initialized;
    private QueryStatusService queryStatusService;
    private Configurations configurations = new Configurations();
    /**
     * Static and independent of initSdk; CastDisplayActivity sets it in onCreate and clears it in
     * finish.
     */
    private static boolean isForeground = false;

    public ViewHelper getViewHelper() {
        return viewHelper;
    }

    public Application getContext() {
        return context;
    }

    public Configurations getConfigurations() {
        return configurations;
    }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and JVM class initialization
     * creates it only once across threads.
     */
    private static final class InstanceHolder {
        static final BJCastSdk INSTANCE = new BJCastSdk();
    }

    private BJCastSdk() {

    }

    public static BJCastSdk getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 初始化 SDK，只生效一次
     *
     * @param application
     */
    public void initSdk(Application application, Configurations configurations) {
        // Repeat calls return here, so the application and configurations passed in a second call
        // are ignored.
        if (initialized == true)
            return;
        // A null argument keeps the default Configurations created at field initialization.
        if (configurations != null)
            this.configurations = configurations;
        // The flag is set before the setup steps, so if one of them throws, a later call still
        // returns early and setup is not retried.
        initialized = true;
        this.context = application;
        SharedPreferenceHelper.getInstance().init(this.context);
        viewHelper.setContext(this.context);
        CastManager.getMgr().setViewHelper(viewHelper);
        DataUtil.setContext(this.context);

        // prepare runs off the calling thread, so initSdk returns before CastManager is ready and
        // nothing here waits for it.
        new Thread(() -> CastManager.getMgr().prepare()).start();
        if (queryStatusService == null) {
            queryStatusService = new QueryStatusService(application);
            queryStatusService.start();
        } else {
            try {
                queryStatusService.join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * 手动调用进行授权
     *
     * @param key 授权码
     */
    public void authenticate(String key) {
        CastManager.getMgr().authenticate(key);
    }

    /**
     * 获取当前的授权状态
     */
    public AuthState getAuthState() {
        return CastManager.getMgr().getAuthState();
    }

    /**
     * 手动调用改名方法
     *
     * @param name 设备名
     */
    public void rename(String name) {
        Log.i(TAG, "rename", name);
        // The name is also stored in configurations, so getConfigurations reflects it.
        configurations.setDeviceName(name);
        CastManager.getMgr().rename(name);
    }

    /**
     * 手动调用更新授权码
     *
     * @param key 授权码
     */
    public void updateLicenseKey(String key) {
        CastManager.getMgr().updateLicenseKey(key);
    }

    /**
     * 释放 SDK 资源
     */
    public void destroy() {
        CastManager.getMgr().destroy();
        viewHelper.destroy();
        // interrupt only signals the thread; the field is kept and initialized stays true, so
        // initSdk does nothing after destroy.
        if (queryStatusService != null)
            queryStatusService.interrupt();
    }

    /**
     * 镜像activity是否在前台
     */
    public static boolean isForeground() {
        return isForeground;
    }

    public static void setIsForeground(boolean isForeground) {
        BJCastSdk.isForeground = isForeground;
    }


}
