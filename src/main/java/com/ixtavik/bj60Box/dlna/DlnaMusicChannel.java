/*
 * Plays a DLNA audio URL through an IjkMediaPlayer and reports its state, position and duration to
 * DlnaMediaRenderModule. open starts a HandlerThread with a DlnaEventHandle, then preparePlayer
 * builds the player and starts an asynchronous prepare. When preparation finishes, the duration is
 * posted and playback starts. setPlayerState records every lifecycle change, posts state messages
 * to the handler, and starts a 500 ms timer that posts positions. playerLock guards player and
 * playerState across the caller's thread, player callbacks and the timer thread. close must run
 * the teardown in order: timer first, then the player, then the handler thread.
 */
package com.ixtavik.bj60Box.dlna;

import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.dlna.mediarender.DlnaMediaRenderModule;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 只处理音频
 */
public class DlnaMusicChannel extends MediaChannel{
    private static final String TAG = DlnaMusicChannel.class.getSimpleName();
    /**
     * Null until preparePlayer runs, and null again after a failed setDataSource or after
     * doReleasePlayer; read and replaced under playerLock.
     */
    private IjkMediaPlayer player;
    private String url;
    /**
     * Actual lifecycle of the player; changed only through setPlayerState, which also posts the
     * matching message.
     */
    private PlayerState playerState;
    /**
     * Duration in milliseconds, cached by getDuation; stays -1 until it is read from a started
     * player.
     */
    private int duation = -1;
    //获取位置定时器
    private Timer chackPosTimer;

    //dlna播放状态抛出线程
    private HandlerThread handlerThread;
    /**
     * Created in open; setPlayerState, notifyPos and onPrepared post to it without a null check,
     * so none of them may run before open.
     */
    private Handler handler;
    //dlna播放控制命令状态，注意和PlayerState含义不同
    private PlayerState ctrlPlayerState;
    private final Object playerLock = new Object();

    /**
     * Message codes for DlnaEventHandle: arg1 carries a PlayerState value, a position in ms, or a
     * duration in ms respectively.
     */
    private static final int DlnaVideoEvent_SetState = 0;
    private static final int DlnaVideoEvent_RefrenshPos = 1;
    private static final int DlnaVideoEvent_SetDuation = 2;

    /**
     * getValue is what travels as arg1 of a SetState message; toString wraps the description in
     * braces, e.g. "{PAUSED}".
     */
    enum PlayerState{
        PLAYER_STATE_UNINIT("UNINIT",0),
        PLAYER_STATE_INIT("INIT",1),
        PLAYER_STATE_PREPARING("PREPARING",2),
        PLAYER_STATE_PREPARED("PREPARED",3),
        PLAYER_STATE_STARTED("STARTED",4),
        PLAYER_STATE_PAUSED("PAUSED",5),
        PLAYER_STATE_RELEASED("RELEASED",6),
        PLAYER_STATE_COMPLETED("COMPLETED",7),
        PLAYER_STATE_ERROR("ERROR",8);

        private String descp;
        private int value;
        private PlayerState(String desp,int stateValue) {
            descp = desp;
            value = stateValue;
        }
        @Override
        public  String  toString() {
            return  "{"+descp+"}";
        }
        public int getValue(){
            return value;
        }
    }

    /**
     * Constructor
     */
    public DlnaMusicChannel(MediaChannelInfo info) {
        super(info);
        this.url = info.getUrlPath();
        this.player = null;
        // The player starts UNINIT while the control state starts STARTED, so playback begins as
        // soon as preparation completes unless pause is called first.
        playerState = PlayerState.PLAYER_STATE_UNINIT;
        ctrlPlayerState = PlayerState.PLAYER_STATE_STARTED;
    }
    @Override
    public void onFrame(int frameType, int pts, int size) {
        // no-op
    }


