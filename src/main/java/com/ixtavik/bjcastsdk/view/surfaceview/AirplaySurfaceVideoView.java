/*
 * Connects a surface's lifecycle to BaseSurfaceView's channel, seen here as an
 * AirplayMirrorChannel. Creation hands the Surface to the channel, each change passes the holder,
 * and destruction sets the channel's surface to null. The channel must be set before the first
 * surface callback, because none of the callbacks check it for null. Title status, surface view
 * and user info return fixed 0 or null values.
 */
package com.ixtavik.bjcastsdk.view.surfaceview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.View;

import com.ixtavik.bjcastsdk.airplay.AirplayMirrorChannel;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.UserInfo;
import com.ixtavik.cbox.util.Log;

public class AirplaySurfaceVideoView extends BaseSurfaceView {
    public AirplaySurfaceVideoView(Context context) {
        super(context);
    }

    public AirplaySurfaceVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AirplaySurfaceVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onCreate(MediaChannel channel, UserInfo userInfo) {
        super.onCreate(channel, userInfo);
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        Log.i("AirplaySurfaceVideoView", "surfaceCreated: setSurface");
        getChannel().setSurface(holder.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i("AirUrlSurfaceView", "surfaceChanged: setSurfaceHolder");
        getChannel().setSurfaceHolder(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("AirplaySurfaceVideoView", "surfaceDestroyed: setSurface");
        getChannel().setSurface(null);
    }

    @Override
    public int getTitleStatus() {
        return 0;
    }

    @Override
    public View getSurfaceView() {
        return null;
    }

    @Override
    public AirplayMirrorChannel getChannel() {
        return (AirplayMirrorChannel) channel;
    }

    @Override
    public UserInfo getUserInfo() {
        return null;
    }

    @Override
    public void setDisplayViewCount(int count) {
        super.setDisplayViewCount(count);
    }
}
