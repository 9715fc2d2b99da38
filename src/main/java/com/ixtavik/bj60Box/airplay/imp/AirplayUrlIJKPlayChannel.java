/*
 * Plays an AirPlay URL stream through an IjkMediaPlayer inside a media channel, and gives the
 * video controller play, pause, seek, duration and position through IVideoPlayer. open creates the
 * player on the stored surface and starts asynchronous preparation. onPrepared then posts a
 * VideoSizeEvent scaled to fit the screen and starts playback. Two states are kept: playerState
 * follows the real player lifecycle, while ctrlPlayerState holds the last play or pause request,
 * so a pause sent before preparation ends is applied right after the start. A one-shot timer
 * releases a player that is still preparing five seconds after open, and close cancels that timer
 * and releases the player.
 */
package com.ixtavik.bj60Box.airplay.imp;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.ixtavik.bj60Box.event.AirplayUrlPlayEndEvent;
import com.ixtavik.bj60Box.event.VideoSizeEvent;
import com.ixtavik.bj60Box.video.IVideoPlayer;
import com.ixtavik.bj60Box.video.VideoListener;
import com.ixtavik.bjcastsdk.BJCastSdk;
import com.ixtavik.cbox.module.ComBuffer;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Decoding and drawing happen inside the player, straight onto the inherited surface, so the frame
 * and buffer methods of MediaChannel take no part in playback here.
 */
public class AirplayUrlIJKPlayChannel extends MediaChannel implements IVideoPlayer {

    private static final String TAG = "UrlPlayChannel";
    private String url;
    private IjkMediaPlayer player;
    private IJKPlayerState playerState;
    /**
     * Starts as STARTED, so a prepared player begins playing unless pause() was called first.
     */
    private IJKPlayerState ctrlPlayerState;
    private final Object playerLock = new Object();

    /**
     * One timer per channel; close cancels it, so it cannot be scheduled again after close.
     */
    private Timer checkPrepareTimer;

    /**
     * Cached duration in milliseconds; it stays -1 until a started player reports a positive
     * value.
     */
    private int duation = -1;

    public AirplayUrlIJKPlayChannel(final MediaChannelInfo mci) {
        super(mci);
        url = mci.getUrlPath();
        player = null;
        playerState = IJKPlayerState.PLAYER_STATE_UNINIT;
        ctrlPlayerState = IJKPlayerState.PLAYER_STATE_STARTED;
        checkPrepareTimer = new Timer();
    }

    public void setContext(Context context){
        this.context = context;
    }

    protected Context context;
    protected VideoListener videoListener;

    /**
     * Once a positive duration is cached it is returned without touching the player. Until then it
     * is read only from a STARTED player, and an unknown or non-positive length is reported as 20
     * hours (20 * 3600 * 1000 = 72,000,000 ms) rather than zero.
     */
    @Override
    public int getDuation() {
        if(duation > 0){
            return duation;
        }
        if(null != player && playerState.equals(IJKPlayerState.PLAYER_STATE_STARTED)){
            // getDuration returns a long in milliseconds; the int cast holds lengths up to about
            // 24.8 days.
            duation = (int) player.getDuration();
            Log.v(TAG, "getDuration" + playerState + "  " + duation);
        }
        if(duation <= 0){
            return 20 * 3600* 1000;
        }
        return duation;
    }

    @Override
    public void pause() {
        Log.i(TAG, "pause: AirplayUrlPlayChannel pause ,channel id:" + this.getChannelId());
        // All access to the player and playerState is guarded by one per-channel lock object.
        synchronized (playerLock){
            if(null != player &&
                    (IJKPlayerState.PLAYER_STATE_PAUSED == playerState
                            || IJKPlayerState.PLAYER_STATE_STARTED == playerState
                            || IJKPlayerState.PLAYER_STATE_PREPARED == playerState)) {
                player.pause();
                setPlayerState(IJKPlayerState.PLAYER_STATE_PAUSED);
            }
        }
        // Recorded even when the player cannot pause yet, so a pause sent while preparing is
        // applied by onPrepared after it starts the player.
        ctrlPlayerState = IJKPlayerState.PLAYER_STATE_PAUSED;
        if(null != videoListener) {
            videoListener.onPause();
        }
    }

    @Override
    public void play() {
        Log.i(TAG, "AirplayUrlPlayChannel play ,channel id:" + this.getChannelId());
        if(null != player){
            synchronized (playerLock) {
                if(IJKPlayerState.PLAYER_STATE_PAUSED == playerState
                        || IJKPlayerState.PLAYER_STATE_STARTED == playerState
                        || IJKPlayerState.PLAYER_STATE_PREPARED == playerState){
                    player.start();
                    setPlayerState(IJKPlayerState.PLAYER_STATE_STARTED);
                }
            }
        }
        // Recorded even with no player, so the start that onPrepared makes stays in force.
        ctrlPlayerState = IJKPlayerState.PLAYER_STATE_STARTED;
        if(null != videoListener){
            videoListener.onStart();
        }

    }

