/*
 * Turns cast-session events into on-screen views. Each EventBus handler runs on the main thread,
 * maps its event to a view-type code and calls addChannel, which builds a BaseView for the
 * MediaChannel, adds it to the FrameLayout and re-tiles every view through initDisplayUI. close
 * relies on the same index in views and channels belonging to one channel. When BJCastSdk reports
 * the display activity is not in the foreground, the channel is stashed in the *Temp fields and
 * CastDisplayActivity is started, and addChannel(Context) replays it later. Callers need
 * setContext before events arrive, onPreview before views are built, and destroy at the end to
 * unregister.
 */
package com.ixtavik.bjcastsdk.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ixtavik.bjcastsdk.BJCastSdk;
import com.ixtavik.bjcastsdk.activity.CastDisplayActivity;
import com.ixtavik.bjcastsdk.bjcast.GLScreenRenderChannel;
import com.ixtavik.bjcastsdk.core.CastManager;
import com.ixtavik.bjcastsdk.dlna.DlnaVideoChannel;
import com.ixtavik.bjcastsdk.event.AirAudioEvent;
import com.ixtavik.bjcastsdk.event.AirSurfaceEvent;
import com.ixtavik.bjcastsdk.event.AirUrlEvent;
import com.ixtavik.bjcastsdk.event.AirplayEvent;
import com.ixtavik.bjcastsdk.event.BJCastEvent;
import com.ixtavik.bjcastsdk.event.BJCastSurfaceEvent;
import com.ixtavik.bjcastsdk.event.CloseChannelEvent;
import com.ixtavik.bjcastsdk.event.DlnaMusicChannelEvent;
import com.ixtavik.bjcastsdk.event.DlnaPicChannelEvent;
import com.ixtavik.bjcastsdk.event.DlnaVideoChannelEvent;
import com.ixtavik.bjcastsdk.event.FullScreenEvent;
import com.ixtavik.bjcastsdk.event.GoogleCastSurfaceEvent;
import com.ixtavik.bjcastsdk.event.GoogleCastWebviewEvent;
import com.ixtavik.bjcastsdk.view.BaseView;
import com.ixtavik.bjcastsdk.view.surfaceview.AirUrlSurfaceView;
import com.ixtavik.bjcastsdk.view.surfaceview.AirplaySurfaceVideoView;
import com.ixtavik.bjcastsdk.view.surfaceview.AudioView;
import com.ixtavik.bjcastsdk.view.surfaceview.BJSurfaceView;
import com.ixtavik.bjcastsdk.view.surfaceview.ChromeCastSurfaceView;
import com.ixtavik.bjcastsdk.view.surfaceview.DlnaPictureView;
import com.ixtavik.bjcastsdk.view.surfaceview.DlnaVideoSurfaceView;
import com.ixtavik.bjcastsdk.view.textureview.AirplayTextureView;
import com.ixtavik.bjcastsdk.view.textureview.BJCastTextureView;
import com.ixtavik.bjcastsdk.view.webview.WebviewView;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.UserInfo;
import com.ixtavik.cbox.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ViewHelper {
    private static final String TAG = ViewHelper.class.getSimpleName();
    /**
     * These are the type codes that the event handlers choose and that getVideoView switches on.
     * typeTemp holds one of them, or -1 when nothing is pending.
     */
    private final static int BJCAST_TEXTUREVIEW = 0x00;
    private final static int BJCAST_SURFACEVIEW = 0x01;
    private final static int AIRPLAY_TEXTUREVIEW = 0x02;
    private final static int AIRPLAY_SURFACEVIEW = 0x03;
    private final static int AIRPLAY_AUDIO = 0x04;
    private final static int AIRPLAY_URL = 0x05;
    private final static int DLNA_MUSIC = 0x06;
    private final static int DLNA_VIDEO = 0x07;
    private final static int CHROMECAST_SURFACEVIEW = 0x08;
    private final static int DLNA_PICTURE = 0x09;
    private final static int GOOGLECAST_WEBVIEW = 0x0C;

    private FrameLayout frameLayout;
    /**
     * Both lists grow in addChannel and shrink only in close. channels receives its entry before
     * the view is built.
     */
    private final List<BaseView> views = new ArrayList<>();
    private final List<MediaChannel> channels = new ArrayList<>();
    Activity activity;
    private int screenWidth;
    private int screenHeight;
    protected Context context;

    protected ViewHelperNotify notify;
    /**
     * Checked at the start of addChannel. While it is false, every incoming channel is ignored.
     */
    private boolean iscanuse = true;

    /**
     * Holds one pending channel with its user info and type, saved while the display activity is
     * in the background. A later event overwrites a channel that is still pending.
     */
    protected MediaChannel channelTemp;
    protected UserInfo userInfoTemp;
    protected int typeTemp=-1;

    public ViewHelper() {
        // Handlers can fire as soon as the object exists. destroy must run to unregister, or
        // EventBus keeps a reference to this object.
        EventBus.getDefault().register(this);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void destroy() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Stores the host activity, layout and listener for later views. It then scans up to 100
     * running tasks and moves to the front the first one whose top activity belongs to this
     * package.
     */
    public void onPreview(Activity activity, FrameLayout frameLayout, ViewHelperNotify notify) {
        this.activity = activity;
        this.frameLayout = frameLayout;
        this.notify = notify;

        if (activity != null) {
            ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> appTask = manager.getRunningTasks(100);
            Iterator<ActivityManager.RunningTaskInfo> iterator = appTask.iterator();
            while (iterator.hasNext()) {
                ActivityManager.RunningTaskInfo task = iterator.next();
                if (task.topActivity.getPackageName().equals(activity.getPackageName())) {
                    manager.moveTaskToFront(task.id, 0);
                    break;
                }
            }

        }
    }

    /**
     * Only kicks channels out through CastManager. views and channels are not cleared here.
     */
    public void onDestroy() {
        Log.i(TAG, "onDestroy: ");
        clear();
    }

    /**
     * The measured size is 0 before the first layout pass, so the real display size is used in
     * that case.
     */
    private void initWidthHeight() {
        screenWidth = frameLayout.getMeasuredWidth();
        screenHeight = frameLayout.getMeasuredHeight();
        if(screenWidth<1){
            WindowManager wm = (WindowManager) BJCastSdk.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point point = new Point();
            display.getRealSize(point);
            screenWidth = point.x;
            screenHeight = point.y;
        }
        Log.i(TAG, "width"+screenWidth+"height"+screenHeight);
    }


    /**
     * First resets every channel to non-fullscreen, unmutes it and reports control status 0 for GL
     * render channels. It then tiles by count, for example in a 1920x1080 area: one view fills it,
     * and two sit side by side at 960x1080. Three put two 960x540 views stacked on the left and
     * one 960x1080 view on the right. Four take the quadrants, and a fifth view shrinks to 1x1.
     * With more than five views, sizes are left unchanged.
     */
    private void initDisplayUI() {
        int count = views.size();

        for (BaseView view : views) {
            CastManager.getMgr().putFullScreen(0,view.getChannel());
            view.getChannel().setUnmute();
            if (CastManager.getMgr().getChannelById(view.getChannelId()) instanceof GLScreenRenderChannel)
            CastManager.getMgr().getCastModule().notifyCtrlStatus(CastManager.getMgr().getChannelById(view.getChannelId()),0);


        }

        if (count == 1) {
            FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(screenWidth, screenHeight);
            views.get(0).setLayoutParams(lp1);
        }
        else if (count == 2) {
            FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(screenWidth / 2, screenHeight);
            FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(screenWidth / 2, screenHeight);
            views.get(0).setLayoutParams(lp1);
            lp2.setMargins(screenWidth / 2, 0, 0, 0);
            views.get(1).setLayoutParams(lp2);
        } else if (count == 3) {
            FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(screenWidth / 2, screenHeight / 2);
            FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(screenWidth / 2, screenHeight / 2);
            FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams(screenWidth / 2, screenHeight);
            views.get(0).setLayoutParams(lp1);
            lp2.setMargins(0, screenHeight / 2, 0, 0);
            views.get(1).setLayoutParams(lp2);
            lp3.setMargins(screenWidth / 2, 0, 0, 0);
            views.get(2).setLayoutParams(lp3);
        } else if (count == 4) {

            FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(screenWidth / 2, screenHeight / 2);
            FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(screenWidth / 2, screenHeight / 2);
            FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams(screenWidth / 2, screenHeight / 2);
            FrameLayout.LayoutParams lp4 = new FrameLayout.LayoutParams(screenWidth / 2, screenHeight / 2);
            views.get(0).setLayoutParams(lp1);
            lp2.setMargins(0, screenHeight / 2, 0, 0);
            views.get(1).setLayoutParams(lp2);
            lp3.setMargins(screenWidth / 2, 0, 0, 0);
            views.get(2).setLayoutParams(lp3);
            lp4.setMargins(screenWidth / 2, screenHeight / 2, 0, 0);
            views.get(3).setLayoutParams(lp4);
        } else if (count == 5) {

            FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(screenWidth / 2, screenHeight / 2);
            FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(screenWidth / 2, screenHeight / 2);
            FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams(screenWidth / 2, screenHeight / 2);
            FrameLayout.LayoutParams lp4 = new FrameLayout.LayoutParams(screenWidth / 2, screenHeight / 2);
            FrameLayout.LayoutParams lp5 = new FrameLayout.LayoutParams(1, 1);
            views.get(0).setLayoutParams(lp1);
            lp2.setMargins(0, screenHeight / 2, 0, 0);
            views.get(1).setLayoutParams(lp2);
            lp3.setMargins(screenWidth / 2, 0, 0, 0);
            views.get(2).setLayoutParams(lp3);
            lp4.setMargins(screenWidth / 2, screenHeight / 2, 0, 0);
            views.get(3).setLayoutParams(lp4);
            views.get(4).setLayoutParams(lp5);
        }
    }

    /**
     * Kicks out the oldest listed channel. The local lists are not changed here.
     */
    public void kickoutChannelFirst(){
        if(channels.isEmpty()){
            return;
        }
        MediaChannel channel = channels.get(0);
        CastManager.getMgr().kickOut(channel);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCloseEvent(CloseChannelEvent event) {
        close(event.getChannelId());

    }


    /**
     * Drops the pending channel if it is the one closing, then updates its flag in CastManager. It
     * removes the matching view from the layout, destroys it and deletes index i from both lists
     * before re-tiling. Exceptions are only logged. The surface texture is removed and
     * onCloseChannel runs even when no channel matched.
     */
    private void close(int channelId) {
        Log.i(TAG, "close:");
        try {
            if(channelTemp!=null && channelId == channelTemp.getChannelId()){
                channelTemp=null;
            }
            CastManager.getMgr().updateChannelFlag(channelId, 2);
            for (int i = 0; i < channels.size(); i++) {
                if (channelId == channels.get(i).getChannelId()) {
                    frameLayout.removeView(views.get(i));
                    views.get(i).onDestroy();
                    views.remove(i);
                    channels.remove(i);
                    initDisplayUI();
                    break;
                }

            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        UIManager.getInstance().removeSurfaceTexture(channelId);
        if (notify != null) {
            notify.onCloseChannel(channels.size());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAirplay(final AirplayEvent event) {
        addChannel(event.mediaChannel, AIRPLAY_TEXTUREVIEW, event.userInfo);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAirAudio(final AirAudioEvent event) {
        addChannel(event.mediaChannel, AIRPLAY_AUDIO, event.userInfo);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGoogleCastWebview(GoogleCastWebviewEvent event) {
        addChannel(event.mediaChannel, GOOGLECAST_WEBVIEW, event.userInfo);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBJCast(final BJCastEvent event) {
        addChannel(event.mediaChannel, BJCAST_TEXTUREVIEW, event.userInfo);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGoogleCastSurface(GoogleCastSurfaceEvent event) {
        addChannel(event.mediaChannel, CHROMECAST_SURFACEVIEW, event.userInfo);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBJCastSurface(final BJCastSurfaceEvent event) {
        // iOS v2 and Windows app senders are shown on a texture view. Every other device type gets
        // a surface view.
        if(UserInfo.CALL_DEVICE_IOS_APP_V2 == event.userInfo.deviceType||UserInfo.CALL_DEVICE_WINDOWS_APP == event.userInfo.deviceType) {

            addChannel(event.mediaChannel, BJCAST_TEXTUREVIEW, event.userInfo);
        }else {
            addChannel(event.mediaChannel, BJCAST_SURFACEVIEW, event.userInfo);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAirSurface(AirSurfaceEvent event) {
        addChannel(event.mediaChannel, AIRPLAY_SURFACEVIEW, event.userInfo);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAirUrl(AirUrlEvent event) {
        addChannel(event.mediaChannel, AIRPLAY_URL, event.userInfo);
    }


    public boolean hasViews() {
        return !views.isEmpty();
    }

    /**
     * Asks CastManager to kick out each view's channel. The views themselves leave the lists only
     * in close.
     */
    public void clear() {
        Log.i(TAG, "clear: ");
        for (BaseView view : views) {
            CastManager.getMgr().kickOut(view.getChannel());
            Log.w(TAG, "kick out view1");
        }
    }

    /**
     * Replays the channel stashed while the display activity was in the background, and does
     * nothing when none is pending. A DlnaVideoChannel receives the new context first.
     */
    public void addChannel(Context context){
        if(channelTemp!=null && typeTemp!=-1){
            if(channelTemp instanceof DlnaVideoChannel){
                ((DlnaVideoChannel)channelTemp).setContext(context);
            }
            addChannel(channelTemp,typeTemp,userInfoTemp);
        }
    }

    private void addChannel(MediaChannel channel, int type, UserInfo userInfo) {
        Log.e(TAG, "addChannel: "+channel.getChannelId() + "type" +type);
        if (!iscanuse) {
            return;
        }
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK. The
        // channel waits in the *Temp fields until addChannel(Context) replays it.
        if (!BJCastSdk.isForeground()) {
            Log.d(TAG,"not CastDisplayActivity foreground");
            channelTemp = channel;
            userInfoTemp = userInfo;
            typeTemp = type;
            Intent intent = new Intent(context, CastDisplayActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return;
        }

        // The size is read again on every add, so the tiles follow the current layout size.
        initWidthHeight();
        channels.add(channel);
        BaseView view = getVideoView(channel, type,userInfo);
        if (view == null) {
            Log.e(TAG, "videoView == null");
            return;
        }
        view.onCreate(channel,userInfo);
        views.add(view);

        frameLayout.addView(view);

        initDisplayUI();
        // Clearing the pending channel here stops a later addChannel(Context) from adding it a
        // second time.
        channelTemp = null;
        typeTemp =-1;
        if (notify != null) {
            notify.onAddChannel(channel, channels.size());
        }
        // After each add, blocks the calling thread for 500 ms, which is the main thread when an
        // event handler made the call. An interrupt is rethrown as RuntimeException.
        try {
            Thread.sleep(500);
        }catch (InterruptedException e){
            throw new RuntimeException(e);
        }

    }

    public void onReqChannel(){
        if(notify!=null){
            notify.onReqChannel();
        }
    }

    /**
     * Builds the view from the activity stored by onPreview. AIRPLAY_AUDIO and DLNA_MUSIC both get
     * AudioView, and an unknown type returns null.
     */
    public BaseView getVideoView(MediaChannel event, int type,UserInfo userInfo) {
        BaseView view = null;
        switch (type) {
            case BJCAST_TEXTUREVIEW:
                view = new BJCastTextureView(activity);
                break;
            case AIRPLAY_AUDIO:
                view = new AudioView(activity);
                break;
            case AIRPLAY_SURFACEVIEW:
                view = new AirplaySurfaceVideoView(activity);
                break;
            case AIRPLAY_TEXTUREVIEW:
                view = new AirplayTextureView(activity);
                break;
            case BJCAST_SURFACEVIEW:
                view = new BJSurfaceView(activity);
                break;
            case AIRPLAY_URL:
                view = new AirUrlSurfaceView(activity);
                break;
            case CHROMECAST_SURFACEVIEW:
                view = new ChromeCastSurfaceView(activity);
                break;
            case DLNA_VIDEO:
                view = new DlnaVideoSurfaceView(activity);
                break;
            case DLNA_MUSIC:
                view = new AudioView(activity);
                break;
            case DLNA_PICTURE:
                view = new DlnaPictureView(activity);
                break;
            case GOOGLECAST_WEBVIEW:
                view = new WebviewView(activity,userInfo);
                break;
        }
        return view;

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void ondDlnaPicChannelEvent(DlnaPicChannelEvent event) {
        addChannel(event.mediaChannel, DLNA_PICTURE, event.userInfo);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void ondDlnaMusicChannelEvent(DlnaMusicChannelEvent event) {
        addChannel(event.mediaChannel, DLNA_MUSIC, event.userInfo);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDlnaVideoChannelEvent(DlnaVideoChannelEvent event) {
        addChannel(event.mediaChannel, DLNA_VIDEO, event.userInfo);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFullScreen(FullScreenEvent event) {
        Log.d(TAG, "onFullScreen: "+event);
        fullScreen(event.getType(), event.getChannelId());
    }

    /**
     * The first loop only checks that channelId is listed, and nothing changes if it is not. Mode
     * 0 gives the target view the full area, reports GL control status 1 and marks the channel
     * fullscreen. Every other view is muted, marked non-fullscreen and sized 0x0. Mode 1 restores
     * the tiles, which also unmutes every channel, and other modes do nothing.
     */
    private void fullScreen(int mode, int channelId) {
        int result = 0;
        for (MediaChannel mediaChannel : channels) {
            if (mediaChannel.getChannelId() == channelId) {
                result++;
            }
            if (result != 0) break;
        }
        if (result == 0) return;
        if (mode == 0) {
            FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(screenWidth, screenHeight);
            FrameLayout.LayoutParams zero = new FrameLayout.LayoutParams(0,0);
            for (int i = 0; i < views.size(); i++) {
                BaseView view = views.get(i);
                if (view.getChannelId() == channelId) {
                    if (CastManager.getMgr().getChannelById(view.getChannelId()) instanceof GLScreenRenderChannel)
                        CastManager.getMgr().getCastModule().notifyCtrlStatus(CastManager.getMgr().getChannelById(view.getChannelId()),1);
                    CastManager.getMgr().putFullScreen(1,view.getChannel());
                    view.setLayoutParams(lp1);
                } else {
                    if (CastManager.getMgr().getChannelById(view.getChannelId()) instanceof GLScreenRenderChannel)
                        CastManager.getMgr().getCastModule().notifyCtrlStatus(CastManager.getMgr().getChannelById(view.getChannelId()),0);
                    view.getChannel().setMute();
                    CastManager.getMgr().putFullScreen(0,view.getChannel());
                    view.setLayoutParams(zero);
                }

            }

        } else if (mode == 1) {
            initDisplayUI();
        }
    }

}
