/*
 * Plays a DLNA media URL through an IjkMediaPlayer and reports its state, position and duration to
 * the DLNA media-render module. open() creates the player and a handler thread, and the first
 * surface or surface holder triggers preparePlayer, which sets the data source, installs listeners
 * and calls prepareAsync. A 5-second timer releases a player still preparing. Every state change
 * goes through setPlayerState, which posts messages to DlnaEventHandle on the handler thread, and
 * from PREPARED a 500 ms timer posts the position. playerLock guards the player and playerState,
 * ctrlPlayerState remembers the last play or pause request, and close() cancels the timers,
 * releases the player and stops the thread.
 */
package com.ixtavik.bj60Box.dlna;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.ixtavik.bj60Box.event.VideoRotateEvent;
import com.ixtavik.bj60Box.event.VideoSizeEvent;
import com.ixtavik.bj60Box.video.IVideoPlayer;
import com.ixtavik.bj60Box.video.VideoListener;
import com.ixtavik.bjcastsdk.BJCastSdk;
import com.ixtavik.bjcastsdk.base.PlayerState;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.dlna.mediarender.DlnaMediaRenderModule;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class DlnaVideoChannel extends MediaChannel
        implements IVideoPlayer {

    private final static String TAG = DlnaVideoChannel.class.getSimpleName();
    ;

    /**
     * Message codes for DlnaEventHandle: SetState carries a PlayerState value in arg1, RefrenshPos
     * a position from getPts, and SetDuation the player's duration.
     */
    private static final int DlnaVideoEvent_SetState = 0;
    private static final int DlnaVideoEvent_RefrenshPos = 1;
    private static final int DlnaVideoEvent_SetDuation = 2;

    protected Context context;

    /**
     * Null before open() and again after doReleasePlayer or a failed setDataSource, so every use
     * checks it, mostly under playerLock.
     */
    private IjkMediaPlayer player;
    private String url;
    protected VideoListener videoListener;

    /**
     * Cached duration; -1 means not yet known, and getDuation keeps retrying until the player
     * reports a positive value.
     */
    private int duation = -1;
    /**
     * playerState is what the player is actually in; ctrlPlayerState is what play() or pause()
     * last asked for. It starts as STARTED, so prepared media plays unless a pause came first.
     */
    private PlayerState playerState;
    private PlayerState ctrlPlayerState;
    private final Object playerLock = new Object();

    private HandlerThread handlerThread;
    private Handler handler;

    /**
     * checkPrepareTimer is made here, once per channel, while chackPosTimer is made only when the
     * player first reaches PREPARED.
     */
    public DlnaVideoChannel(MediaChannelInfo mInfo) {
        super(mInfo);

        this.url = mInfo.getUrlPath();
        this.player = null;

        playerState = PlayerState.PLAYER_STATE_UNINIT;
        ctrlPlayerState = PlayerState.PLAYER_STATE_STARTED;

        checkPrepareTimer = new Timer();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void setVideoListener(VideoListener videoListener) {
        this.videoListener = videoListener;
    }

    /**
     * A positive cached value is returned at once; otherwise the player is asked only while
     * STARTED. Anything still zero or negative yields 20*60*60*1000 = 72,000,000 ms (20 hours),
     * and because duation keeps the non-positive value, the next call asks again.
     */
    @Override
    public int getDuation() {
        int ret = 0;
        if (duation > 0) {
            ret = duation;
        } else {
            if (player != null) {
                if (playerState.equals(PlayerState.PLAYER_STATE_STARTED)) {
                    duation = (int) player.getDuration();
                    Log.v(TAG, "getDuration" + playerState + "  " + duation);
                }
            }
            //handle time duation less then realtime media
            if (duation <= 0) {
                ret = 20 * 60 * 60 * 1000;
            } else {
                ret = duation;
            }
        }
        return ret;
    }

    /**
     * The player is paused only in PAUSED, STARTED or PREPARED, but ctrlPlayerState is set in
     * every case, so a pause requested while still preparing is applied later in onPrepared.
     */
    @Override
    public void pause() {

        Log.i(TAG, "pause: AirplayUrlPlayChannel pause ,channel id:" + getChannelId());

        synchronized (playerLock) {
            if (player != null) {
                if (PlayerState.PLAYER_STATE_PAUSED == playerState
                        || PlayerState.PLAYER_STATE_STARTED == playerState
                        || PlayerState.PLAYER_STATE_PREPARED == playerState) {
                    player.pause();
                    setPlayerState(PlayerState.PLAYER_STATE_PAUSED);
                }
            }
        }

        ctrlPlayerState = PlayerState.PLAYER_STATE_PAUSED;
    }

    /**
     * Runs on chackPosTimer's thread every 500 ms. getPts takes playerLock again, which is fine
     * because Java monitors are reentrant.
     */
    private void notifyPos() {
        synchronized (playerLock) {
            if (PlayerState.PLAYER_STATE_PAUSED == playerState
                    || PlayerState.PLAYER_STATE_STARTED == playerState
                    || PlayerState.PLAYER_STATE_PREPARED == playerState) {
                Message msg = handler.obtainMessage(DlnaVideoEvent_RefrenshPos);
                msg.arg1 = getPts();
                msg.sendToTarget();
            }
        }
    }

    /**
     * Same state rule as pause(); a play request before preparation only records STARTED in
     * ctrlPlayerState, which is already the default.
     */
    @Override
    public void play() {

        Log.i(TAG, "DlnaVideoChannel play ,channel id:" + getChannelId());

        if (player != null) {
            synchronized (playerLock) {
                if (PlayerState.PLAYER_STATE_PAUSED == playerState
                        || PlayerState.PLAYER_STATE_STARTED == playerState
                        || PlayerState.PLAYER_STATE_PREPARED == playerState) {
                    player.start();
                    setPlayerState(PlayerState.PLAYER_STATE_STARTED);
                }
            }
        }

        ctrlPlayerState = PlayerState.PLAYER_STATE_STARTED;
    }

    @Override
    public void seek(int pos) {

        if (player != null) {
            if (PlayerState.PLAYER_STATE_PAUSED == playerState
                    || PlayerState.PLAYER_STATE_STARTED == playerState
                    || PlayerState.PLAYER_STATE_PREPARED == playerState) {
                // pos is taken in seconds and seekTo gets milliseconds, so seek(90) seeks to
                // 90000.
                player.seekTo(pos * 1000);
                Log.i(TAG, "DlnaVideoChannel seek:" + pos);
            } else {
                Log.i(TAG, "DlnaVideoChannel seek:" + pos + " in error state:" + playerState.toString());
            }
        }
    }

    /**
     * Position in milliseconds, read only in STARTED or PAUSED. A zero result becomes 1, so in
     * PREPARED or any other state callers get 1, never 0.
     */
    @Override
    public int getPts() {
        int time = 0;
        synchronized (playerLock) {
            if (player != null) {
                if (playerState == PlayerState.PLAYER_STATE_STARTED || playerState == PlayerState.PLAYER_STATE_PAUSED) {
                    time = (int) player.getCurrentPosition();
                }
            }

            if (0 == time) {
                time = 1;
            }
            return time;
        }
    }

    /**
     * A repeated state is ignored, so listeners see each transition once. Called both with
     * playerLock held and without it, from the error and completion listeners.
     */
    public void setPlayerState(PlayerState state) {

        if (playerState != state) {

            Log.i(TAG, "setPlayerState: url channel:" + getChannelId() + " playState from " + playerState.toString() + " to " + state.toString());

            playerState = state;

            // Only these six states are posted; UNINIT, INIT and PREPARED change state silently.
            // The handler is created in open(), so open() must run before any of these states is
            // set.
            if (playerState == PlayerState.PLAYER_STATE_PREPARING
                    || playerState == PlayerState.PLAYER_STATE_STARTED
                    || playerState == PlayerState.PLAYER_STATE_PAUSED
                    || playerState == PlayerState.PLAYER_STATE_RELEASED
                    || playerState == PlayerState.PLAYER_STATE_ERROR
                    || playerState == PlayerState.PLAYER_STATE_COMPLETED) {
                Message msg = handler.obtainMessage(DlnaVideoEvent_SetState);
                msg.arg1 = playerState.getValue();
                msg.sendToTarget();
            }

            // The position timer is created once per channel: its first tick runs immediately,
            // then every 500 ms until close() cancels it.
            if (playerState == PlayerState.PLAYER_STATE_PREPARED && chackPosTimer == null) {

                chackPosTimer = new Timer();
                chackPosTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        notifyPos();
                    }
                }, 0, 500);
            }
        }
    }

    /**
     * The surface is stored first, so a later preparePlayer can attach it. After RELEASED or
     * COMPLETED it is not attached. Calling preparePlayer again is harmless because it returns
     * unless the state is UNINIT.
     */
    @Override
    public void setSurface(Surface surface) {
        this.surface = surface;

        synchronized (playerLock) {

            Log.d(TAG, "setSurface: " + playerState + " " + (player != null));
            if (playerState != PlayerState.PLAYER_STATE_RELEASED && playerState != PlayerState.PLAYER_STATE_COMPLETED) {
                if (player != null) {
                    player.setSurface(surface);
                    preparePlayer();
                }
            }
        }

        Log.i(TAG, "setSurface surface:" + surface);
    }

    /**
     * Preparation is refused only once the channel is MC_DEAD; preparePlayer itself handles a null
     * player.
     */
    @Override
    public void setSurfaceHolder(SurfaceHolder surface) {
        this.surfaceHodler = surface;
        if (surfaceHodler != null) {
            if (state != MCState.MC_DEAD) {
                preparePlayer();
            }
        }

        Log.i(TAG, "setSurface setSurfaceHolder:" + surface);
    }

    /**
     * Width and height in pixels returned by getFitSize.
     */
    public static class ViewSize {
        public int width = 0;
        public int height = 0;
    }

    /**
     * Width in pixels of the default display for the given context; getScreenHeight below does the
     * same for height.
     */
    public static int getScreenWidth(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display dis = windowManager.getDefaultDisplay();
        return dis.getWidth();
    }

    public static int getScreenHeight(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display dis = windowManager.getDefaultDisplay();
        return dis.getHeight();
    }

    /**
     * Scales the video to fill the screen along one axis while keeping its aspect ratio. Example:
     * a 1280x720 video (ratio 1.78) on a 1920x1200 screen (ratio 1.6) fits the width, giving a
     * factor of 1.5 and a size of 1920x1080.
     */
    public static ViewSize getFitSize(Context context, IjkMediaPlayer player) {
        int videoWidth = player.getVideoWidth();
        int videoHeight = player.getVideoHeight();

        double fitRatio = 1.0;
        double videoRatio = 1.0 * videoWidth / videoHeight;
        int fatherWidth = getScreenWidth(context);
        int fatherHeight = getScreenHeight(context);
        double fatherRatio = 1.0 * fatherWidth / fatherHeight;
        if (videoRatio > fatherRatio) {
            //fit for width
            fitRatio = 1.0 * fatherWidth / videoWidth;
        } else {
            //fit for height
            fitRatio = 1.0 * fatherHeight / videoHeight;
        }

        ViewSize size = new ViewSize();
        size.width = (int) (videoWidth * fitRatio);
        size.height = (int) (videoHeight * fitRatio);
        return size;
    }

    private void preparePlayer() {

        Log.d(TAG, "preparePlayer: " + playerState);
        synchronized (playerLock) {
            // The UNINIT check makes the setup below run at most once per player, since it moves
            // the state to INIT and beyond.
            if (player == null || playerState != PlayerState.PLAYER_STATE_UNINIT) {
                return;
            }

            try {
                player.setDataSource(url);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
                // On a bad data source the player is released and marked RELEASED, which posts a
                // stop event, and then dropped, so later calls see a null player.
                player.release();
                setPlayerState(PlayerState.PLAYER_STATE_RELEASED);
                player = null;
                return;
            }

            player.setAudioStreamType(AudioManager.STREAM_MUSIC);

            if (surfaceHodler != null) {
                player.setDisplay(surfaceHodler);
            }

            if (surface != null) {
                player.setSurface(surface);
            }

            // INIT is not posted to the handler; it only lets the prepareAsync step below proceed.
            setPlayerState(PlayerState.PLAYER_STATE_INIT);

        }

        // Listeners are installed outside playerLock and run on the player's callback threads, so
        // each takes the lock itself where it touches state.
        player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {

                Log.i(TAG, "url channel:" + getChannelId() + " onPrepared ctrlPlayerState:" + ctrlPlayerState.toString());

                // One VideoSizeEvent is posted for each attached output, so it is posted twice
                // when both a surface holder and a surface are set.
                ViewSize viewSize = getFitSize(BJCastSdk.getInstance().getContext(), player);
                if (surfaceHodler != null) {
                    Log.i(TAG, "OnPrepared: fix w:" + viewSize.width + " h: " + viewSize.height);
                    VideoSizeEvent sizeEvent = new VideoSizeEvent(channelId, viewSize.width, viewSize.height);
                    EventBus.getDefault().post(sizeEvent);
                }
                if (surface != null) {
                    Log.i(TAG, "OnPrepared: fix w:" + viewSize.width + " h: " + viewSize.height);
                    VideoSizeEvent sizeEvent = new VideoSizeEvent(channelId, viewSize.width, viewSize.height);
                    EventBus.getDefault().post(sizeEvent);
                }

                synchronized (playerLock) {
                    // Acts only if still PREPARING, so a player that reached another state first
                    // is not started.
                    if (PlayerState.PLAYER_STATE_PREPARING == playerState) {
                        setPlayerState(PlayerState.PLAYER_STATE_PREPARED);

                        // The duration is sent to the render module from here; getDuation keeps
                        // its own cache.
                        Message msg = handler.obtainMessage(DlnaVideoEvent_SetDuation);
                        msg.arg1 = (int) player.getDuration();
                        msg.sendToTarget();

                        // Preparation always starts playback, and a pause requested earlier is
                        // applied just after through pause(), which pauses the just-started
                        // player.
                        player.start();
                        setPlayerState(PlayerState.PLAYER_STATE_STARTED);
                    }
                }

                if (ctrlPlayerState == PlayerState.PLAYER_STATE_PAUSED) {
                    pause();
                }
            }
        });

        player.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int arg2) {
                // Only a rotation change has an effect: it posts a VideoRotateEvent with arg2 for
                // this channel. The other codes are just logged, and true is returned for every
                // code.
                switch (what) {
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                        Log.d(TAG, "MEDIA_INFO_BUFFERING_START:");
                        break;

                    case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                        Log.d(TAG, "MEDIA_INFO_BUFFERING_END:");
                        break;

                    case IMediaPlayer.MEDIA_INFO_NETWORK_BANDWIDTH:
                        Log.d(TAG, "MEDIA_INFO_NETWORK_BANDWIDTH: " + arg2);
                        break;

                    case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                        Log.d(TAG, "MEDIA_INFO_VIDEO_RENDERING_START:");
                        break;

                    case IMediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                        Log.d(TAG, "MEDIA_INFO_VIDEO_TRACK_LAGGING:");
                        break;
                    case IMediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                        Log.d(TAG, "MEDIA_INFO_BAD_INTERLEAVING:");
                        break;
                    case IMediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                        Log.d(TAG, "MEDIA_INFO_NOT_SEEKABLE:");
                        break;
                    case IMediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                        Log.d(TAG, "MEDIA_INFO_METADATA_UPDATE:");
                        break;
                    case IMediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                        Log.d(TAG, "MEDIA_INFO_UNSUPPORTED_SUBTITLE:");
                        break;
                    case IMediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                        Log.d(TAG, "MEDIA_INFO_SUBTITLE_TIMED_OUT:");
                        break;
                    case IMediaPlayer.MEDIA_INFO_VIDEO_ROTATION_CHANGED:
                        Log.d(TAG, "MEDIA_INFO_VIDEO_ROTATION_CHANGED: " + arg2);
                        VideoRotateEvent event = new VideoRotateEvent(channelId, arg2);
                        EventBus.getDefault().post(event);
                        break;
                    case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
                        Log.d(TAG, "MEDIA_INFO_AUDIO_RENDERING_START:");
                        break;
                }
                return true;
            }
        });

        player.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {

                Log.i(TAG, "url channel:" + getChannelId() + " onError what:" + what);
                // ERROR is posted to the handler, which reports position 0 and a stop to the
                // render module.
                setPlayerState(PlayerState.PLAYER_STATE_ERROR);
                return false;
            }
        });

        player.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {

                Log.i(TAG, "url channel:" + getChannelId() + " onCompletion what:" + mp);
                // After COMPLETED, setSurface no longer attaches new surfaces.
                setPlayerState(PlayerState.PLAYER_STATE_COMPLETED);
            }
        });

        synchronized (playerLock) {
            // prepareAsync is called only from INIT, which is reached only when setDataSource
            // succeeded.
            if (playerState == PlayerState.PLAYER_STATE_INIT) {
                setPlayerState(PlayerState.PLAYER_STATE_PREPARING);
                player.prepareAsync();
            }
        }

        // release the player if it is still preparing after the timeout
        if (checkPrepareTimer != null) {
            // Scheduled 5000 ms after this call. If the player is still PREPARING by then, it is
            // released and marked RELEASED.
            checkPrepareTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (playerLock) {
                        if (playerState == PlayerState.PLAYER_STATE_PREPARING) {
                            Log.e(TAG, "url channel:" + getChannelId() + " prepare timeout:");
                            doReleasePlayer();
                        }
                    }
                }
            }, 5000);
        }
    }

    /**
     * Creates the player with the framedrop option set to 5 and starts the handler thread. Nothing
     * is prepared until a surface or surface holder arrives.
     */
    @Override
    public boolean open() {

        Log.d(TAG, "DlnaVideoChannel open id:" + getChannelId() + " state:" + state);

        setState(MCState.MC_OPENED);
        player = new IjkMediaPlayer();
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 5);
        handlerThread = new HandlerThread("dlna_video_channl");
        handlerThread.start();
        handler = new DlnaEventHandle(handlerThread.getLooper(), this);

        return true;
    }

    /**
     * Players in UNINIT through PAUSED, ERROR or COMPLETED are released here.
     */
    private void doReleasePlayer() {

        synchronized (playerLock) {
            Log.i(TAG, "doReleasePlayer: channnel id:" + getChannelId() + " state:" + playerState.toString());
            // STARTED and PAUSED players are stopped before release. A player already RELEASED
            // falls to the default branch and is left alone, and the RELEASED transition posts a
            // stop event.
            switch (playerState) {
                case PLAYER_STATE_UNINIT:
                case PLAYER_STATE_INIT:
                case PLAYER_STATE_PREPARING:
                case PLAYER_STATE_PREPARED:
                case PLAYER_STATE_ERROR:
                case PLAYER_STATE_COMPLETED:
                    if (player != null) {
                        player.release();
                        player = null;
                        setPlayerState(PlayerState.PLAYER_STATE_RELEASED);
                    }
                    break;
                case PLAYER_STATE_STARTED:
                case PLAYER_STATE_PAUSED:
                    if (player != null) {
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

        // MC_DEAD makes close() run its teardown only once.
        if (state != MCState.MC_DEAD) {

            setState(MCState.MC_DEAD);

            // Timers are cancelled first, so no further timeout or position tasks are scheduled
            // against the released player.
            if (checkPrepareTimer != null) {
                checkPrepareTimer.cancel();
                checkPrepareTimer = null;
            }

            if (chackPosTimer != null) {
                chackPosTimer.cancel();
                chackPosTimer = null;
            }

            // doReleasePlayer takes playerLock again; the reentrant monitor allows this.
            synchronized (playerLock) {
                doReleasePlayer();
            }

            if (handlerThread != null) {
                // quitSafely lets messages already queued, including the RELEASED stop event just
                // posted, be handled before the looper exits, and join waits for that.
                handlerThread.quitSafely();
                try {
                    handlerThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            Log.d(TAG, "DlnaVideoChannel close done id:" + getChannelId() + " state:" + state);
        }
    }

    @Override
    public void onFrame(int type, int width, int height) {

    }

    /**
     * Runs on handlerThread and turns the posted messages into DlnaMediaRenderModule calls for
     * this channel. videoListener callbacks are therefore made on that thread too.
     */
    class DlnaEventHandle extends Handler {

        MediaChannel channel;

        public DlnaEventHandle(Looper looper, MediaChannel channelIn) {
            super(looper);
            this.channel = channelIn;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Log.i(TAG, "handleMessage: what:" + msg.what + " arg1:" + msg.arg1);

            switch (msg.what) {
                case DlnaVideoEvent_SetState:
                    int state = msg.arg1;
                    // PREPARING is reported as a transition, STARTED as playing with onStart, and
                    // PAUSED as paused with onPause.
                    if (state == PlayerState.PLAYER_STATE_PREPARING.getValue()) {
                        DlnaMediaRenderModule.getInstance().setTranstionEvent(channel);
                    } else if (state == PlayerState.PLAYER_STATE_STARTED.getValue()) {
                        DlnaMediaRenderModule.getInstance().setPlayStateEvent(channel);
                        if (videoListener != null) {
                            videoListener.onStart();
                        }
                    } else if (state == PlayerState.PLAYER_STATE_PAUSED.getValue()) {
                        DlnaMediaRenderModule.getInstance().setPauseStateEvent(channel);
                        if (videoListener != null) {
                            videoListener.onPause();
                        }
                    } else if (state == PlayerState.PLAYER_STATE_RELEASED.getValue()
                            || state == PlayerState.PLAYER_STATE_COMPLETED.getValue()
                            || state == PlayerState.PLAYER_STATE_ERROR.getValue()) {
                        // RELEASED, COMPLETED and ERROR all reset the reported position to 0
                        // before signalling stop.
                        DlnaMediaRenderModule.getInstance().setPositionEvent(channel, 0);
                        DlnaMediaRenderModule.getInstance().setStopStateEvent(channel);
                    }
                    break;
                case DlnaVideoEvent_RefrenshPos:
                    // arg1 is the millisecond position from getPts, so it is at least 1, and
                    // onPerFrame is called on each 500 ms tick.
                    DlnaMediaRenderModule.getInstance().setPositionEvent(channel, msg.arg1);
                    if (videoListener != null) {
                        videoListener.onPerFrame();
                    }
                    break;
                case DlnaVideoEvent_SetDuation:
                    DlnaMediaRenderModule.getInstance().sendDurationEvent(channel, msg.arg1);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Set to null by close(); preparePlayer schedules the timeout only while it is non-null.
     */
    private Timer checkPrepareTimer;
    /**
     * Created on the first PREPARED transition and cancelled and nulled in close().
     */
    private Timer chackPosTimer;

}
