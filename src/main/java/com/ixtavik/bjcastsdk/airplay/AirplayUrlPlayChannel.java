/*
 * Plays an AirPlay URL stream through the platform MediaPlayer inside a media channel, and gives
 * the video controller play, pause, seek, speed, duration and position through IVideoPlayer. open
 * creates the player on the stored surface and prepares it asynchronously. onPrepared posts the
 * native video size, starts playback at the current speed and then re-applies any pause requested
 * earlier. playerState follows the real player lifecycle under the channel's own monitor, while
 * ctrlPlayerState keeps the last play or pause request. The end of playback goes through the cast
 * manager, and close stops the repeating timer and releases the player.
 */
package com.ixtavik.bjcastsdk.airplay;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.util.Log;
import android.view.Surface;

import com.ixtavik.bjcastsdk.BJCastSdk;
import com.ixtavik.bjcastsdk.base.PlayerState;
import com.ixtavik.bjcastsdk.core.CastManager;
import com.ixtavik.bjcastsdk.event.AirplayUrlPlayEndEvent;
import com.ixtavik.bjcastsdk.event.VideoSizeEvent;
import com.ixtavik.bjcastsdk.video.IVideoPlayer;
import com.ixtavik.bjcastsdk.video.VideoListener;
import com.ixtavik.cbox.module.ComBuffer;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class AirplayUrlPlayChannel extends MediaChannel implements IVideoPlayer {

    private static final String TAG = "UrlPlayChannel";
    private String url;
    private MediaPlayer player;
    private PlayerState playerState;
    /**
     * Starts as STARTED, so a prepared player plays unless pause() came first.
     */
    private PlayerState ctrlPlayerState;

    /**
     * One timer per channel; cancelled by close, after which it runs no more tasks.
     */
    private Timer checkPrepareTimer;

    /**
     * Cached duration in milliseconds; it stays -1 until a started player reports a positive
     * value.
     */
    private int duation = -1;
    /**
     * Kept even while no player exists, and applied at each start.
     */
    private float speed;

    public AirplayUrlPlayChannel(final MediaChannelInfo mci) {
        super(mci);
        url = mci.getUrlPath();
        player = null;
        playerState = PlayerState.PLAYER_STATE_UNINIT;
        ctrlPlayerState = PlayerState.PLAYER_STATE_STARTED;
        checkPrepareTimer = new Timer();
        // Starts at the configured default speed, the one VideoController marks as selected.
        speed = BJCastSdk.getInstance().getConfigurations().getPlayer_speed();
    }

    protected VideoListener videoListener;

    /**
     * A cached positive duration is returned at once; otherwise it is read only from a STARTED
     * player. Unknown or non-positive lengths come back as 20 hours, 72,000,000 ms.
     */
    @Override
    public int getDuation() {
        if(duation > 0){
            return duation;
        }
        if(null != player && playerState.equals(PlayerState.PLAYER_STATE_STARTED)){
            duation = player.getDuration();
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
        // Locks the channel object itself, the same monitor the prepared, timer and release code
        // take through AirplayUrlPlayChannel.this.
        synchronized (this){
            if(null != player &&
                    (PlayerState.PLAYER_STATE_PAUSED == playerState
                            || PlayerState.PLAYER_STATE_STARTED == playerState
                            || PlayerState.PLAYER_STATE_PREPARED == playerState)) {
                player.pause();
                setPlayerState(PlayerState.PLAYER_STATE_PAUSED);
            }
        }
        // Set even if the player cannot pause yet, so onPrepared pauses it right after starting.
        ctrlPlayerState = PlayerState.PLAYER_STATE_PAUSED;
        if(null != videoListener) {
            videoListener.onPause();
        }
    }

    @Override
    public void play() {
        Log.i(TAG, "AirplayUrlPlayChannel play ,channel id:" + this.getChannelId());
        if(null != player){
            synchronized (this) {
                if(PlayerState.PLAYER_STATE_PAUSED == playerState
                        || PlayerState.PLAYER_STATE_STARTED == playerState
                        || PlayerState.PLAYER_STATE_PREPARED == playerState){
                    player.start();
                    // Re-applied on each start, so a speed chosen while paused or preparing takes
                    // effect now.
                    applySpeed();
                    setPlayerState(PlayerState.PLAYER_STATE_STARTED);
                }
            }
        }
        // Set even with no player, keeping the start that onPrepared makes.
        ctrlPlayerState = PlayerState.PLAYER_STATE_STARTED;
        if(null != videoListener){
            videoListener.onStart();
        }

    }

    @Override
    public void seek(int sec) {
          if(null != player){
              if(PlayerState.PLAYER_STATE_PAUSED == playerState
                  || PlayerState.PLAYER_STATE_STARTED == playerState
                  || PlayerState.PLAYER_STATE_PREPARED == playerState) {
                  // Seconds to milliseconds: seek(12) asks for position 12000.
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
        synchronized (this){
            if(null != player
                    && (playerState == PlayerState.PLAYER_STATE_STARTED
                    || playerState == PlayerState.PLAYER_STATE_PAUSED)) {
                rs = player.getCurrentPosition();
            }
            // A zero result is reported as 1 ms; that includes a missing player or one not STARTED
            // or PAUSED.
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

    @Override
    public VideoListener getVideoListener() {
        return videoListener;
    }

    @Override
    public float getSpeed() {
        return speed;
    }

    /**
     * Applied at once only while STARTED: new playback params would start a paused player, so a
     * paused or preparing player gets the speed when play() or onPrepared starts it.
     */
    @Override
    public void setSpeed(float speed) {
        this.speed = speed;
        synchronized (this) {
            if (null != player && PlayerState.PLAYER_STATE_STARTED == playerState) {
                applySpeed();
            }
        }
    }

    /**
     * Callers check that player is non-null. A rejected speed or a player in the wrong state is
     * logged, not thrown, so a bad value cannot break play() or onPrepared.
     */
    private void applySpeed() {
        try {
            player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        } catch (IllegalStateException | IllegalArgumentException e) {
            Log.e(TAG, "applySpeed: speed " + speed + " not applied: " + e);
        }
    }

    /**
     * Logs only real changes; each call in this class is made while holding the channel monitor.
     */
    public  void setPlayerState(PlayerState newState){
        if(playerState != newState){
            Log.i(TAG, "setPlayerState: url channel:" + this.getChannelId()
                    + " playState from " + playerState.toString() + " to " + newState.toString());
            playerState = newState;
        }
    }

    @Override
    public void setSurface(Surface surface){
        // Stored first, so open can attach a surface given before the player exists; a live player
        // gets it only between INIT and release.
        this.surface = surface;
        synchronized (this){
            if(playerState != PlayerState.PLAYER_STATE_UNINIT
                    && playerState != PlayerState.PLAYER_STATE_RELEASED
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
        synchronized (this) {
            player = new MediaPlayer();
            try {
                // On failure the player is released and set to null, playerState becomes RELEASED
                // and no timer is scheduled.
                player.setDataSource(url);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
                player.release();
                this.setPlayerState(PlayerState.PLAYER_STATE_RELEASED);
                player = null;
                return false;
            }
            player.setSurface(surface);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.setPlayerState(PlayerState.PLAYER_STATE_INIT);
        }
        // Registered before prepareAsync below, so no prepared or error callback can come before
        // its listener.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.i(TAG, "url channel:" + getChannelId() + " onPrepared"
                        + " ctrlPlayerState:" + ctrlPlayerState.toString());
                synchronized (AirplayUrlPlayChannel.this) {
                    // Only a player still PREPARING is started; one already released by the
                    // timeout or close is left alone.
                    if (PlayerState.PLAYER_STATE_PREPARING == playerState) {
                        setPlayerState(PlayerState.PLAYER_STATE_PREPARED);
                        // Posts the native video size in pixels, unscaled.
                        VideoSizeEvent event = new VideoSizeEvent(getChannelId(),
                                mp.getVideoWidth(), mp.getVideoHeight());
                        EventBus.getDefault().post(event);
                        player.start();
                        applySpeed();
                        setPlayerState(PlayerState.PLAYER_STATE_STARTED);
                    }
                }
                // Checked outside the monitor; pause() takes it again and pauses the player
                // started just above.
                if (ctrlPlayerState == PlayerState.PLAYER_STATE_PAUSED) {
                    pause();
                }
            }
        });

        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.i(TAG, "url channel:" + getChannelId() + " onError what:" + what);
                // No end event after close. Returning false makes MediaPlayer call the completion
                // listener too, so an error also ends the session there.
                if (state != MCState.MC_DEAD) {
                    EventBus.getDefault().post(new AirplayUrlPlayEndEvent(getChannelId(), what));
                }
                return false;
            }
        });

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.i(TAG, "url channel:" + getChannelId() + " onCompletion what:" + mp);
                // The end of the video ends the session, through the engine as a kick-out does.
                CastManager.getMgr().kickOut(AirplayUrlPlayChannel.this);
            }
        });


        synchronized (this){
            // Preparation starts only from INIT, the state a successful setDataSource leaves.
            if(playerState == PlayerState.PLAYER_STATE_INIT){
                player.prepareAsync();
                setPlayerState(PlayerState.PLAYER_STATE_PREPARING);
            }
        }
        // This check runs 5 s after open and then every 500 ms until close cancels the timer: a
        // player still preparing is released as timed out, and a started or paused one triggers
        // onPerFrame, which refreshes the controller.
        checkPrepareTimer.schedule(new TimerTask() {
            @Override
            public void run(){
                synchronized (AirplayUrlPlayChannel.this){
                    // After a timeout release the state is RELEASED, so the later 500 ms ticks
                    // match neither branch and do nothing.
                    if(playerState == PlayerState.PLAYER_STATE_PREPARING) {
                        Log.e(TAG, "url channel:" + getChannelId() + " prepare timeout:");
                        doReleasePlayer();
                    }
                    else  if(playerState == PlayerState.PLAYER_STATE_STARTED
                            || playerState ==PlayerState.PLAYER_STATE_PAUSED){
                        if(null != videoListener){
                            videoListener.onPerFrame();
                        }
                    }
                }
            }
        }, 5 * 1000, 500);
        return true;
    }

    /**
     * Only STARTED and PAUSED players are stopped before release. UNINIT and RELEASED match no
     * case, so repeated calls after release are harmless.
     */
    private void  doReleasePlayer(){
        synchronized (this) {
            Log.i(TAG, "doReleasePlayer: channnel id:"+ this.getChannelId() + " state:" + playerState.toString());
            switch (playerState) {
                case PLAYER_STATE_PAUSED:
                case PLAYER_STATE_STARTED:
                    if (null != player) {
                        player.stop();
                        player.release();
                        player = null;
                        setPlayerState(PlayerState.PLAYER_STATE_RELEASED);
                    }
                    break;
                case PLAYER_STATE_INIT:
                case PLAYER_STATE_PREPARING:
                case PLAYER_STATE_PREPARED:
                if (null != player) {
                    player.release();
                    player = null;
                    setPlayerState(PlayerState.PLAYER_STATE_RELEASED);
                }
                break;
            }
            return;
        }
    }
    @Override
    public void close(){
        Log.d(TAG, "AirplayUrlPlayChannel close id:"+ this.getChannelId() + " state:"+ this.state);
        // MC_DEAD makes a second close a no-op. The timer is cancelled first, so no tick runs on a
        // released player.
        if(state != MCState.MC_DEAD) {
            setState(MCState.MC_DEAD);
            checkPrepareTimer.cancel();
            synchronized (this) {
                doReleasePlayer();
            }
            Log.d(TAG, "AirplayUrlPlayChannel close done id:" + this.getChannelId() + " state:" + this.state);
        }
    }

    @Override
    public void onFrame(int frameLen, int w, int h){
        // Frames never pass through this channel, since the player renders itself; this fails only
        // when assertions are enabled.
        assert false;
    }
    @Override
    public void onAudioFrame(ComBuffer data) {
        assert false;
    }
    @Override
    public ComBuffer reqBuffer(int req_length) {
        // No buffer is supplied; the player reads the URL directly.
        return null;
    }
}
