package com.ixtavik.bjcastsdk.view.textureview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixtavik.bjcastsdk.core.CastManager;
import com.ixtavik.bjcastsdk.view.FitVideoView;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.UserInfo;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of the views that render a channel into a TextureView. Subclasses hand a Surface over the
 * texture to the channel in the SurfaceTextureListener callbacks; this class builds the texture,
 * registers on EventBus, keeps the texture at the video's aspect ratio centred in the space
 * ViewHelper gives the view, and turns it with the channel's rotation.
 */
public abstract class BaseTextureView extends FitVideoView implements TextureView.SurfaceTextureListener {
    protected TextureView textureView;

    public BaseTextureView(Context context) {
        super(context);
    }

    public BaseTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onCreate(MediaChannel channel, UserInfo userInfo) {
        // Assigned before markCreated, which reads the channel id.
        this.channel = channel;
        this.userInfo = userInfo;
        if (!markCreated()) {
            onDestroy();
            return;
        }

        setBackgroundColor(Color.BLACK);
        // A TextureView draws only in a hardware-accelerated window.
        textureView = new TextureView(getContext());
        textureParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        textureParams.gravity = Gravity.CENTER;
        // Set before the view is attached, so the first onSurfaceTextureAvailable is not missed.
        textureView.setSurfaceTextureListener(this);
        addView(textureView, textureParams);

        // The touch bar is added after the texture so that it is drawn above it.
        super.onCreate(channel, userInfo);
        // Registered last: a sticky rotation is delivered at once and needs the texture.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // unregister is harmless when onCreate left before registering.
        EventBus.getDefault().unregister(this);
        // Also reached when onCreate left early, so such a channel gets flag 4 and then 8.
        CastManager.getMgr().updateChannelFlag(getChannelId(), 8);
        destroyDrawingCache();
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    protected View videoView() {
        return textureView;
    }
}
