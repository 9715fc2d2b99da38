package com.ixtavik.bjcastsdk.view.surfaceview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.View;

import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.UserInfo;
import com.ixtavik.cbox.util.Log;

/**
 * Hands the SurfaceView's surface to the DLNA video channel as the surface is created, changed and
 * destroyed.
 */
public class DlnaVideoSurfaceView extends BaseSurfaceView {

    public DlnaVideoSurfaceView(Context context) {
        super(context);
    }

    public DlnaVideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DlnaVideoSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Invoked immediately after the surface is created initially. From now, the surface is considered opened, and you
     * can draw on it. You can, of course, draw on it outside of this method, but there is no guarantee that the
     * surface will be available. You may store the Surface object for drawing on it elsewhere (out of the painting
     * thread) but it can be reset after surfaceDestroyed(android.view.SurfaceHolder) has been invoked. If you want to
     * continue drawing, you need to store the Surface object and reset it in surfaceChanged
     * (android.view.SurfaceHolder, int, int, int), setting it to null in surfaceDestroyed
     * (android.view.SurfaceHolder).
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        com.ixtavik.cbox.util.Log.i("DlnaVideoSurfaceView", "surfaceCreated:  setSurfaceHolder ");
        getChannel().setSurface(holder.getSurface());
    }

    /**
     * Invoked when the format or size of a Surface has changed. This method is always called at least once, after
     * surfaceCreated(android.view.SurfaceHolder).
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        com.ixtavik.cbox.util.Log.i("DlnaVideoSurfaceView", "surfaceChanged: setSurfaceHolder");
        this.getChannel().setSurfaceHolder(holder);
    }

    /**
     * Invoked immediately before a surface is being destroyed. After returning from this call, you should no longer try
     * to access this surface. If you have a rendering thread that directly accesses the surface, you must ensure that
     * thread is no longer touching the Surface before returning from this function.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // This reads the channel field directly before the null check below, so a null channel
        // fails here.
        com.ixtavik.cbox.util.Log.i("DlnaVideoSurfaceView", "surfaceDestroyed: setSurface" + channel.getChannelId());
        if (getChannel() != null) {
            // Clears the surface before the method returns, so the channel stops using it before
            // it is released.
            this.getChannel().setSurface(null);
        }
    }

    @Override
    public void onCreate(MediaChannel channel, UserInfo userInfo) {
        super.onCreate(channel, userInfo);
    }

    @Override
    public int getTitleStatus() {
        return 0;
    }

    @Override
    public UserInfo getUserInfo() {
        return null;
    }

    @Override
    public View getSurfaceView() {
        return null;
    }

}