    @Override
    public void seek(int sec) {
          if(null != player){
              if(IJKPlayerState.PLAYER_STATE_PAUSED == playerState
                  || IJKPlayerState.PLAYER_STATE_STARTED == playerState
                  || IJKPlayerState.PLAYER_STATE_PREPARED == playerState) {
                  // Seconds become milliseconds, for example seek(90) asks for position 90000.
                  player.seekTo(sec * 1000);
                  Log.i(TAG, "AirplayUrlPlayChannel seek:" + sec);
              }
              else {
                  Log.i(TAG, "AirplayUrlPlayChannel seek:" + sec  + " in error state:" + playerState.toString());
              }
          }
    }

    @Override
    public int getPts() {
        int rs = 0;
        synchronized (playerLock){
            if(null != player
                    && (playerState == IJKPlayerState.PLAYER_STATE_STARTED
                    || playerState == IJKPlayerState.PLAYER_STATE_PAUSED)) {
                rs = (int) player.getCurrentPosition();
            }
            // A zero result, which also covers a missing player or one not STARTED or PAUSED, is
            // reported as 1 ms.
            if(rs == 0){
                rs = 1;
            }
            return rs;
        }
    }

    @Override
    public void setVideoListener(VideoListener listener) {
          this.videoListener = listener;
    }

    /**
     * Logs only real changes. Every call in this class is made while holding playerLock.
     */
    public  void setPlayerState(IJKPlayerState newState){
        if(playerState != newState){
            Log.i(TAG, "setPlayerState: url channel:" + this.getChannelId()
                    + " playState from " + playerState.toString() + " to " + newState.toString());
            playerState = newState;
        }
    }


    /**
     * The surface is stored before the check, so open can give it to a player created later; a
     * live player gets it only between INIT and release.
     */
    @Override
    public void setSurface(Surface surface){
        this.surface = surface;
        synchronized (playerLock){
            if(playerState != IJKPlayerState.PLAYER_STATE_UNINIT
                    && playerState != IJKPlayerState.PLAYER_STATE_RELEASED
                    && null != player) {
                player.setSurface(surface);
            }
        }
        Log.i(TAG, "setSurface surface:" + surface);
    }


