package com.ixtavik.bjcastsdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.ixtavik.bjcastsdk.BJCastSdk;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of the SDK's screens: a title-less window that keeps the screen on, the layout from
 * layoutId(), then initViews(), and EventBus registration for the subclass's subscribers while the
 * activity exists.
 */
public abstract class BaseActivity extends Activity {

    /**
     * Set at field initialisation, so subclass field initialisers can already use it.
     */
    protected BJCastSdk bjSdk = BJCastSdk.getInstance();

    protected abstract int layoutId();

    /**
     * Runs right after the content view is set, before EventBus registration.
     */
    protected abstract void initViews();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps the screen on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(layoutId());
        initViews();
        // Registered after initViews, so no event arrives before the views exist. EventBus
        // register throws if the subclass has no @Subscribe method.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, matching the register in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
