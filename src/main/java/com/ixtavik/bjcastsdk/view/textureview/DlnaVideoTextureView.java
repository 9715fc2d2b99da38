/*
 * Shows a channel's video in a texture view and turns it when a VideoRotateEvent for this channel
 * arrives. Surface callbacks attach a Surface over the texture and detach it on teardown.
 * sizeChange rotates the texture and, for angles off a multiple of 180, rescales it uniformly
 * using the swapped video size.
 */
package com.ixtavik.bjcastsdk.view.textureview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;

import com.ixtavik.bjcastsdk.event.VideoRotateEvent;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.UserInfo;
import com.ixtavik.cbox.util.Log;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DlnaVideoTextureView extends BaseTextureView {

    private static final String TAG = "DlnaVideoTextureView";

    public DlnaVideoTextureView(Context context) {
        super(context);
    }

    public DlnaVideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DlnaVideoTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onCreate(MediaChannel channel, UserInfo userInfo) {
        super.onCreate(channel, userInfo);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.i(TAG, "onSurfaceTextureAvailable: setSurface");
        getChannel().setSurface(new Surface(surface));
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.i(TAG, "onSurfaceTextureDestroyed: setSurface");
        // Returning false tells TextureView not to release the SurfaceTexture itself after the
        // channel's surface is cleared.
        getChannel().setSurface(null);
        return false;
    }

    @Override
    public UserInfo getUserInfo() {
        return null;
    }

    @Override
    public int getTitleStatus() {
        return 0;
    }

    public void sizeChange(int angle) {
        textureView.setRotation(angle);
        // Multiples of 180, including 0, -180 and 360, keep the frame's axes, so scale resets to
        // 1. Angles such as 90, -90 or 270 take the other branch.
        if (angle % 180 == 0) {
            textureView.setScaleX(1.00f);
            textureView.setScaleY(1.00f);
        } else {
            // Video height and width are passed swapped because a quarter turn trades the frame's
            // axes. The first returned value over the layout height gives one factor for both
            // axes, which keeps the aspect ratio.
            int[] size = getScaleSize(video_height, video_width);
            float scale = ((float) size[0] / textureParams.height);
            textureView.setScaleX(scale);
            textureView.setScaleY(scale);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRotateChannel(VideoRotateEvent videoRotateEvent) {
        Log.i(TAG, "onVideoRotateEvent channel:" + videoRotateEvent);
        // Events for other channel ids are only logged and change nothing.
        if (videoRotateEvent.getChannelID() == this.getChannelId()) {
            sizeChange(videoRotateEvent.getAngle());
        }
    }

    @Override
    public View getSurfaceView() {
        return null;
    }
}
