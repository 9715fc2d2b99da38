/*
 * Plays a DLNA-pushed media URL through an Android MediaPlayer as a media channel, and tracks the
 * player in its own PlayerState machine. open() creates the player and a handler thread, then
 * setSurface or setSurfaceHolder calls preparePlayer, which sets the data source, registers
 * listeners and starts asynchronous preparation under a five-second timeout. State changes go
 * through setPlayerState, which posts messages to DlnaEventHandle; that handler reports state,
 * position and duration to DlnaMediaRenderModule and the VideoListener on the handler thread.
 * ctrlPlayerState keeps the last play or pause request, so a pause asked for during preparation is
 * applied once onPrepared starts playback. close() cancels the timers, releases the player and
 * joins the handler thread.
 */
package com.ixtavik.bj60Box.dlna;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.ixtavik.bj60Box.event.VideoSizeEvent;
import com.ixtavik.bj60Box.video.IVideoPlayer;
import com.ixtavik.bj60Box.video.VideoListener;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.dlna.mediarender.DlnaMediaRenderModule;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class DlnaVideoMediaChannel extends MediaChannel implements IVideoPlayer {
    private static final String TAG = DlnaVideoMediaChannel.class.getSimpleName();
    /**
     * Cached duration; it stays -1 until the player reports it, and getDuation stops querying once
     * it is positive.
     */
    private int duation = -1;
    private String url;
    private MediaPlayer player;
    /**
     * Actual player state as tracked here, read and changed under stateLock except in the error
     * and completion listeners.
     */
    private PlayerState playerState;
    /**
     * Starts as STARTED, so playback begins right after preparation unless pause() is called
     * first.
     */
    private PlayerState ctrlPlayerState;
    private final Object stateLock = new Object();
    private Timer checkPrepareTimer;
    private HandlerThread handlerThread;
    private Handler handler;
    /**
     * Message codes for DlnaEventHandle; arg1 carries a PlayerState value, a position or a
     * duration respectively.
     */
    private static final int DlnaVideoEvent_SetState = 0;
    private static final int DlnaVideoEvent_RefrenshPos = 1;
    private static final int DlnaVideoEvent_SetDuation = 2;
    /**
     * Created on the first PREPARED transition and fires notifyPos every 500 ms until close().
     */
    private Timer chackPosTimer;

    public DlnaVideoMediaChannel(MediaChannelInfo channelInfo) {
        super(channelInfo);
        this.url = channelInfo.getUrlPath();
        player = null;
        playerState = PlayerState.PLAYER_STATE_UNINIT;
        ctrlPlayerState = PlayerState.PLAYER_STATE_STARTED;
        checkPrepareTimer = new Timer();
    }

    protected VideoListener videoListener;

    @Override
    public void setVideoListener(VideoListener videoListener) {
        this.videoListener = videoListener;
    }

    @Override
    public void onFrame(int index, int width, int height) {
    }

    @Override
    public int getDuation() {
        // Once a positive duration is cached, it is returned without asking the player again.
        if (this.duation > 0) {
            return this.duation;
        }
        // The player is queried only while STARTED; in any other state the cached value is left as
        // it is.
        if (player != null && playerState.equals(PlayerState.PLAYER_STATE_STARTED)) {
            this.duation = player.getDuration();
            Log.v(TAG, "getDuration" + this.playerState + "  " + this.duation);
        }
        // An unknown or non-positive duration yields the fixed value 72000000, which is not
        // cached, so a later call can still pick up the real duration.
        if (this.duation <= 0) {
            return 72000000;
        }
        return this.duation;
    }

    @Override
    public void pause() {
        Log.i(TAG, "pause: AirplayUrlPlayChannel pause ,channel id:" + getChannelId());
        synchronized (stateLock) {
            // The pause is issued only in PAUSED, STARTED or PREPARED; in other states only the
            // request is recorded below.
            if (player != null&&(PlayerState.PLAYER_STATE_PAUSED == playerState
                    || PlayerState.PLAYER_STATE_STARTED == playerState
                    || PlayerState.PLAYER_STATE_PREPARED == playerState)) {
                player.pause();
                setPlayerState(PlayerState.PLAYER_STATE_PAUSED);
            }
        }
        // Recorded even when nothing was paused, so onPrepared can apply the pause after
        // preparation finishes.
        ctrlPlayerState=PlayerState.PLAYER_STATE_PAUSED;
    }

    /**
     * Runs on the position timer's thread; the state check stops position reports once the player
     * is released, completed or in error.
     */
    private void notifyPos() {
        synchronized (stateLock) {
            if (PlayerState.PLAYER_STATE_PAUSED == playerState
                    || PlayerState.PLAYER_STATE_STARTED == playerState
                    || PlayerState.PLAYER_STATE_PREPARED == playerState) {
                Message msg = handler.obtainMessage(DlnaVideoEvent_RefrenshPos);
                // getPts takes stateLock again, which works because Java monitors are reentrant.
                msg.arg1 = getPts();
                msg.sendToTarget();
            }
        }
    }

    @Override
    public void play() {
        Log.i(TAG, "DlnaVideoChannel play ,channel id:" + getChannelId());
        if (player != null) {
            synchronized (stateLock){
                if (PlayerState.PLAYER_STATE_PAUSED == playerState
                        || PlayerState.PLAYER_STATE_STARTED == playerState
                        || PlayerState.PLAYER_STATE_PREPARED == playerState) {
                    player.start();
                    // Moving to STARTED posts a SetState message, so the render module and
                    // listener learn of the start.
                    setPlayerState(PlayerState.PLAYER_STATE_STARTED);
                }
            }

        }
        // Recorded even without a player, which cancels an earlier pause request before
        // preparation completes.
        ctrlPlayerState=PlayerState.PLAYER_STATE_STARTED;
    }

    @Override
    public void seek(int sec) {
        if (player != null) {
            if (PlayerState.PLAYER_STATE_PAUSED == playerState
                    || PlayerState.PLAYER_STATE_STARTED == playerState
                    || PlayerState.PLAYER_STATE_PREPARED == playerState) {
                // Seconds become milliseconds: seek(90) seeks to 90000 ms.
                player.seekTo(sec * 1000);
                Log.i(TAG, "DlnaVideoChannel seek:" + sec);
            } else {
                Log.i(TAG, "DlnaVideoChannel seek:" + sec + " in error state:" + playerState.toString());
            }
        }
    }

    @Override
    public int getPts() {
        synchronized (stateLock) {
            int pos = 0;
            if (player != null && (playerState == PlayerState.PLAYER_STATE_STARTED
                    || playerState == PlayerState.PLAYER_STATE_PAUSED)) {
                pos = player.getCurrentPosition();
            }
            // A 0 position is reported as 1, so for example a PREPARED player yields 1 instead of
            // 0.
            if (pos == 0) {
                pos = 1;
            }
            return pos;
        }
    }

    /**
     * Does nothing when the state is unchanged, so repeating a transition sends no duplicate
     * message; it needs the handler created in open().
     */
    public void setPlayerState(PlayerState playerState) {
        if (this.playerState != playerState) {
            Log.i(TAG, "setPlayerState: url channel:" + getChannelId()
                    + " playState from " + this.playerState.toString()
                    + " to " + playerState.toString());
            this.playerState = playerState;
            // UNINIT, INIT and PREPARED are not reported; onPrepared moves from PREPARED straight
            // on to STARTED.
            if (this.playerState == PlayerState.PLAYER_STATE_PREPARING
                    || this.playerState == PlayerState.PLAYER_STATE_STARTED
                    || this.playerState == PlayerState.PLAYER_STATE_PAUSED
                    || this.playerState == PlayerState.PLAYER_STATE_RELEASED
                    || this.playerState == PlayerState.PLAYER_STATE_ERROR
                    || this.playerState == PlayerState.PLAYER_STATE_COMPLETED) {
                Message msg = handler.obtainMessage(DlnaVideoEvent_SetState);
                msg.arg1 = this.playerState.getValue();
                msg.sendToTarget();
            }

            // The null check keeps a later PREPARED transition from scheduling a second position
            // timer; the first run has no delay.
            if (this.playerState==PlayerState.PLAYER_STATE_PREPARED&&chackPosTimer==null){
                chackPosTimer=new Timer();
                chackPosTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        notifyPos();
                    }
                },0,500);
            }
        }
    }

    @Override
    public void setSurface(Surface surface) {
        // Stored before the check, so a later preparePlayer still applies this surface.
        this.surface = surface;
        synchronized (stateLock) {
            Log.d(TAG, "setSurface: " + playerState + " " + (player != null));
            // preparePlayer returns unless the state is UNINIT, so after preparation this call
            // only swaps the output surface.
            if (playerState != PlayerState.PLAYER_STATE_RELEASED
                    && playerState != PlayerState.PLAYER_STATE_COMPLETED
                    && player != null) {
                player.setSurface(surface);
                preparePlayer();
            }
        }
        Log.i(TAG, "setSurface surface:" + surface);
    }

    @Override
    public void setSurfaceHolder(SurfaceHolder surface) {
        // Only the channel state is checked here; preparePlayer's own checks cover a missing
        // player or a started one.
        this.surfaceHodler = surface;
        if (surfaceHodler != null && state != MCState.MC_DEAD) {
            preparePlayer();
        }
        Log.i(TAG, "setSurface setSurfaceHolder:" + surface);
    }

    /**
     * value is what travels in message arg1 and is compared in DlnaEventHandle; toString wraps the
     * description, e.g. {STARTED}.
     */
    enum PlayerState {
        PLAYER_STATE_UNINIT("UNINIT", 0),
        PLAYER_STATE_INIT("INIT", 1),
        PLAYER_STATE_PREPARING("PREPARING", 2),
        PLAYER_STATE_PREPARED("PREPARED", 3),
        PLAYER_STATE_STARTED("STARTED", 4),
        PLAYER_STATE_PAUSED("PAUSED", 5),
        PLAYER_STATE_RELEASED("RELEASED", 6),
        PLAYER_STATE_COMPLETED("COMPLETED", 7),
        PLAYER_STATE_ERROR("ERROR", 8);

        PlayerState(String desp, int val) {
            descp = desp;
            value = val;
        }

        @Override
        public String toString() {
            return "{" + descp + "}";
        }

        private String descp;
        private int value;

        public int getValue() {
            return value;
        }
    }

    public static class ViewSize {
        public int width = 0;
        public int height = 0;
    }

    /**
     * Width in pixels of the default display, read through WindowManager.
     */
    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getWidth();
    }

    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getHeight();
    }

    /**
     * Scales the video to fill the screen on one axis while keeping its aspect ratio: a 1920x800
     * video (2.4) on a 1920x1080 screen (about 1.78) takes the width branch with scale 1.0, giving
     * 1920x800; a 1280x720 video has the same ratio as the screen, takes the height branch with
     * scale 1.5 and gives 1920x1080.
     */
    public static ViewSize getFitSize(Context context,
                                      IjkMediaPlayer mediaPlayer) {
        int windowWidth, windowHeight;
        double ratio;
        int videoWidth, videoHeight;
        videoWidth = mediaPlayer.getVideoWidth();
        videoHeight = mediaPlayer.getVideoHeight();
        // With a 0x0 video size this is NaN, the comparison is false, the height branch gives an
        // infinite scale, and both results cast to 0.
        ratio = videoWidth * 1.0 / videoHeight;
        windowWidth = getScreenWidth(context);
        windowHeight = getScreenHeight(context);
        double windowRatio = windowWidth * 1.0 / windowHeight;
        if (ratio > windowRatio) {
            ratio = windowWidth * 1.0 / videoWidth;
        } else {
            ratio = windowHeight * 1.0 / videoHeight;
        }
        ViewSize viewSize = new ViewSize();
        viewSize.width = (int) (videoWidth * ratio);
        viewSize.height = (int) (videoHeight * ratio);
        return viewSize;
    }

    /**
     * Runs its setup only for an existing player in UNINIT, so each player from open() is set up
     * at most once.
     */
    private void preparePlayer() {
        Log.d(TAG, "preparePlayer: " + this.playerState);
        synchronized (stateLock) {  // state change sync
            if (player == null || playerState != PlayerState.PLAYER_STATE_UNINIT) {
                return;
            }
            try {
                // On IOException the player is released and set to null, so later calls find no
                // player and do nothing.
                player.setDataSource(url);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
                player.release();
                setPlayerState(PlayerState.PLAYER_STATE_RELEASED);
                player = null;
                return;
            }

            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            //set surface
            if (surfaceHodler != null) {
                player.setDisplay(surfaceHodler);
            }
            if (surface != null) {
                player.setSurface(surface);
            }
            setPlayerState(PlayerState.PLAYER_STATE_INIT);
        }

        // Listeners are registered before prepareAsync below, so onPrepared cannot fire before
        // they exist.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.i(TAG, "url channel:" + getChannelId() + " onPrepared ctrlPlayerState:" + ctrlPlayerState.toString());
                // One size event is posted for each output target that is set, so two identical
                // events when both are present.
                if (surfaceHodler != null) {
                    VideoSizeEvent videoSize = new VideoSizeEvent(channelId,mp.getVideoWidth(),mp.getVideoHeight());
                    EventBus.getDefault().post(videoSize);
                }
                if (surface != null) {
                    VideoSizeEvent videoSize = new VideoSizeEvent(channelId,mp.getVideoWidth(),mp.getVideoHeight());
                    EventBus.getDefault().post(videoSize);
                }

                synchronized (stateLock) {
                    // Acts only if still PREPARING; once the timeout has released the player,
                    // nothing is started. The duration goes out through the handler and playback
                    // starts at once.
                    if (PlayerState.PLAYER_STATE_PREPARING == playerState) {
                        setPlayerState(PlayerState.PLAYER_STATE_PREPARED);
                        Message msg = handler.obtainMessage(DlnaVideoEvent_SetDuation);
                        msg.arg1 = player.getDuration();
                        msg.sendToTarget();
                        player.start();
                        setPlayerState(PlayerState.PLAYER_STATE_STARTED);
                    }
                }
                // Outside the lock, since pause() takes stateLock itself; this applies a pause
                // requested while preparing.
                if (ctrlPlayerState == PlayerState.PLAYER_STATE_PAUSED) {
                    pause();
                }
            }
        });

        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.i(TAG, "url channel:" + getChannelId() + " onError what:" + what);
                setPlayerState(PlayerState.PLAYER_STATE_ERROR);
                // Returning false makes MediaPlayer also call the completion listener, so the
                // state then moves from ERROR to COMPLETED.
                return false;
            }
        });

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer tmpPlayer) {
                Log.i(TAG, "url channel:" + getChannelId() + " onCompletion what:" + tmpPlayer);
                setPlayerState(PlayerState.PLAYER_STATE_COMPLETED);
            }
        });

        synchronized (stateLock) {
            // Checked again under the lock because the state may have changed since INIT was set
            // above.
            if (playerState == PlayerState.PLAYER_STATE_INIT) {
                setPlayerState(PlayerState.PLAYER_STATE_PREPARING);
                player.prepareAsync();
            }
        }

        // After 5000 ms a player still PREPARING is released; the RELEASED transition is reported
        // to the render module as a stop.
        if (checkPrepareTimer != null) {
            checkPrepareTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (stateLock) {
                        if (playerState == PlayerState.PLAYER_STATE_PREPARING) {
                            Log.e(TAG, "url channel:" + getChannelId() + " prepare timeout:");
                            doReleasePlayer();
                        }
                    }
                }
            }, 1000 * 5);
        }
    }

    @Override
    public boolean open() {
        Log.d(TAG, "DlnaVideoChannel open id:" + getChannelId() + " state:" + state);
        // Must precede the surface calls for playback: preparePlayer needs this player, and
        // setPlayerState needs the handler.
        setState(MCState.MC_OPENED);
        player = new MediaPlayer();
        handlerThread = new HandlerThread("dlna_video_channl");
        handlerThread.start();
        // The handler runs on the new thread, so render module and listener callbacks are made off
        // the timer and player threads.
        handler = new DlnaEventHandle(handlerThread.getLooper(), this);
        return true;
    }


    /**
     * Only a started or paused player is stopped before release; other live states are just released.
     * RELEASED is left as it is.
     */
    private void doReleasePlayer(){
        synchronized (stateLock){
            Log.i(TAG, "doReleasePlayer: channnel id:"+getChannelId()+" state:"+playerState.toString());
            // RELEASED reaches the default branch and is left unchanged.
            switch (playerState) {
                case PLAYER_STATE_UNINIT:
                    /* fall through */
                case PLAYER_STATE_COMPLETED:
                    /* fall through */
                case PLAYER_STATE_ERROR:
                    /* fall through */
                case PLAYER_STATE_INIT:
                    /* fall through */
                case PLAYER_STATE_PREPARING:
                    /* fall through */
                case PLAYER_STATE_PREPARED:
                    if (player != null) {
                        player.release();
                        player = null;
                        setPlayerState(PlayerState.PLAYER_STATE_RELEASED);
                    }
                    break;
                case PLAYER_STATE_STARTED:
                    /* fall through */
                case PLAYER_STATE_PAUSED:
                    if (player != null) {
                        // Stop is called before release only for a player that has started or is
                        // paused.
                        player.stop();
                        player.release();
                        player = null;
                        setPlayerState(PlayerState.PLAYER_STATE_RELEASED);
                    }
                    break;
                default:
                    break;
            }
        }
    }
    @Override
    public void close() {
        Log.d(TAG, "DlnaVideoChannel close id:" + getChannelId() + " state:" + state);
        // Marking the channel MC_DEAD first makes a second close() do nothing.
        if (state!=MCState.MC_DEAD){
            setState(MCState.MC_DEAD);
            // Timers are cancelled first, so a timeout or position task is less likely to run
            // during the release.
            if (checkPrepareTimer != null) {
                checkPrepareTimer.cancel();
                checkPrepareTimer = null;
            }
            if (chackPosTimer != null) {
                chackPosTimer.cancel();
                chackPosTimer=null;
            }
            synchronized (stateLock){
                // Release posts a RELEASED message; quitSafely below still delivers messages
                // already queued, so the stop event is sent before the looper ends.
                doReleasePlayer();
            }
            if (handlerThread != null) {
                handlerThread.quitSafely();
                try {
                    // Blocks until the handler thread finishes delivering those queued messages.
                    handlerThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "DlnaVideoChannel close done id:" + getChannelId() + " state:" + state);
        }
    }

    /**
     * Runs on handlerThread and turns state, position and duration messages into
     * DlnaMediaRenderModule events and VideoListener callbacks.
     */
    class DlnaEventHandle extends Handler {
        MediaChannel channel;

        public DlnaEventHandle(Looper looper, MediaChannel c) {
            super(looper);
            this.channel = c;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.i(TAG, "handleMessage: what:" + msg.what + " arg1:" + msg.arg1);
            int state = 0;
            switch (msg.what) {
                case DlnaVideoEvent_SetState:
                    state = msg.arg1;
                    // PREPARING maps to a transition event, STARTED to play, PAUSED to pause, and
                    // RELEASED, COMPLETED or ERROR to position 0 followed by stop.
                    if (state == PlayerState.PLAYER_STATE_PREPARING.getValue()) {
                        DlnaMediaRenderModule.getInstance().setTranstionEvent(channel);
                    } else if (state == PlayerState.PLAYER_STATE_STARTED.getValue()) {
                        DlnaMediaRenderModule.getInstance().setPlayStateEvent(channel);
                        if(videoListener!=null){
                            videoListener.onStart();
                        }
                    } else if (state == PlayerState.PLAYER_STATE_PAUSED.getValue()) {
                        DlnaMediaRenderModule.getInstance().setPauseStateEvent(channel);
                        if(videoListener!=null){
                            videoListener.onPause();
                        }
                    } else if (state == PlayerState.PLAYER_STATE_RELEASED.getValue()
                            || state == PlayerState.PLAYER_STATE_COMPLETED.getValue()
                            || state == PlayerState.PLAYER_STATE_ERROR.getValue()) {
                        DlnaMediaRenderModule.getInstance().setPositionEvent(channel, 0);
                        DlnaMediaRenderModule.getInstance().setStopStateEvent(channel);
                    }
                    break;
                case DlnaVideoEvent_RefrenshPos:
                    // arg1 comes from getPts, so it is at least 1.
                    DlnaMediaRenderModule.getInstance().setPositionEvent(channel, msg.arg1);
                    if(videoListener!=null){
                        videoListener.onPerFrame();
                    }
                    break;
                case DlnaVideoEvent_SetDuation:
                    // This is the duration the player reports at preparation, which may be 0 or
                    // negative, unlike the fallback in getDuation.
                    DlnaMediaRenderModule.getInstance().sendDurationEvent(channel,msg.arg1);
                    break;
                default:
                    break;
            }
        }
    }
}
