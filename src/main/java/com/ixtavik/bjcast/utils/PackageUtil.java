package com.ixtavik.bjcast.utils;

import android.app.Application;
import android.os.Build;

/**
 * Package facts of the running app; setContent must run (BJApplication does it) before
 * getAppIcon.
 */
public class PackageUtil {

    private Application application;

    private PackageUtil() {
    }

    /**
     * Holder idiom: the instance is created on the first call, and class loading makes that
     * thread-safe.
     */
    public static PackageUtil getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void setContent(Application application) {
        this.application = application;
    }

    /**
     * The app's icon resource id.
     */
    public int getAppIcon() {
        // application is null until setContent runs, and this line then throws
        // NullPointerException.
        return application.getApplicationInfo().icon;
    }

    /**
     * The device's Android API level.
     */
    public int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    private static class SingletonHolder {
        private static final PackageUtil INSTANCE = new PackageUtil();
    }
}
