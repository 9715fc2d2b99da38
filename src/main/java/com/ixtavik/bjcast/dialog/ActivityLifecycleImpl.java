/*
 * Registers one set of activity lifecycle callbacks on the Application and forwards each created
 * or resumed activity to a single callback, which BaseDialog uses to remember the current
 * activity. init unregisters any earlier instance before registering a new one, so repeated calls
 * don't stack listeners. On Android 10 and later a resume is reported before the activity resumes;
 * on older versions it is reported after.
 */
package com.ixtavik.bjcast.dialog;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.ixtavik.cbox.util.Log;

public class ActivityLifecycleImpl implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "ActivityLifecycleImpl";
    /**
     * Kept so a later init with a null context can re-register against the same Application.
     */
    public static Application application;
    private final onActivityResumeCallBack onActivityResumeCallBack;
    private static ActivityLifecycleImpl activityLifecycle;

    public ActivityLifecycleImpl(onActivityResumeCallBack onActivityResumeCallBack) {
        this.onActivityResumeCallBack = onActivityResumeCallBack;
    }

    /**
     * 初始化 ActivityLifecycleImpl
     */
    public static void init(Context context, onActivityResumeCallBack onActivityResumeCallBack) {
        if (context != null) {
            Application app = (Application) context.getApplicationContext();
            if (app == null) {
                String msg = "BJDialog 未初始化(E1)。\n" +
                        "请检查是否在启动对话框前进行初始化操作，使用以下代码进行初始化：\n" +
                        "BJDialog.init(context);";
                Log.e(TAG,  msg);
                return;
            }
            application = app;
            // Without this step each init call would add another listener, and the callback would
            // fire once per registration.
            if (activityLifecycle != null) {
                application.unregisterActivityLifecycleCallbacks(activityLifecycle);
            }
            activityLifecycle = new ActivityLifecycleImpl(onActivityResumeCallBack);
            application.registerActivityLifecycleCallbacks(activityLifecycle);
        } else if (application != null) {
            // The recursion goes only one level deep, since the stored application is a non-null
            // context.
            init(application, onActivityResumeCallBack);
        }
    }

    public interface onActivityResumeCallBack {
        void getActivity(Activity activity);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
        if (onActivityResumeCallBack != null) {
            onActivityResumeCallBack.getActivity(activity);
        }
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // The SDK check limits this path to versions below Android 10, where onActivityPreResumed
        // is not called, so each resume is reported once.
        if (!activity.isDestroyed() && !activity.isFinishing() && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            callOnResume(activity);
        }
    }

    @Override
    public void onActivityPreResumed(@NonNull Activity activity) {
        // Android 10 and later invoke this before onResume, letting the callback record the
        // activity earlier.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) callOnResume(activity);
    }

    private void callOnResume(Activity activity) {
         if (!activity.isDestroyed() && !activity.isFinishing()) {
             if (onActivityResumeCallBack != null) {
                 onActivityResumeCallBack.getActivity(activity);
             }
         }
    }


    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
