package com.ixtavik.bjcastsdk.view.textureview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.TextureView;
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
 * Base of the views that render a channel into a TextureView. Subclasses hand a Surface over the
 * texture to the channel in the SurfaceTextureListener callbacks; this class builds the texture,
 * registers on EventBus, keeps the texture at the video's aspect ratio centred in the space
 * ViewHelper gives the view, and turns it with the channel's rotation.
 */
public abstract class BaseTextureView extends BaseView implements TextureView.SurfaceTextureListener {
    private static final String TAG = "BaseTextureView";

    protected MediaChannel channel;
    protected UserInfo userInfo;
    protected TextureView textureView;
    protected FrameLayout.LayoutParams textureParams;
    protected int count = 1;

    /**
     * 0 until the channel reports its size; the texture then fills the view.
     */
    protected int video_width;
    protected int video_height;
    protected int maxWidth;
    protected int maxHeight;
    protected double maxWidthHeightBi;
    protected int videoRotate = 0;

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
        textureView = new TextureView(getContext());
        textureParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        textureParams.gravity = Gravity.CENTER;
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
        CastManager.getMgr().updateChannelFlag(getChannelId(), 8);
        destroyDrawingCache();
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * ViewHelper sizes every view through this; the texture is refitted into the new space.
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
        // Nothing to fit when onCreate left early and built no texture.
        if (textureView == null) {
            return;
        }
        // Before the video size is known, or while the view has no fixed size yet, the texture
        // takes the view's own size.
        if (video_width == 0 || video_height == 0 || maxWidth <= 0 || maxHeight <= 0) {
            textureParams.width = maxWidth;
            textureParams.height = maxHeight;
            textureView.setLayoutParams(textureParams);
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
        textureView.setLayoutParams(textureParams);
        rotateVideo(videoRotate);
    }

    /**
     * Largest size of the given aspect ratio that fits maxWidth x maxHeight; for example a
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

    /**
     * Turns the texture by angle degrees. At 90 or 270 the sides swap, so the frame is scaled
     * evenly until its turned width fits the space the swapped video size is given.
     */
    protected void rotateVideo(int angle) {
        videoRotate = angle;
        textureView.setRotation(angle);
        if (angle % 180 == 0 || video_width <= 0 || video_height <= 0
                || maxWidth <= 0 || maxHeight <= 0 || textureParams.height <= 0) {
            textureView.setScaleX(1.00f);
            textureView.setScaleY(1.00f);
        } else {
            int[] size = getScaleSize(video_height, video_width);
            float scale = ((float) size[0] / textureParams.height);
            textureView.setScaleX(scale);
            textureView.setScaleY(scale);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChannelSizeChange(VideoSizeEvent event) {
        if (channel != null && channel.getChannelId() == event.getChannelID()) {
            Log.i(TAG, "onChannelSizeChange: width" + event.getWidth() + "height" + event.getHeight());
            if (textureView != null) {
                setVideoViewSize(event.getWidth(), event.getHeight());
            }
        }
    }

    /**
     * Sticky, because some channels post their rotation sticky before the view exists.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onVideoRotate(VideoRotateEvent event) {
        if (channel != null && channel.getChannelId() == event.getChannelID()) {
            Log.i(TAG, "onVideoRotate: angle" + event.getAngle());
            if (textureView != null) {
                rotateVideo(event.getAngle());
            }
        }
    }
}
