package com.ixtavik.bjcastsdk.view.surfaceview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixtavik.bjcastsdk.core.CastManager;
import com.ixtavik.bjcastsdk.view.FitVideoView;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.UserInfo;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of the views that render a channel into a SurfaceView. Subclasses hand the holder's surface
 * to the channel in the SurfaceHolder callbacks; this class builds the surface, registers on
 * EventBus, keeps the surface at the video's aspect ratio, centred in the space ViewHelper
 * gives the view, and turns it with the channel's rotation.
 */
public abstract class BaseSurfaceView extends FitVideoView implements SurfaceHolder.Callback {
    protected SurfaceView surfaceView;

    public BaseSurfaceView(Context context) {
        super(context);
    }

    public BaseSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onCreate(MediaChannel channel, UserInfo userInfo) {
        this.channel = channel;
        this.userInfo = userInfo;
        if (!markCreated()) {
            onDestroy();
            return;
        }

        setBackgroundColor(Color.BLACK);
        surfaceView = new BJSurface(getContext());
        textureParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        textureParams.gravity = Gravity.CENTER;
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, textureParams);

        // The touch bar is added after the surface so that it is drawn above it.
        super.onCreate(channel, userInfo);
        // Registered last: a sticky rotation is delivered at once and needs the surface.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // unregister is harmless when onCreate left before registering.
        EventBus.getDefault().unregister(this);
        CastManager.getMgr().updateChannelFlag(getChannelId(), 8);
        if (surfaceView != null) {
            surfaceView.getHolder().removeCallback(this);
        }
        destroyDrawingCache();
    }

    @Override
    protected View videoView() {
        return surfaceView;
    }
}
