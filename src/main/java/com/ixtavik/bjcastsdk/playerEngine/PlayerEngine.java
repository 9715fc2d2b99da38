package com.ixtavik.bjcastsdk.playerEngine;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.view.Surface;

import com.ixtavik.bjcastsdk.BJCastSdk;
import com.ixtavik.bjcastsdk.base.MediaChannelWrapper;
import com.ixtavik.bjcastsdk.base.PlayerState;
import com.ixtavik.bjcastsdk.dlna.DlnaMusicChannel;
import com.ixtavik.bjcastsdk.event.VideoSizeEvent;
import com.ixtavik.cbox.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

/**
 * Builds the player engine for a channel's URL: the platform MediaPlayer.
 */
public class PlayerEngine {

    /**
     * Always a MediaPlayerEngine; callers only see the PlayerEngineSuper contract.
     */
    private final PlayerEngineSuper playerEngine;

    public PlayerEngine(MediaChannelWrapper channel, String url) {
        // Nothing plays yet: the channel calls open(), then setSurface, which prepares the player.
        playerEngine = new MediaPlayerEngine(channel, url);
    }

    public PlayerEngineSuper getPlayerEngine() {
        return playerEngine;
    }

    /**
     * open() creates the player; the first setSurface prepares it, and playback starts as soon as
     * it is prepared. ctrlPlayerState is the state last asked for by play/pause, applied after
     * prepare. A player still preparing 5 s after prepareAsync is released.
     */
    private static class MediaPlayerEngine extends PlayerEngineSuper {
        private static final String TAG = "MediaPlayerEngine";

        /**
         * Guards player and playerState. The MediaPlayer callbacks and the timeout task take it
         * before touching either.
         */
        private final Object lock = new Object();
        private MediaPlayer player;
        /**
         * Starts as STARTED, so a stream plays once prepared unless pause() came first.
         */
        private volatile PlayerState ctrlPlayerState = PlayerState.PLAYER_STATE_STARTED;
        /**
         * Once close() cancels it, it cannot schedule again.
         */
        private final Timer checkPrepareTimer = new Timer();
        private Surface surface;
        /**
         * -1 until a positive duration has been read (see getDuation).
         */
        private int duation = -1;
        /**
         * Range 0..100; applyVolume scales it to 0..1.
         */
        private int volume = 100;
        private boolean mute = false;
        /**
         * Kept apart from the player, so a speed set before prepare or while paused takes effect
         * on the next start.
         */
        private float speed;

        MediaPlayerEngine(MediaChannelWrapper channel, String url) {
            super(channel, url);
            // Video starts at the configured default speed, the one VideoController marks as
            // selected; music has no speed choice and plays at 1.0.
            speed = (channel instanceof DlnaMusicChannel)
                    ? 1.0f : BJCastSdk.getInstance().getConfigurations().getPlayer_speed();
        }

        @Override
        public void open() {
            Log.d(TAG, "open channel:" + channel.getChannelId() + " url:" + url);
            synchronized (lock) {
                // playerState stays UNINIT, so the first setSurface will prepare this player.
                player = new MediaPlayer();
            }
        }

        @Override
        public void close() {
            Log.d(TAG, "close channel:" + channel.getChannelId() + " state:" + playerState);
            synchronized (lock) {
                // Cancelled first, so a pending prepare timeout cannot fire after the release.
                checkPrepareTimer.cancel();
                doReleasePlayer();
            }
        }

        /**
         * stop() only for a player that has started; every state releases the player.
         */
        private void doReleasePlayer() {
            // Also called with the lock already held, from close and the timeout task; Java
            // monitors are reentrant.
            synchronized (lock) {
                if (player == null) {
                    return;
                }
                Log.i(TAG, "doReleasePlayer: channel:" + channel.getChannelId() + " state:" + playerState);
                if (playerState == PlayerState.PLAYER_STATE_STARTED
                        || playerState == PlayerState.PLAYER_STATE_PAUSED) {
                    player.stop();
                }
                player.release();
                player = null;
                // With player null, setSurface returns early and play, pause and seek do nothing.
                setPlayerState(PlayerState.PLAYER_STATE_RELEASED);
            }
        }

