package com.ixtavik.bjcastsdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixtavik.bjcastsdk.base.MediaChannelCtx;
import com.ixtavik.bjcastsdk.core.CastManager;
import com.ixtavik.bjcastsdk.event.VideoRotateEvent;
import com.ixtavik.bjcastsdk.event.VideoSizeEvent;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.UserInfo;
import com.ixtavik.cbox.util.Log;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of the views that render a channel into a video view of their own (a SurfaceView or a
 * TextureView): it keeps that view at the video's aspect ratio, centred in the space ViewHelper
 * gives this view, and turns it with the channel's rotation.
 */
public abstract class FitVideoView extends BaseView {
    private static final String TAG = "FitVideoView";

    protected MediaChannel channel;
    protected UserInfo userInfo;
    protected FrameLayout.LayoutParams textureParams;
    protected int count = 1;

    /**
     * 0 until the channel reports its size; the video view then fills this view.
     */
    protected int video_width;
    protected int video_height;
    /**
     * These come from the layout params, so MATCH_PARENT (-1) or WRAP_CONTENT (-2) can land here.
     * Every fit checks for values above 0 first.
     */
    protected int maxWidth;
    protected int maxHeight;
    protected double maxWidthHeightBi;
    /**
     * Kept so that a later size change turns the resized view by the same angle.
     */
    protected int videoRotate = 0;

    public FitVideoView(Context context) {
        super(context);
    }

    public FitVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FitVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The view the video is drawn in; null until onCreate has built it.
     */
    protected abstract View videoView();

    /**
     * Marks the channel's view as created (flag 4; onDestroy sets flag 8). False when the channel
     * has no context or closed (bit 2 of its mask) before its view was built: the view is then
     * not built and onCreate ends through onDestroy.
     */
    protected boolean markCreated() {
        CastManager.getMgr().updateChannelFlag(getChannelId(), 4);
        MediaChannelCtx ctx = CastManager.getMgr().getChannelCtxById(getChannelId());
        if (ctx == null) {
            Log.e(TAG, "onCreate: no channel context, channel:" + getChannelId());
            return false;
        }
        if ((ctx.getChannelMask() & 2) == 2) {
            Log.i(TAG, "onCreate: channel has closed now channel:" + ctx.toString());
            return false;
        }
        return true;
    }

    @Override
    public MediaChannel getChannel() {
        return channel;
    }

    @Override
    public int getChannelId() {
        // Needs channel to be set. The onCreate methods assign it before anything calls this.
        return channel.getChannelId();
    }

    @Override
    public void setDisplayViewCount(int count) {
        this.count = count;
    }

    /**
     * ViewHelper sizes every view through this; the video view is refitted into the new space.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        this.maxWidth = params.width;
        this.maxHeight = params.height;
        // This is double division, so a zero height gives Infinity or NaN here, not an exception.
        // The fits skip non-positive sizes before using it.
        this.maxWidthHeightBi = (double) maxWidth / maxHeight;
        Log.i(TAG, "setLayoutParams:maxWidth" + maxWidth + "maxHeight" + maxHeight);
        initVideoUI();
    }

    protected void initVideoUI() {
        // Nothing to fit when onCreate left early and built no video view.
        if (videoView() == null) {
            return;
        }
        // Before the video size is known, or while the view has no fixed size yet, the video
        // view takes this view's own size.
        if (video_width == 0 || video_height == 0 || maxWidth <= 0 || maxHeight <= 0) {
            // With a negative max, the params take MATCH_PARENT or WRAP_CONTENT, and the video
            // view follows this view.
            textureParams.width = maxWidth;
            textureParams.height = maxHeight;
            videoView().setLayoutParams(textureParams);
        } else {
            setVideoViewSize(video_width, video_height);
        }
    }

    protected void setVideoViewSize(int width, int height) {
        // Stored even when the space is unknown, so the next setLayoutParams can fit the video
        // through initVideoUI.
        this.video_width = width;
        this.video_height = height;
        // Callers check videoView() for null first. Past this check it is used without one.
        if (maxWidth <= 0 || maxHeight <= 0 || width <= 0 || height <= 0) {
            return;
        }
        int[] scaleSize = getScaleSize(video_width, video_height);
        textureParams.width = scaleSize[0];
        textureParams.height = scaleSize[1];
        videoView().setLayoutParams(textureParams);
        // The scale at 90 or 270 degrees depends on the new height, so the rotation is recomputed
        // after every resize.
        rotateVideo(videoRotate);
    }

    /**
     * Largest size of the given aspect ratio that fits maxWidth x maxHeight; for example a
     * 1280x720 video in a 960x1080 space gives 960x540.
     */
    protected int[] getScaleSize(int videoWidth, int videoHeight) {
        int width, height;
        double videoWidthHeightBi = (double) videoWidth / videoHeight;
        // Equal ratios take the second branch and fill the height. Results are truncated:
        // 1920x1080 in 1000x700 gives 1000x562.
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
     * Turns the video view by angle degrees. At 90 or 270 the sides swap, so the frame is scaled
     * evenly until its turned width fits the space the swapped video size is given.
     */
    protected void rotateVideo(int angle) {
        videoRotate = angle;
        View video = videoView();
        // The pivot defaults to the view's centre and the params use Gravity.CENTER, so the turned
        // frame stays centred.
        video.setRotation(angle);
        // -90 % 180 is -90, so -90 is scaled like 90.
        if (angle % 180 == 0 || video_width <= 0 || video_height <= 0
                || maxWidth <= 0 || maxHeight <= 0 || textureParams.height <= 0) {
            video.setScaleX(1.00f);
            video.setScaleY(1.00f);
        } else {
            // Example: a 1280x720 video in 960x1080 lies at 960x540, and once turned its 540
            // height becomes its width. Swapped, the video fits as 607x1080, so the scale is 607 /
            // 540 ≈ 1.12, about 607x1079 on screen.
            int[] size = getScaleSize(video_height, video_width);
            float scale = ((float) size[0] / textureParams.height);
            video.setScaleX(scale);
            video.setScaleY(scale);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChannelSizeChange(VideoSizeEvent event) {
        // Every view on the bus gets every channel's events, so only this channel's are taken.
        if (channel != null && channel.getChannelId() == event.getChannelID()) {
            Log.i(TAG, "onChannelSizeChange: width" + event.getWidth() + "height" + event.getHeight());
            if (videoView() != null) {
                setVideoViewSize(event.getWidth(), event.getHeight());
            }
        }
    }

    /**
     * Sticky, because some channels post their rotation sticky before the view exists.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onVideoRotate(VideoRotateEvent event) {
        // A sticky event is handed to each new subscriber, whichever channel it came from, so the
        // id check applies here too.
        if (channel != null && channel.getChannelId() == event.getChannelID()) {
            Log.i(TAG, "onVideoRotate: angle" + event.getAngle());
            if (videoView() != null) {
                rotateVideo(event.getAngle());
            }
        }
    }
}
