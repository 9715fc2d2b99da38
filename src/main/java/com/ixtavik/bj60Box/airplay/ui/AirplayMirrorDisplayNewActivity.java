/*
 * Displays an AirPlay mirroring stream full screen, rotating and scaling it to match the channel's
 * reported angle. onCreate finds the channel by the inherited channelId and, since useTextView
 * starts true, puts a TextureView into the MyScreenLayout. This activity listens for that view's
 * SurfaceTexture, wraps it in a Surface for the channel once available, and withdraws it when
 * destroyed. Rotation is read from the channel when the texture size changes and from
 * VideoRotateEvent afterwards; both rotate the TextureView and shrink it for quarter turns using
 * the cached view size. VideoSizeEvent forwards the stream's dimensions to the layout, and
 * CloseChannelEvent or back press ends the screen.
 */
package com.ixtavik.bj60Box.airplay.ui;

import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;

import com.ixtavik.bj60Box.airplay.imp.AirplayMirrorChannel;
import com.ixtavik.bj60Box.base.BJBaseActivity;
import com.ixtavik.bj60Box.base.MyScreenLayout;
import com.ixtavik.bj60Box.core.CastManager;
import com.ixtavik.bj60Box.event.CloseChannelEvent;
import com.ixtavik.bj60Box.event.VideoRotateEvent;
import com.ixtavik.bj60Box.event.VideoSizeEvent;
import com.ixtavik.bjcastsdk.R;
import com.ixtavik.cbox.module.AirplayModule;
import com.ixtavik.cbox.module.MediaChannel;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AirplayMirrorDisplayNewActivity extends BJBaseActivity
        implements TextureView.SurfaceTextureListener {
    private static final String TAG = AirplayMirrorDisplayNewActivity.class.getSimpleName();

    private MyScreenLayout videoViewLay;

    private AirplayMirrorChannel channel;
    /**
     * When false, onCreate builds a SurfaceView served by SurfaceListener instead, and rotation
     * events then change nothing because textureView stays null.
     */
    private boolean useTextView =true;//使用TextureView 实现，能直接实现旋转
    private TextureView textureView;
    /**
     * Last width and height reported for the TextureView's surface texture, used as the ratio for
     * quarter-turn scaling.
     */
    private int view_width;
    private int view_height;

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Log.i(TAG, "AirplayMirrorDisplayNewActivity onSurfaceTextureAvailable w:"+width+" h:"+height);
        view_width = width;
        view_height = height;
        // Each time the texture becomes available, the channel is handed a new Surface that wraps
        // it.
        channel.setSurface(new Surface(surfaceTexture));
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        Log.i(TAG, "AirplayMirrorDisplayNewActivity onSurfaceTextureSizeChanged w:"+width+" h:"+height);
        // Size is cached for rotation events, which arrive later and reuse it; until the texture
        // is first available both are 0.
        view_width =width;
        view_height = height;
        textureView.setRotation( channel.getVideoRotate());
        // For 90 or 270 degrees both axes shrink by height/width so the turned picture fits: a
        // 1920×1080 view gets 1080/1920 = 0.5625 and shows as 607.5×1080. At 0 or 180 the scale is
        // left as it was.
        if (channel.getVideoRotate() == 90 || channel.getVideoRotate() == 270) {
            textureView.setScaleX(( float)view_height/view_width);
            textureView.setScaleY(( float)view_height/view_width);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Log.i(TAG, "AirplayMirrorDisplayNewActivity onSurfaceTextureDestroyed ");
        if (channel != null) {
            channel.setSurface(null);
        }
        // Returning false tells TextureView not to release the SurfaceTexture itself, leaving its
        // release to the app.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_airplay_mirror_new);
        final int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        final View  decoeView = getWindow().getDecorView();
        decoeView.setSystemUiVisibility(uiOptions);
        // The view with ID context must be a MyScreenLayout, or this cast throws
        // ClassCastException.
        videoViewLay = (MyScreenLayout)findViewById(R.id.context);
        SurfaceView renderView=null;
        TextureView tv =null;
        // When the ID finds nothing or a non-mirror channel, channel and both render views stay
        // null, and addRenderView below is still called, with null.
        MediaChannel ch = CastManager.getMgr().getChannelById(channelId);
        if (ch != null ) {
            if (ch instanceof AirplayMirrorChannel) {
                final AirplayMirrorChannel mirrorChannel = (AirplayMirrorChannel) ch;
                if(useTextView){
                    tv =new TextureView(this);
                    textureView = tv;
                    // The texture callbacks above fire only after this view is attached to a
                    // window.
                    textureView.setSurfaceTextureListener(this);
                    Log.i(TAG,"onCreate: SurfaceView");
                }else {
                    renderView = new SurfaceView(this);
                    renderView.getHolder().addCallback(new SurfaceListener());
                    Log.i(TAG, "onCreate: SurfaceView");
                }
                channel = mirrorChannel;
            }
        }else{
            Log.i(TAG,"onCreate: channel is null,id:"+channelId);
        }
        if (useTextView==false) {
            if (renderView != null) {
                ViewParent parent = renderView.getParent();
                if (parent != null && parent instanceof ViewGroup) {
                    ViewGroup vp = (ViewGroup) parent;
                    vp.removeView(renderView);
                }
            }
            videoViewLay.addRenderView(renderView);
        }else {

            // A view can have only one parent, so any existing parent is detached before the view
            // is handed to the layout.
            if (tv != null) {
                ViewParent parent = tv.getParent();
                if (parent != null && parent instanceof ViewGroup) {
                    ViewGroup vp = (ViewGroup) parent;
                    vp.removeView(tv);
                }
            }
            videoViewLay.addRenderView(tv);
        }

    }

    @Override
    public void onBackPressed() {
        AirplayModule module = CastManager.getMgr().getAirplayModule();
        // The kick-out is sent before super.onBackPressed, which by default finishes the activity.
        if (channel != null) {
            module.kickOut(channel);
        }
        super.onBackPressed();
        Log.i(TAG, "AirplayMirrorDisplayActivity onBackPressed");
    }

    @Override
    protected void onStart() {
        Log.i(TAG, "AirplayMirrorDisplayActivity onStart");
        super.onStart();
    }

    @Override
    protected void onRestart() {
        Log.i(TAG, "AirplayMirrorDisplayActivity onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "AirplayMirrorDisplayActivity onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "AirplayMirrorDisplayActivity onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "AirplayMirrorDisplayActivity onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "AirplayMirrorDisplayActivity onDestroy");
        if (videoViewLay != null) {
            videoViewLay.destroyDrawingCache();
            videoViewLay = null;
        }
        // Clears CastManager's UI handler and drops channel, so later null-checked callbacks such
        // as onSurfaceTextureDestroyed and onBackPressed skip it.
        CastManager.getMgr().setUiHandler(null);
        channel = null;
        super.onDestroy();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCloseEvent(CloseChannelEvent messageEvent) {
        Log.i(TAG,"onCloseEvent channel:"+messageEvent.getChannelID());
        if (channelId == messageEvent.getChannelID()) {
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoSizeEvent(VideoSizeEvent msg) {
        // Only events for this channel reach the layout, and only while onDestroy has not cleared
        // it.
        if (channelId == msg.getChannelID()) {
            Log.i(TAG, "onVideoSizeEvent channel:" + msg);
            if (videoViewLay != null) {
                videoViewLay.setVideoWidthHeight(msg.getWidth(), msg.getHeight());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoRotateEvent(VideoRotateEvent msg) {
        Log.i(TAG, "onVideoSizeEvent channel:" + msg);
        if (channelId == msg.getChannelID()) {
           if (textureView != null) {
               textureView.setRotation(msg.getAngle());
               // If the texture is not yet available, view_width is 0 and the scale becomes
               // infinite or NaN.
               if (msg.getAngle() == 90 || msg.getAngle() == 270) {
                   textureView.setScaleX(( float)view_height/view_width);
                   textureView.setScaleY(( float)view_height/view_width);
               }else{
                   textureView.setScaleX(1.0f);
                   textureView.setScaleY(1.0f);
               }
           }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
           if (newConfig.orientation == Configuration.ORIENTATION_UNDEFINED) {
           }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Used only when useTextView is false. It passes the SurfaceView's surface to the channel
     * between surfaceCreated and surfaceDestroyed.
     */
    private class SurfaceListener implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            Log.i(TAG,"AirplayMirrorDisplayActivity surfaceCreated");
            channel.setSurface(surfaceHolder.getSurface());
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            Log.i(TAG,"AirplayMirrorDisplayActivity surfaceChanged format:"+format+" width:"+width+" height:"+height);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            Log.i(TAG,"AirplayMirrorDisplayActivity surfaceDestroyed");
            if (null != channel) {
                channel.setSurface(null);
            }
        }
    }

}
