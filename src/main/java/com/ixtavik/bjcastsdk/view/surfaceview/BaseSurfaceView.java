package com.ixtavik.bjcastsdk.view.surfaceview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixtavik.bjcastsdk.base.MediaChannelCtx;
import com.ixtavik.bjcastsdk.core.CastManager;
import com.ixtavik.bjcastsdk.event.VideoRotateEvent;
import com.ixtavik.bjcastsdk.event.VideoSizeEvent;
import com.ixtavik.bjcastsdk.view.BaseView;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.UserInfo;
import com.ixtavik.cbox.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of the views that render a channel into a SurfaceView. Subclasses hand the holder's surface
 * to the channel in the SurfaceHolder callbacks; this class builds the surface, registers on
 * EventBus, keeps the surface at the video's aspect ratio, centred in the space ViewHelper
 * gives the view, and turns it with the channel's rotation.
 */
public abstract class BaseSurfaceView extends BaseView implements SurfaceHolder.Callback {
    private static final String TAG = "BaseSurfaceView";

    protected MediaChannel channel;
    protected UserInfo userInfo;
    protected SurfaceView surfaceView;
    protected FrameLayout.LayoutParams textureParams;
    protected int count = 1;

    /**
     * 0 until the channel reports its size; the surface then fills the view.
     */
    protected int video_width;
    protected int video_height;
    protected int maxWidth;
    protected int maxHeight;
    protected double maxWidthHeightBi;
    protected int videoRotate = 0;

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
    public MediaChannel getChannel() {
        return channel;
    }

    @Override
    public int getChannelId() {
        return channel.getChannelId();
    }

    @Override
    public void setDisplayViewCount(int count) {
        this.count = count;
    }

    @Override
    public void onCreate(MediaChannel channel, UserInfo userInfo) {
        this.channel = channel;
        this.userInfo = userInfo;
        // Registered first, because both early exits go through onDestroy, which unregisters.
        EventBus.getDefault().register(this);
        // Flag 4 marks the view as created; onDestroy sets flag 8.
        CastManager.getMgr().updateChannelFlag(getChannelId(), 4);
        MediaChannelCtx ctx = CastManager.getMgr().getChannelCtxById(getChannelId());
        if (ctx == null) {
            Log.e(TAG, "onCreate: no channel context, channel:" + getChannelId());
            onDestroy();
            return;
        }
        // bit 2 of the channel mask: the channel closed before its view was built
        if ((ctx.getChannelMask() & 2) == 2) {
            Log.i(TAG, "onCreate: channel has closed now channel:" + ctx.toString());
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
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        CastManager.getMgr().updateChannelFlag(getChannelId(), 8);
        if (surfaceView != null) {
            surfaceView.getHolder().removeCallback(this);
        }
        destroyDrawingCache();
    }

    /**
     * ViewHelper sizes every view through this; the surface is refitted into the new space.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        this.maxWidth = params.width;
        this.maxHeight = params.height;
        this.maxWidthHeightBi = (double) maxWidth / maxHeight;
        Log.i(TAG, "setLayoutParams:maxWidth" + maxWidth + "maxHeight" + maxHeight);
        initVideoUI();
    }

    protected void initVideoUI() {
        // Nothing to fit when onCreate left early and built no surface.
        if (surfaceView == null) {
            return;
        }
        // Before the video size is known, or while the view has no fixed size yet, the surface
        // takes the view's own size.
        if (video_width == 0 || video_height == 0 || maxWidth <= 0 || maxHeight <= 0) {
            textureParams.width = maxWidth;
            textureParams.height = maxHeight;
            surfaceView.setLayoutParams(textureParams);
        } else {
            setVideoViewSize(video_width, video_height);
        }
    }

    protected void setVideoViewSize(int width, int height) {
        this.video_width = width;
        this.video_height = height;
        if (maxWidth <= 0 || maxHeight <= 0 || width <= 0 || height <= 0) {
            return;
        }
        int[] scaleSize = getScaleSize(video_width, video_height);
        textureParams.width = scaleSize[0];
        textureParams.height = scaleSize[1];
        surfaceView.setLayoutParams(textureParams);
        rotateVideo(videoRotate);
    }

    /**
     * Largest size of the video's aspect ratio that fits maxWidth x maxHeight; for example a
     * 1280x720 video in a 960x1080 space gives 960x540.
     */
    protected int[] getScaleSize(int videoWidth, int videoHeight) {
        int width, height;
        double videoWidthHeightBi = (double) videoWidth / videoHeight;
        if (videoWidthHeightBi > maxWidthHeightBi) {
            width = maxWidth;
            height = (int) (width / videoWidthHeightBi);
        } else {
            height = maxHeight;
            width = (int) (height * videoWidthHeightBi);
        }
        return new int[]{width, height};
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChannelSizeChange(VideoSizeEvent event) {
        if (channel != null && channel.getChannelId() == event.getChannelID()) {
            Log.i(TAG, "onChannelSizeChange: width" + event.getWidth() + "height" + event.getHeight());
            if (surfaceView != null) {
                setVideoViewSize(event.getWidth(), event.getHeight());
            }
        }
    }

    /**
     * Turns the surface by angle degrees, as BaseTextureView turns its texture. At 90 or 270 the
     * sides swap, so the surface is scaled evenly until its turned width fits the space the
     * swapped video size is given.
     */
    protected void rotateVideo(int angle) {
        videoRotate = angle;
        surfaceView.setRotation(angle);
        if (angle % 180 == 0 || video_width <= 0 || video_height <= 0
                || maxWidth <= 0 || maxHeight <= 0 || textureParams.height <= 0) {
            surfaceView.setScaleX(1.00f);
            surfaceView.setScaleY(1.00f);
        } else {
            int[] size = getScaleSize(video_height, video_width);
            float scale = ((float) size[0] / textureParams.height);
            surfaceView.setScaleX(scale);
            surfaceView.setScaleY(scale);
        }
    }

    /**
     * Sticky, because some channels post their rotation sticky before the view exists.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onVideoRotate(VideoRotateEvent event) {
        if (channel != null && channel.getChannelId() == event.getChannelID()) {
            Log.i(TAG, "onVideoRotate: angle" + event.getAngle());
            if (surfaceView != null) {
                rotateVideo(event.getAngle());
            }
        }
    }
}