    @Override
    public boolean open(){
        Log.d(TAG, "AirplayUrlPlayChannel open id:"+ this.getChannelId() + " state:"+ this.state);
        setState(MCState.MC_OPENED);
        synchronized (playerLock) {
            player = new IjkMediaPlayer();
            player.setOption(4, "framedrop", 5L);

            try {
                // On failure the new player is released and null again, playerState is RELEASED
                // and no timer is scheduled, so open returns false with nothing left running.
                player.setDataSource(url);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
                player.release();
                this.setPlayerState(IJKPlayerState.PLAYER_STATE_RELEASED);
                player = null;
                return false;
            }
            player.setSurface(surface);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.setPlayerState(IJKPlayerState.PLAYER_STATE_INIT);
        }

        // Listeners are added before prepareAsync below, so the prepared and error callbacks
        // cannot fire before they are in place.
        player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                Log.i(TAG, "url channel:" + getChannelId() + " onPrepared"
                        + " ctrlPlayerState:" + ctrlPlayerState.toString());
                synchronized (playerLock) {
                    // Only a player still PREPARING is started; if the timeout or close released
                    // it first, the state is RELEASED and nothing happens.
                    if (IJKPlayerState.PLAYER_STATE_PREPARING == playerState) {
                        // The fitted size needs the video dimensions, which are known only once
                        // the player is prepared.
                        ViewSize size = getFitSize(BJCastSdk.getInstance().getContext(),player);
                        setPlayerState(IJKPlayerState.PLAYER_STATE_PREPARED);
                        VideoSizeEvent event = new VideoSizeEvent(channelId,
                                size.width, size.height);
                        EventBus.getDefault().post(event);
                        player.start();
                        setPlayerState(IJKPlayerState.PLAYER_STATE_STARTED);
                    }
                }
                // Checked outside the lock; pause() takes playerLock itself and pauses the player
                // that was just started.
                if (ctrlPlayerState == IJKPlayerState.PLAYER_STATE_PAUSED) {
                    pause();
                }
            }
        });

        player.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                Log.i(TAG, "url channel:" + getChannelId() + " onError what:" + what);
                // A closed channel posts no end event, so errors raised while tearing down are not
                // reported.
                if (state != MCState.MC_DEAD) {
                    EventBus.getDefault().post(new AirplayUrlPlayEndEvent(getChannelId(), what));
                }
                return false;
            }
        });

        player.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                Log.i(TAG, "url channel:" + getChannelId() + " onCompletion what:" + mp);
            }
        });


        synchronized (playerLock){
            // Preparation starts only from INIT, the state a successful setDataSource leaves.
            if(playerState == IJKPlayerState.PLAYER_STATE_INIT){
                player.prepareAsync();
                setPlayerState(IJKPlayerState.PLAYER_STATE_PREPARING);
            }
        }
        // Runs once, five seconds after open. A player still preparing is released as timed out,
        // and a started or paused one gets a single onPerFrame call.
        checkPrepareTimer.schedule(new TimerTask() {
            @Override
            public void run(){
                synchronized (playerLock){
                    if(playerState == IJKPlayerState.PLAYER_STATE_PREPARING) {
                        Log.e(TAG, "url channel:" + getChannelId() + " prepare timeout:");
                        doReleasePlayer();
                    }
                    else  if(playerState == IJKPlayerState.PLAYER_STATE_STARTED
                            || playerState == IJKPlayerState.PLAYER_STATE_PAUSED){
                        if(null != videoListener){
                            videoListener.onPerFrame();
                        }
                    }
                }
            }
        }, 5 * 1000);
        return true;
    }

    /**
     * Only STARTED and PAUSED players are stopped before release. UNINIT and RELEASED match no
     * case and do nothing, so a second call after release is harmless.
     */
    private void  doReleasePlayer(){
        synchronized (playerLock) {
            Log.i(TAG, "doReleasePlayer: channnel id:"+ this.getChannelId() + " state:" + playerState.toString());
            switch (playerState) {
                case PLAYER_STATE_PAUSED:
                case PLAYER_STATE_STARTED:
                    if (null != player) {
                        player.stop();
                        player.release();
                        player = null;
                        setPlayerState(IJKPlayerState.PLAYER_STATE_RELEASED);
                    }
                    break;
                case PLAYER_STATE_INIT:
                case PLAYER_STATE_PREPARING:
                case PLAYER_STATE_PREPARED:
                if (null != player) {
                    player.release();
                    player = null;
                    setPlayerState(IJKPlayerState.PLAYER_STATE_RELEASED);
                }
                break;
            }
            return;
        }
    }
    @Override
    public void close(){
        Log.d(TAG, "AirplayUrlPlayChannel close id:"+ this.getChannelId() + " state:"+ this.state);
        // The MC_DEAD check makes close idempotent. The timer is cancelled before release, so a
        // pending timeout task does not run afterwards.
        if(state != MCState.MC_DEAD) {
            setState(MCState.MC_DEAD);
            checkPrepareTimer.cancel();
            synchronized (playerLock) {
                doReleasePlayer();
            }
            Log.d(TAG, "AirplayUrlPlayChannel close done id:" + this.getChannelId() + " state:" + this.state);
        }
    }

    @Override
    public void onFrame(int frameLen, int w, int h){
        // Frames reach this channel only through the player; this fails only when assertions are
        // enabled.
        assert false;
    }
    @Override
    public void onAudioFrame(ComBuffer data) {
        assert false;
    }
    @Override
    public ComBuffer reqBuffer(int req_length) {
        // No buffer is supplied, since the player fetches the stream itself.
        return null;
    }

    /**
     * Width in pixels of the default display, read from the WindowManager.
     */
    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getWidth();
    }
    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getHeight();
    }

    public static class ViewSize{
        public int width = 0;
        public int height = 0;
    }
    /**
     * Scales the video to fit the screen with its aspect ratio kept, filling the width when the
     * video is wider than the screen and the height otherwise. Example: 1280x720 (1.78) on
     * 1920x1200 (1.6) gives diff 1920/1280 = 1.5 and 1920x1080; 720x1280 (0.56) on 1920x1080
     * (1.78) gives diff 1080/1280 = 0.84375 and 607x1080 after truncation.
     */
    public static ViewSize getFitSize(Context context,IjkMediaPlayer mediaPlayer) {
        int videoWidth = mediaPlayer.getVideoWidth();
        int videoHeight = mediaPlayer.getVideoHeight();
        double videoFit = videoWidth * 1.0 / videoHeight;
        int width = getScreenWidth(context);
        int height = getScreenHeight(context);
        double screenFit = width * 1.0 / height;
        double diff;
        if (videoFit > screenFit) {
            diff = width * 1.0 / videoWidth;
        } else {
            diff = height * 1.0 / videoHeight;
        }
        ViewSize viewSize = new ViewSize();
        viewSize.width = (int) (videoWidth * diff);
        viewSize.height = (int) (videoHeight * diff);
        return viewSize;
    }
}