        /**
         * The first surface prepares the fresh player; later ones (null when the view goes) are
         * only handed to it. A released or completed player is left alone.
         */
        @Override
        public void setSurface(Surface surface) {
            // Stored even when there is no player yet; preparePlayer hands it over.
            this.surface = surface;
            synchronized (lock) {
                Log.d(TAG, "setSurface: " + playerState + " " + (player != null));
                if (player == null
                        || playerState == PlayerState.PLAYER_STATE_RELEASED
                        || playerState == PlayerState.PLAYER_STATE_COMPLETED) {
                    return;
                }
                // UNINIT means no data source is set yet. Only this branch prepares, so a later
                // surface never prepares the player again.
                if (playerState == PlayerState.PLAYER_STATE_UNINIT) {
                    preparePlayer();
                } else {
                    player.setSurface(surface);
                }
            }
        }

        /**
         * Called under the lock. Listeners are set, and PREPARING is recorded, before
         * prepareAsync, so its callbacks find both in place.
         */
        private void preparePlayer() {
            try {
                player.setDataSource(url);
            } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
                // A URL the player can't take releases it; the channel hears RELEASED.
                Log.e(TAG, "preparePlayer: setDataSource failed: " + e);
                player.release();
                player = null;
                setPlayerState(PlayerState.PLAYER_STATE_RELEASED);
                return;
            }
            // Set before prepare, while MediaPlayer still accepts the stream type.
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setSurface(surface);
            // Volume and mute chosen before the player existed take effect here.
            applyVolume();
            // The channel hears INIT, then PREPARING.
            setPlayerState(PlayerState.PLAYER_STATE_INIT);

            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Log.i(TAG, "channel:" + channel.getChannelId() + " onPrepared ctrlPlayerState:" + ctrlPlayerState);
                    // An audio-only stream has no video size to report.
                    if (mp.getVideoWidth() > 0 && mp.getVideoHeight() > 0) {
                        // Posted outside the lock.
                        EventBus.getDefault().post(new VideoSizeEvent(channel.getChannelId(),
                                mp.getVideoWidth(), mp.getVideoHeight()));
                    }
                    synchronized (lock) {
                        // Only a prepare still in progress is completed; a player released by the
                        // timeout or by close is not started.
                        if (playerState == PlayerState.PLAYER_STATE_PREPARING) {
                            setPlayerState(PlayerState.PLAYER_STATE_PREPARED);
                            // Speed is applied after start, as in play().
                            player.start();
                            applySpeed();
                            setPlayerState(PlayerState.PLAYER_STATE_STARTED);
                        }
                    }
                    // A pause asked for while preparing takes effect now.
                    if (ctrlPlayerState == PlayerState.PLAYER_STATE_PAUSED) {
                        pause();
                    }
                }
            });

            // Returning false lets MediaPlayer call the completion listener too: ERROR, then
            // COMPLETED.
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.i(TAG, "channel:" + channel.getChannelId() + " onError what:" + what + " extra:" + extra);
                    synchronized (lock) {
                        // The channel hears ERROR. COMPLETED follows from the completion listener.
                        setPlayerState(PlayerState.PLAYER_STATE_ERROR);
                    }
                    return false;
                }
            });

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.i(TAG, "channel:" + channel.getChannelId() + " onCompletion");
                    synchronized (lock) {
                        // After COMPLETED, setSurface ignores new surfaces, and play, pause and
                        // seek do nothing.
                        setPlayerState(PlayerState.PLAYER_STATE_COMPLETED);
                    }
                }
            });

            setPlayerState(PlayerState.PLAYER_STATE_PREPARING);
            player.prepareAsync();

            // If the player is still PREPARING 5000 ms after prepareAsync, it is released and the
            // channel hears RELEASED.
            checkPrepareTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (lock) {
                        if (playerState == PlayerState.PLAYER_STATE_PREPARING) {
                            Log.e(TAG, "channel:" + channel.getChannelId() + " prepare timeout");
                            doReleasePlayer();
                        }
                    }
                }
            }, 5 * 1000);
        }

        /**
         * The caller holds the lock. PREPARED counts as playable, although onPrepared moves
         * straight on to STARTED.
         */
        private boolean isPlayable() {
            return player != null
                    && (playerState == PlayerState.PLAYER_STATE_PREPARED
                    || playerState == PlayerState.PLAYER_STATE_STARTED
                    || playerState == PlayerState.PLAYER_STATE_PAUSED);
        }

        /**
         * Recorded even when the player can't pause yet, so onPrepared pauses after it starts.
         */
        @Override
        public void pause() {
            Log.i(TAG, "pause channel:" + channel.getChannelId());
            synchronized (lock) {
                if (isPlayable()) {
                    player.pause();
                    setPlayerState(PlayerState.PLAYER_STATE_PAUSED);
                }
            }
            // Written outside the lock; volatile, so onPrepared sees it on its callback thread.
            ctrlPlayerState = PlayerState.PLAYER_STATE_PAUSED;
        }

        @Override
        public void play() {
            Log.i(TAG, "play channel:" + channel.getChannelId());
            synchronized (lock) {
                if (isPlayable()) {
                    player.start();
                    applySpeed();
                    setPlayerState(PlayerState.PLAYER_STATE_STARTED);
                }
            }
            ctrlPlayerState = PlayerState.PLAYER_STATE_STARTED;
        }

        /**
         * sec is in seconds; MediaPlayer takes milliseconds, so 90 becomes 90000.
         */
        @Override
        public void seek(int sec) {
            synchronized (lock) {
                if (isPlayable()) {
                    player.seekTo(sec * 1000);
                    Log.i(TAG, "seek:" + sec);
                } else {
                    // A seek before prepare or after release is dropped, not queued.
                    Log.i(TAG, "seek:" + sec + " in error state:" + playerState);
                }
            }
        }

        /**
         * Position in ms, read while STARTED or PAUSED; 0 is reported as 1.
         */
        @Override
        public int getPts() {
            int pos = 0;
            synchronized (lock) {
                if (player != null && (playerState == PlayerState.PLAYER_STATE_STARTED
                        || playerState == PlayerState.PLAYER_STATE_PAUSED)) {
                    pos = player.getCurrentPosition();
                }
            }
            // This also covers no player and any state other than STARTED or PAUSED: the position
            // reads 1.
            if (pos == 0) {
                pos = 1;
            }
            return pos;
        }

        /**
         * Read while STARTED and kept once positive; unknown (a live stream) is reported as 20
         * hours, 72000000 ms.
         */
        @Override
        public int getDuation() {
            synchronized (lock) {
                // Read only while STARTED. A positive value is kept, even after the player is
                // released.
                if (duation <= 0 && player != null && playerState == PlayerState.PLAYER_STATE_STARTED) {
                    duation = player.getDuration();
                    Log.v(TAG, "getDuration " + playerState + " " + duation);
                }
            }
            if (duation <= 0) {
                return 20 * 3600 * 1000;
            }
            return duation;
        }

        @Override
        public void setVolume(int volume) {
            // Kept even without a player; preparePlayer applies it.
            this.volume = volume;
            synchronized (lock) {
                if (player != null) {
                    applyVolume();
                }
            }
        }

        @Override
        public void setMute() {
            mute = true;
            synchronized (lock) {
                if (player != null) {
                    applyVolume();
                }
            }
        }

        @Override
        public void setUnmute() {
            mute = false;
            synchronized (lock) {
                if (player != null) {
                    applyVolume();
                }
            }
        }

        private void applyVolume() {
            // Volume 50 gives 0.5 on both channels. Mute gives 0 but keeps volume, so unmute
            // restores it.
            float v = mute ? 0f : volume / 100f;
            player.setVolume(v, v);
        }

        /**
         * Applied at once only while STARTED: new playback params would start a paused player, so
         * a paused or preparing player gets the speed when play() or onPrepared starts it.
         */
        @Override
        public void setSpeed(float speed) {
            this.speed = speed;
            synchronized (lock) {
                if (player != null && playerState == PlayerState.PLAYER_STATE_STARTED) {
                    applySpeed();
                }
            }
        }

        @Override
        public float getSpeed() {
            return speed;
        }

        private void applySpeed() {
            try {
                // A rejected speed is logged and playback keeps its old rate, while getSpeed
                // returns the new value.
                player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
            } catch (IllegalStateException | IllegalArgumentException e) {
                Log.e(TAG, "applySpeed: speed " + speed + " not applied: " + e);
            }
        }
    }
}
