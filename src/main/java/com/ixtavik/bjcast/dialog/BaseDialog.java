/*
 * Keeps a weak reference to the most recently created or resumed activity, which dialogs use as
 * their host, and acts as a LifecycleOwner backed by its own LifecycleRegistry. init records an
 * activity context at once and then registers lifecycle callbacks that replace the reference on
 * every later creation or resume.
 */
package com.ixtavik.bjcast.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.ixtavik.cbox.util.Log;

import java.lang.ref.WeakReference;

public class BaseDialog  implements LifecycleOwner {
    private final static String TAG = "BaseDialog";
    /**
     * Weak so that a finished activity can still be garbage collected; readers must handle a
     * cleared reference.
     */
    private static WeakReference<Activity> activityWeakReference;
    protected LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    protected int width = WindowManager.LayoutParams.MATCH_PARENT;


    public static void init(Context context) {
        if (context == null) {
            Log.e(TAG, "BJDialog.init 初始化失败， context 为 null");
            return;
        }
        // Callbacks registered afterwards only see later creations and resumes, so an activity
        // passed in directly is recorded now.
        if (context instanceof Activity) {
            initActivityContext((Activity) context);
        }
        ActivityLifecycleImpl.init(context, activity -> initActivityContext(activity));
    }

    private static void initActivityContext(@NonNull Activity activity) {
        try {
            activityWeakReference = new WeakReference<>(activity);
        } catch (Exception e) {
            Log.e(TAG,  e.toString());
            Log.e("BJDialog.init: 初始化异常，找不到Activity的根布局");
        }
    }

    /**
     * 获取 TopActivity
     */
    public static Activity getTopActivity() {
        // Returns null when no activity was recorded or the recorded one has been collected.
        if (activityWeakReference != null && activityWeakReference.get() != null) {
            return activityWeakReference.get();
        } else {
            init(null);
            if (activityWeakReference != null && activityWeakReference.get() != null) {
                return activityWeakReference.get();
            }
        }
        return null;
    }

    protected static FragmentManager getSupportFragmentManager(Activity activity) {
        FragmentManager fragmentManager = null;
        // Non-AppCompat activities yield null, which MessageDialog.show treats as a reason not to
        // show.
        if (activity instanceof AppCompatActivity) {
            fragmentManager = ((AppCompatActivity) activity).getSupportFragmentManager();
        }
        return fragmentManager;
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }
}
