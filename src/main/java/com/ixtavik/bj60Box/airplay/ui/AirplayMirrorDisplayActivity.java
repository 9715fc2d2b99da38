/*
 * Displays an AirPlay mirroring stream full screen for the channel whose ID the base activity
 * holds. onCreate looks the channel up in CastManager and, when it is an AirplayMirrorChannel,
 * builds a render view. Below API 19 this is a JetGlSurfaceView tied to a 1920×1080 GlSession that
 * is given to the channel. Otherwise it is a plain SurfaceView whose surface SurfaceListener
 * passes to the channel when created and withdraws when destroyed. The view goes into the
 * videoview_view frame. Back press asks the AirplayModule to kick the channel out, and a matching
 * CloseChannelEvent finishes the activity.
 */
package com.ixtavik.bj60Box.airplay.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ixtavik.bj60Box.airplay.imp.AirplayMirrorChannel;
import com.ixtavik.bj60Box.base.BJBaseActivity;
import com.ixtavik.bj60Box.base.GlSession;
import com.ixtavik.bj60Box.base.JetGlSurfaceView;
import com.ixtavik.bj60Box.core.CastManager;
import com.ixtavik.bj60Box.event.CloseChannelEvent;
import com.ixtavik.bjcastsdk.R;
import com.ixtavik.cbox.module.AirplayModule;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.Util;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AirplayMirrorDisplayActivity extends BJBaseActivity {
    private static final String TAG = AirplayMirrorDisplayActivity.class.getSimpleName();

    /**
     * Frame that hosts the render view; it is cleared in onDestroy.
     */
    private FrameLayout videoViewLay;

    /**
     * Set only when the looked-up channel is an AirplayMirrorChannel and null otherwise, which the
     * back handler and surfaceDestroyed check for.
     */
    private  AirplayMirrorChannel channel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_display);
        videoViewLay = (FrameLayout)findViewById(R.id.videoview_view);
        SurfaceView renderView=null;
        // If no channel has this ID, or it is another MediaChannel type, renderView stays null and
        // nothing is added to the frame.
        MediaChannel ch = CastManager.getMgr().getChannelById(channelId);
        if (ch != null && ch instanceof AirplayMirrorChannel) {
            final AirplayMirrorChannel mirrorChannel = (AirplayMirrorChannel) ch;
            // The path depends only on the API level. For example, level 18 renders through GL
            // into the GlSession, while level 19 or higher hands the SurfaceView's surface to the
            // channel.
            if (Util.getApiLevel()< 19) {
                renderView = new JetGlSurfaceView(this,true);
                final GlSession glSession = new GlSession(1920, 1080, (JetGlSurfaceView)renderView);
                mirrorChannel.setGlSession(glSession);
                Log.i(TAG,"onCreate: glSession");
            }else{
                renderView = new SurfaceView(this);
                renderView.getHolder().addCallback(new SurfaceListener());
                Log.i(TAG,"onCreate: SurfaceView");
            }

            channel = mirrorChannel;
        }
        if (renderView != null) {
            // addView throws IllegalStateException for a view that already has a parent, so any
            // existing parent is detached first.
            ViewParent parent = renderView.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ViewGroup vp = (ViewGroup) parent;
                vp.removeView(renderView);
            }
            videoViewLay.addView(renderView);
        }

    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "AirplayMirrorDisplayActivity onBackPressed");
        AirplayModule module = CastManager.getMgr().getAirplayModule();
        // super.onBackPressed is not called, so the activity stays open here and closes only when
        // finish() runs, as in onCloseEvent.
        if (channel != null) {
            module.kickOut(channel);
        }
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
        // Drops the frame's drawing cache and the reference to it before the base class tears
        // down.
        if (videoViewLay != null) {
            videoViewLay.destroyDrawingCache();
            videoViewLay = null;
        }
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCloseEvent(CloseChannelEvent messageEvent) {
        Log.i(TAG,"onCloseEvent channel:"+messageEvent.getChannelID());
        if (channelId == messageEvent.getChannelID()) {
            finish();
        }
    }


    /**
     * Ties the SurfaceView's lifetime to the channel. A holder's surface is valid only between
     * surfaceCreated and surfaceDestroyed, so the channel is given it on creation and null on
     * destruction.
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
