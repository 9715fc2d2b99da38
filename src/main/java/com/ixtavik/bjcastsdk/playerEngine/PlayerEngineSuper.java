package com.ixtavik.bjcastsdk.playerEngine;

import android.view.Surface;

import com.ixtavik.bjcastsdk.base.MediaChannelWrapper;
import com.ixtavik.bjcastsdk.base.PlayerState;
import com.ixtavik.cbox.util.Log;

/**
 * A player behind a DLNA video or music channel. It plays the channel's URL and reports each
 * change of its state to the channel through MediaChannelWrapper.setPlayerState. Positions and
 * durations are in milliseconds; seek takes seconds.
 */
public abstract class PlayerEngineSuper {
    private static final String TAG = "PlayerEngineSuper";

    protected final MediaChannelWrapper channel;
    protected final String url;
    /**
     * Starts UNINIT. The shown engine changes it through setPlayerState, so the channel hears each
     * change.
     */
    protected PlayerState playerState = PlayerState.PLAYER_STATE_UNINIT;

    protected PlayerEngineSuper(MediaChannelWrapper channel, String url) {
        this.channel = channel;
        this.url = url;
    }

    public abstract void open();

    public abstract void close();

    public abstract void play();

    public abstract void pause();

    /**
     * @param sec target position in seconds
     */
    public abstract void seek(int sec);

    /**
     * Current position in milliseconds.
     */
    public abstract int getPts();

    /**
     * Duration in milliseconds.
     */
    public abstract int getDuation();

    /**
     * null when the view's surface goes away.
     */
    public abstract void setSurface(Surface surface);

    /**
     * @param volume 0..100
     */
    public abstract void setVolume(int volume);

    /**
     * Playback rate as a multiplier; 1.0 is normal speed.
     */
    public abstract void setSpeed(float speed);

    public abstract float getSpeed();

    public abstract void setMute();

    public abstract void setUnmute();

    /**
     * The state is recorded before the channel hears of it, so the channel may read the engine
     * (getDuation on STARTED) from its callback. A repeated state is not reported again.
     */
    protected void setPlayerState(PlayerState newState) {
        // A repeated state, e.g. a second pause while PAUSED, is neither logged nor reported.
        if (playerState != newState) {
            Log.i(TAG, "setPlayerState: channel:" + channel.getChannelId()
                    + " playState from " + playerState + " to " + newState);
            playerState = newState;
            // Runs on the calling thread; in MediaPlayerEngine that is usually with its lock held.
            channel.setPlayerState(newState);
        }
    }
}
