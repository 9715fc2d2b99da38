/*
 * Binds a surface's lifecycle to the media channel held by BaseSurfaceView. When the surface is
 * created, its Surface is handed to the channel. Each size or format change passes the holder on,
 * and when the surface is destroyed the channel's surface is set to null. The inherited channel
 * must be set, normally through onCreate, before any surface callback fires, because getChannel()
 * is used here without a null check. Title status, surface view and user info are answered with
 * fixed 0 or null values.
 */
package com.ixtavik.bjcastsdk.view.surfaceview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.View;

import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.UserInfo;
import com.ixtavik.cbox.util.Log;

public class AirUrlSurfaceView extends BaseSurfaceView {
    public AirUrlSurfaceView(Context context) {
        super(context);
    }

    public AirUrlSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AirUrlSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onCreate(MediaChannel channel, UserInfo userInfo) {
        super.onCreate(channel, userInfo);
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        Log.i("AirUrlSurfaceView", "surfaceCreated: setSurface");
        getChannel().setSurface(holder.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i("AirUrlSurfaceView", "surfaceChanged: setSurfaceHolder");
        getChannel().setSurfaceHolder(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("AirUrlSurfaceView", "surfaceDestroyed: setSurface");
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
    public UserInfo getUserInfo() {
        return null;
    }

    @Override
    public void setDisplayViewCount(int count) {
        super.setDisplayViewCount(count);
    }
}