    private void preparePlayer(){
        synchronized (playerLock) {
            player = new IjkMediaPlayer();
            try {
                player.setDataSource(url);
            } catch (IOException ex) {
                // On a bad data source the new player is released and the state set to RELEASED,
                // and the early return skips listener setup and prepareAsync.
                Log.e(TAG, ex.getMessage());
                ex.printStackTrace();
                player.release();
                setPlayerState(PlayerState.PLAYER_STATE_RELEASED);
                player = null;
                return;
            }
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            if(surfaceHodler != null){
                player.setDisplay(surfaceHodler);
            }
            setPlayerState(PlayerState.PLAYER_STATE_INIT);
        }

        // Listeners are attached before prepareAsync in the second locked block, so no callback
        // can fire before its listener exists.
        player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                Log.i(TAG, "audio url channel:" + getChannelId() + " onPrepared ctrlPlayerState:" + ctrlPlayerState.toString());
                synchronized (playerLock) {
                    // Acts only while still PREPARING, so a callback arriving after close has
                    // released the player (and nulled the field) does nothing.
                    if (PlayerState.PLAYER_STATE_PREPARING == playerState) {
                        setPlayerState(PlayerState.PLAYER_STATE_PREPARED);
                        // Duration is posted in milliseconds, cast to int, before start so the
                        // renderer learns it once per preparation.
                        Message msg =  handler.obtainMessage(DlnaVideoEvent_SetDuation);
                        msg.arg1 = (int)player.getDuration();
                        msg.sendToTarget();
                        player.start();
                        setPlayerState(PlayerState.PLAYER_STATE_STARTED);
                    }
                }
                // Checked outside the lock: if pause was requested before preparation finished,
                // the player has just been started and pause() now moves it from STARTED to
                // PAUSED.
                if(ctrlPlayerState == PlayerState.PLAYER_STATE_PAUSED){
                    pause();
                }
            }
        });
        player.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
                Log.i(TAG,"audio url channel:" + getChannelId() + " onError what:" +what);
                setPlayerState(PlayerState.PLAYER_STATE_ERROR);
                return false;
            }
        });
        player.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                Log.i(TAG,"audio url channel:" + getChannelId() + " onCompletion what:" +iMediaPlayer);
                setPlayerState(PlayerState.PLAYER_STATE_COMPLETED);
            }
        });
        synchronized (playerLock){
            // Prepares only if the state is still INIT, i.e. nothing released or failed the player
            // between the two locked blocks.
            if(playerState == PlayerState.PLAYER_STATE_INIT) {
                setPlayerState(PlayerState.PLAYER_STATE_PREPARING);
                player.prepareAsync();
            }
        }
    }
    @Override
    public boolean open() {
        Log.i(TAG, "open: " + getMediaInfo().getUrlPath());
        setState(MediaChannel.MCState.MC_OPENED);
        // The thread and handler must exist before preparePlayer, because its state changes post
        // messages to the handler.
        handlerThread = new HandlerThread("dlna_video_channl");
        handlerThread.start();
        handler = new DlnaEventHandle(handlerThread.getLooper(),this);
        preparePlayer();
        return true;
    }
    /**
     * Runs on the timer thread every 500 ms; posts a position only for PREPARED, STARTED or
     * PAUSED, and calls getPts while holding playerLock, which Java's reentrant monitors allow.
     */
    private void notifyPos(){
        synchronized (playerLock) {
            if (PlayerState.PLAYER_STATE_PAUSED == playerState || PlayerState.PLAYER_STATE_STARTED == playerState || PlayerState.PLAYER_STATE_PREPARED == playerState) {
                Message msg = handler.obtainMessage(DlnaVideoEvent_RefrenshPos);
                msg.arg1 = getPts();
                msg.sendToTarget();
            }
        }

    }
    /**
     * Close the channel.
     */
    @Override
    public void close() {
        // The MC_DEAD check makes a second close a no-op.
        if(state != MCState.MC_DEAD) {
            setState(MediaChannel.MCState.MC_DEAD);
            // The timer is cancelled first so no further position messages are queued behind the
            // final state message.
            if (chackPosTimer != null) {
                chackPosTimer.cancel();
                chackPosTimer = null;
            }

            synchronized (playerLock) {
                // Releasing posts a RELEASED message; quitSafely below still delivers messages
                // already queued, so the renderer receives the stop before the thread ends, and
                // join waits for that.
                doReleasePlayer();
            }
            if(handlerThread != null) {
                handlerThread.quitSafely();
                try {
                    handlerThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Does nothing when the state is unchanged. UNINIT, INIT and PREPARED post no state message;
     * e.g. INIT to PREPARING posts SetState with arg1 = 2.
     */
    public  void  setPlayerState(PlayerState playerState){
        if(this.playerState != playerState) {
            Log.i(TAG, "setPlayerState: url channel:" + getChannelId() + " playState from " + this.playerState.toString() + " to " + playerState.toString());
            this.playerState = playerState;

           if(this.playerState == PlayerState.PLAYER_STATE_PREPARING ||
                   this.playerState == PlayerState.PLAYER_STATE_STARTED ||
                   this.playerState == PlayerState.PLAYER_STATE_PAUSED ||
                   this.playerState == PlayerState.PLAYER_STATE_RELEASED ||
                   this.playerState == PlayerState.PLAYER_STATE_ERROR ||
                   this.playerState == PlayerState.PLAYER_STATE_COMPLETED)
           {
               Message msg = handler.obtainMessage(DlnaVideoEvent_SetState);
               msg.arg1 = this.playerState.getValue();
               msg.sendToTarget();
           }
           // The position timer is created only on the first PREPARED; the field stays non-null
           // until close, so it is never started twice.
           if(this.playerState == PlayerState.PLAYER_STATE_PREPARED && chackPosTimer == null){
               chackPosTimer = new Timer();
               chackPosTimer.schedule(new TimerTask() {
                   public void run() {
                       notifyPos();
                   }
               }, 0, 500);
           }
        }
    }
    /**
     * Pause the channel.
     */
    @Override
    public void pause() {
        Log.d(TAG, "pause: ");
        synchronized (playerLock) {
            // Only a prepared, started or paused player is paused; in any other state just the
            // control state below is recorded.
            if (player != null && (PlayerState.PLAYER_STATE_PAUSED == playerState || PlayerState.PLAYER_STATE_STARTED == playerState || PlayerState.PLAYER_STATE_PREPARED == playerState)) {
                player.pause();
                setPlayerState(PlayerState.PLAYER_STATE_PAUSED);
            }
        }
        ctrlPlayerState = PlayerState.PLAYER_STATE_PAUSED;
    }

    /**
     * Resume a paused channel or just start the channel.
     */
    @Override
    public void play() {
        Log.d(TAG, "play: ");
        // The null check runs outside the lock; the state check inside decides whether start is
        // legal.
        if(player != null) {
            synchronized (playerLock) {
                if (PlayerState.PLAYER_STATE_PAUSED == playerState || PlayerState.PLAYER_STATE_STARTED == playerState || PlayerState.PLAYER_STATE_PREPARED == playerState) {
                    player.start();
                    setPlayerState(PlayerState.PLAYER_STATE_STARTED);
                }
            }
        }
        // Recorded even when the player is not ready, which clears a pending pause before
        // onPrepared reads it.
        ctrlPlayerState = PlayerState.PLAYER_STATE_STARTED;
    }

    /**
     * Seek
     */
    @Override
    public void seek(int sec) {
        Log.d(TAG, "seek: " + sec);
        if(player != null) {
            if (PlayerState.PLAYER_STATE_PAUSED == playerState || PlayerState.PLAYER_STATE_STARTED == playerState || PlayerState.PLAYER_STATE_PREPARED == playerState) {
                // sec is in seconds and seekTo takes milliseconds, e.g. 90 becomes 90000.
                player.seekTo(sec * 1000);
                Log.i(TAG,"AirplayAudPlayChannel seek:" + sec);
            } else {
                Log.i(TAG, "AirplayUrlPlayChannel seek:" + sec + " in error state:" + playerState.toString());
            }

        }
    }

    /**
     * Volume
     */
    @Override
    public void setVolume(int vol) {
        Log.d(TAG, "setVolume: " + vol);
        super.setVolume(vol);
    }


    /**
     * Get current position
     */
    @Override
    public int getPts() {
        // Position in milliseconds, read only while started or paused.
        int pts = 0;
        synchronized (playerLock) {
            if (null != player && (playerState == PlayerState.PLAYER_STATE_STARTED ||
                    playerState == PlayerState.PLAYER_STATE_PAUSED)) {
                pts = (int) player.getCurrentPosition();
            }
            // A zero position, including a player that is absent or not playing, is reported as 1.
            if (pts == 0) {
                pts = 1;
            }
            return pts;
        }
    }

    @Override
    public int getDuation(){
        // Once a positive duration is cached it is returned without touching the player; it is
        // read from the player only in the STARTED state.
        if(duation > 0){
            return duation;
        }else if(player != null && (playerState.equals(PlayerState.PLAYER_STATE_STARTED))){
            duation = (int)player.getDuration();
            Log.v(TAG,"getDuration" + playerState + "  " +duation );
        }

        if(duation <= 0){
            // Unknown duration falls back to 20 hours: 20 × 3600 × 1000 = 72,000,000 ms.
            return 20 * 3600 * 1000;//20小时
        }

        return duation;
    }

    private void doReleasePlayer(){
        synchronized (playerLock) {
            Log.i(TAG, "doReleasePlayer: channnel id:" + getChannelId() + " state:" + playerState.toString());
            // Only a started or paused player is stopped before release. The states UNINIT and
            // RELEASED leave the player object as it is.
            switch (playerState){
                case PLAYER_STATE_INIT:
                case PLAYER_STATE_PREPARING:
                case PLAYER_STATE_PREPARED:
                case PLAYER_STATE_ERROR:
                case PLAYER_STATE_COMPLETED:
                    // Each release nulls the field and sets RELEASED, whose message makes the
                    // handler report position 0 and a stop.
                    if(player != null){
                        player.release();
                        player = null;
                        setPlayerState(PlayerState.PLAYER_STATE_RELEASED);
                    }
                    break;
                case  PLAYER_STATE_STARTED:
                case  PLAYER_STATE_PAUSED:
                    if(player != null){
                        player.stop();
                        player.release();
                        player = null;
                        setPlayerState(PlayerState.PLAYER_STATE_RELEASED);
                    }
                    break;
            }
        }
    }
    /**
     * Runs on handlerThread and forwards each message to the DlnaMediaRenderModule singleton,
     * passing this channel.
     */
    class DlnaEventHandle extends Handler{
        MediaChannel channel;
        public DlnaEventHandle(Looper looper,MediaChannel c){
            super(looper);
            channel = c;
        }
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.i(TAG,"handleMessage: what:" + msg.what + " arg1:" + msg.arg1);
            switch (msg.what) {
                // PREPARING maps to a transition event, STARTED to play, PAUSED to pause, and
                // RELEASED, COMPLETED or ERROR to position 0 followed by a stop.
                case DlnaVideoEvent_SetState:
                    int state = msg.arg1;
                    if(state == DlnaVideoChannel.PlayerState.PLAYER_STATE_PREPARING.getValue()) {
                        DlnaMediaRenderModule.getInstance().setTranstionEvent(channel);
                    }else if(state == DlnaVideoChannel.PlayerState.PLAYER_STATE_STARTED.getValue()){
                        DlnaMediaRenderModule.getInstance().setPlayStateEvent(channel);
                    }else if(state == DlnaVideoChannel.PlayerState.PLAYER_STATE_PAUSED.getValue()){
                        DlnaMediaRenderModule.getInstance().setPauseStateEvent(channel);
                    }else if(state == DlnaVideoChannel.PlayerState.PLAYER_STATE_RELEASED.getValue() ||
                            state == DlnaVideoChannel.PlayerState.PLAYER_STATE_COMPLETED.getValue() ||
                            state == DlnaVideoChannel.PlayerState.PLAYER_STATE_ERROR.getValue()){
                        DlnaMediaRenderModule.getInstance().setPositionEvent(channel,0);
                        DlnaMediaRenderModule.getInstance().setStopStateEvent(channel);
                    }
                    break;
                case DlnaVideoEvent_RefrenshPos:
                    DlnaMediaRenderModule.getInstance().setPositionEvent(channel,msg.arg1);
                    break;
                case DlnaVideoEvent_SetDuation:
                    DlnaMediaRenderModule.getInstance().sendDurationEvent(channel,msg.arg1);
                    break;
            }
        }
    }

}
