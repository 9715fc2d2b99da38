/*
 * Plays one DLNA audio stream and reports its progress to the renderer. The constructor makes a
 * player engine for the URL and starts a private HandlerThread that runs a DlnaEventHandle. It
 * also collects HTML-decoded track metadata and starts an async cover-art fetch. The engine
 * reports state through setPlayerState, which queues state and duration messages. PREPARED starts
 * a 500 ms timer that queues position messages. close shuts down the timer, the engine and the
 * thread, and the MC_DEAD check makes these steps run only once.
 */
package com.ixtavik.bjcastsdk.dlna;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Surface;

import com.ixtavik.bjcastsdk.base.AudioInfo;
import com.ixtavik.bjcastsdk.base.MediaChannelWrapper;
import com.ixtavik.bjcastsdk.base.PlayerState;
import com.ixtavik.bjcastsdk.event.CoverArtEvent;
import com.ixtavik.bjcastsdk.event.TrackInfoEvent;
import com.ixtavik.bjcastsdk.playerEngine.PlayerEngine;
import com.ixtavik.bjcastsdk.playerEngine.PlayerEngineSuper;
import com.ixtavik.bjcastsdk.util.HTMLDecoder;
import com.ixtavik.bjcastsdk.util.HttpUtils;
import com.ixtavik.bjcastsdk.video.IVideoPlayer;
import com.ixtavik.bjcastsdk.video.VideoListener;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.cbox.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class DlnaMusicChannel extends MediaChannelWrapper implements IVideoPlayer {
    private static final String TAG = "DlnaMusicChannel";
    private  final PlayerEngineSuper playerEngine ;
    /**
     * Null until the first PREPARED state; refreshPos creates it once, and close cancels it.
     */
    private Timer checkPosTimer ;
    private final HandlerThread handlerThread;
    /**
     * All renderer events for this channel pass through this handler, so they reach DLNA in the
     * order they were queued.
     */
    private final DlnaEventHandle handler;
    private final AudioInfo audioInfo ;
    protected Context context;
    protected VideoListener videoListener;

    public DlnaMusicChannel(MediaChannelInfo  info)
    {
        super(info);
        String uri = info.getUrlPath();
        playerEngine =new PlayerEngine(this,uri).getPlayerEngine();
        handlerThread = new HandlerThread("dlna_video_channl");
        handlerThread.start();
        handler = new DlnaEventHandle(handlerThread.getLooper(),this);
        audioInfo = new AudioInfo();
        audioInfo.setAblum(HTMLDecoder.decode(info.getMediaModel().getAlbum()));
        audioInfo.setArtist(HTMLDecoder.decode(info.getMediaModel().getArtist()));
        audioInfo.setAudioChannelID(getChannelId());
        audioInfo.setTitle(HTMLDecoder.decode(info.getMediaModel().getTitle()));
        audioInfo.setAlbumUri(info.getMediaModel().getAlbumUri());
        // The fetch runs in the background; its callback stores the bytes and posts a
        // CoverArtEvent at once. viewCreated posts the cover again if the bytes arrived before the
        // view existed.
        HttpUtils.getInstance().doGetByteArrayAsync(info.getMediaModel().getAlbumUri(), null, null, new HttpUtils.CallBack() {
            @Override
            public void onRequestComplete(byte[] result) {
                audioInfo.setCoverArt(result);
                audioInfo.setLen(result.length);
                EventBus.getDefault().post(new CoverArtEvent(getChannelId(),audioInfo.getCoverArt(),audioInfo.getLen()));
            }

            // Only the byte-array result is used; a string result is ignored.
            @Override
            public void onRequestComplete(String result) {

            }
        });
    }

    @Override
    public void setVideoListener(VideoListener videoListener)
    {
        this.videoListener = videoListener;
        handler.setVideoListener(videoListener);
    }

    @Override
    public VideoListener getVideoListener() {
        return videoListener;
    }

    @Override
    public void onFrame(int width, int height, int displayInSec) {

    }

    @Override
    public boolean open() {
        Log.i(TAG,"open: " + getMediaInfo().getUrlPath());
        // The channel is marked opened before the engine opens, and open reports success without
        // checking the engine.
        setState(MediaChannel.MCState.MC_OPENED);
        playerEngine.open();
        return true;
    }
    @Override
    public void close() {
        // super.close runs on every call, but the MC_DEAD guard below lets the rest run only on
        // the first call.
        super.close();
        Log.i(TAG,"close id:" + getChannelId() + " state:" + state);
        if (state == MediaChannel.MCState.MC_DEAD)
            return;
        setState(MediaChannel.MCState.MC_DEAD);
        if (checkPosTimer != null) {
            // The timer is cancelled before the thread quits, so no new position messages are
            // queued while the handler shuts down.
            checkPosTimer.cancel();
        }
        playerEngine.close();
        if(handlerThread != null) {
            // quitSafely still delivers messages that are already due, and join waits for the
            // thread to end, so close returns only after the last queued events have been handled.
            handlerThread.quitSafely();
            try {
                handlerThread.join();
            } catch (InterruptedException e) {
                Log.e(TAG, e.toString());
            }
        }
        Log.i(TAG,"close done id:" + getChannelId() + " state:" + state);
    }

    @Override
    public void pause() {
        Log.i(TAG,"pause ,channel id:"+ getChannelId());
        // The listener is told directly here, before the engine is asked to pause.
        if(videoListener != null)
        {
            videoListener.onPause();
        }
        playerEngine.pause();
    }

    @Override
    public void play() {
        Log.i(TAG,"play ,channel id:"+ getChannelId());
        if(videoListener != null)
        {
            videoListener.onStart();
        }
        playerEngine.play();
    }

    @Override
    public void seek(int seek) {
        Log.d(TAG, "seek: " + seek);
        playerEngine.seek(seek);
    }

    @Override
    public void setSpeed(float speed) {

    }

    @Override
    public void setVolume(int volumeIdx) {

        Log.d(TAG, "setVolume: " + volumeIdx);
        if(playerEngine != null)
        {
            playerEngine.setVolume(volumeIdx);
        }
    }

    @Override
    public float getSpeed() {
        return 0;
    }

    @Override
    public int getPts() {
        // Returns 0 when there is no engine, so the position timer still has a value to send.
        if(playerEngine !=null)
            return playerEngine.getPts();
        return 0;
    }

    @Override
    public int getDuation() {
        return playerEngine.getDuation();
    }
    /**
     * Repeated calls do nothing once the timer exists. The first task runs at once and then every
     * 500 ms, so each second queues two REFRESH_POS messages, each with getPts read on the timer
     * thread.
     */
    public void refreshPos()
    {
        if(checkPosTimer == null)
        {
            checkPosTimer = new Timer();
            checkPosTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Message s = handler.obtainMessage(DlnaEventHandle.DLNA_VIDEO_EVENT_REFRESH_POS);
                    s.arg1 = getPts();
                    s.sendToTarget();
                }
            }, 0, 500);//立即执行，每500ms执行一次
        }
    }
    @Override
    public void setPlayerState(PlayerState playerState)
    {
        Log.i(TAG,"setPlayerState",playerState.toString());
        // Only these six states are forwarded as renderer state. PREPARED, for example, only
        // starts the position timer.
        if ((playerState == PlayerState.PLAYER_STATE_PREPARING) ||
                (playerState == PlayerState.PLAYER_STATE_STARTED) ||
                (playerState == PlayerState.PLAYER_STATE_PAUSED) ||
                (playerState == PlayerState.PLAYER_STATE_RELEASED) ||
                (playerState == PlayerState.PLAYER_STATE_ERROR) ||
                (playerState == PlayerState.PLAYER_STATE_COMPLETED)
                ) {
            Message s = handler.obtainMessage(DlnaEventHandle.DLNA_VIDEO_EVENT_SET_STATE);
            s.obj = playerState;
            s.sendToTarget();

        }
        if(playerState == PlayerState.PLAYER_STATE_PREPARED){
            refreshPos();
        }
        // The STARTED state message is queued before this duration message on the same handler, so
        // the renderer gets the play state first and then the duration.
        if(playerState == PlayerState.PLAYER_STATE_STARTED)
        {
            Message s = handler.obtainMessage(DlnaEventHandle.DLNA_VIDEO_EVENT_SET_DURATION);
            s.arg1 = playerEngine.getDuation();
            s.sendToTarget();
        }

    }

    /**
     * view创建完成时候调用次函数用于发送状态以及音乐数据信息
     */
    public void viewCreated(){
        // Setting MC_RUN_FRONT first marks the channel as shown in front before its data is
        // posted.
        Log.i(TAG,"viewCreated");
        setState(MediaChannel.MCState.MC_RUN_FRONT);
        EventBus.getDefault().post(new TrackInfoEvent(getChannelId(),audioInfo.getAblum(),audioInfo.getTitle(),audioInfo.getArtist()));
        // Cover art is posted only when it is already downloaded and not empty; otherwise the
        // fetch callback will post it later.
        if(audioInfo.getCoverArt() != null  && audioInfo.getCoverArt().length>0){
            EventBus.getDefault().post(new CoverArtEvent(getChannelId(),audioInfo.getCoverArt(),audioInfo.getLen()));
        }
    }

    @Override
    public void setSurface(Surface surface) {
        // The surface is kept in the inherited field as well as passed to the engine.
        this.surface = surface;
        playerEngine.setSurface(surface);
        Log.i(TAG,"setSurface surface:" +surface);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void setMute() {
        // The inherited mute state is updated first, and then the engine is muted if it exists.
        super.setMute();
        if(playerEngine != null) {
            playerEngine.setMute();
        }
    }

    @Override
    public void setUnmute() {
        super.setUnmute();
        if(playerEngine != null) {
            playerEngine.setUnmute();
        }
    }
}
