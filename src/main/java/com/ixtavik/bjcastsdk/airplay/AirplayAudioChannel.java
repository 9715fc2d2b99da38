package com.ixtavik.bjcastsdk.airplay;

import android.media.AudioFormat;

import com.ixtavik.bjcastsdk.base.AudioInfo;
import com.ixtavik.bjcastsdk.base.MediaChannelWrapper;
import com.ixtavik.bjcastsdk.event.CoverArtEvent;
import com.ixtavik.bjcastsdk.event.TrackInfoEvent;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.cbox.util.Log;
import com.ixtavik.media.player.PCMAudioPlayer;

import org.greenrobot.eventbus.EventBus;

/**
 * AirPlay audio-only session: the engine pushes decoded PCM (44.1 kHz, stereo, 16 bit), which
 * plays through a PCMAudioPlayer, and the sender's track info and cover art, which are kept and
 * posted for the AudioView.
 */
public class AirplayAudioChannel extends MediaChannelWrapper {
    private static final String TAG = AirplayAudioChannel.class.getSimpleName();

    private PCMAudioPlayer audioPlayer;
    private final AudioInfo audioInfo = new AudioInfo();
    private boolean audioStatus = true;

    public AirplayAudioChannel(MediaChannelInfo info) {
        super(info);
    }

    @Override
    public boolean open() {
        // The state is MC_OPENED even when the player fails to open. Only the return value reports
        // that failure.
        setState(MediaChannel.MCState.MC_OPENED);
        audioPlayer = new PCMAudioPlayer(this);
        // Must match the engine's PCM: 44100 Hz, stereo, 16 bit, so 44100 × 2 × 2 = 176400 bytes
        // per second.
        return audioPlayer.open(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
    }

    @Override
    public void close() {
        // super.close() runs before the MC_DEAD check, so it runs on every call.
        super.close();
        // Only the first close() releases the player; later calls see MC_DEAD and return.
        synchronized (this) {
            if (MediaChannel.MCState.MC_DEAD == state)
                return;
            setState(MediaChannel.MCState.MC_DEAD);
        }
        Log.d(TAG, "AirplayAudioChannel close() channel:" + getChannelId());
        if (audioPlayer != null) {
            audioPlayer.close();
            // Nulled so that onAudioFrame and setVolume skip the released player.
            audioPlayer = null;
        }
    }

    @Override
    public void onAudioFrame(byte[] buf, int len, long stamp) {
        // Audio plays once the view exists (viewCreated) and while not muted; other frames are
        // dropped, not buffered.
        if (audioPlayer != null && audioStatus && state == MediaChannel.MCState.MC_RUN_FRONT) {
            audioPlayer.onAudioFrame(buf, len, stamp);
        }
    }

    @Override
    public void onRefreshTrackInfo(String albumName, String artists, String title) {
        Log.i(TAG, "onRefreshTrackInfo album:" + albumName + " artist:" + artists + " title:" + title);
        // Kept so that viewCreated can send it again to a view made later.
        audioInfo.setAudioChannelID(getChannelId());
        audioInfo.setAblum(albumName);
        audioInfo.setArtist(artists);
        audioInfo.setTitle(title);
        // TrackInfoEvent takes album, title, artist, an order that differs from this method's
        // parameters.
        EventBus.getDefault().post(new TrackInfoEvent(getChannelId(), albumName, title, artists));
    }

    /**
     * @param binaryData encoded image (JPEG or PNG); the mime type is not needed to decode it
     */
    @Override
    public void onRefreshCoverArt(byte[] binaryData, int mime_type) {
        Log.i(TAG, "onRefreshCoverArt len:" + (binaryData == null ? 0 : binaryData.length) + " mime:" + mime_type);
        // An empty cover is ignored, so the view keeps its current background.
        if (binaryData == null || binaryData.length == 0) {
            return;
        }
        // A later non-empty cover replaces the kept one; only the last cover is sent again.
        audioInfo.setCoverArt(binaryData);
        audioInfo.setLen(binaryData.length);
        EventBus.getDefault().post(new CoverArtEvent(getChannelId(), audioInfo.getCoverArt(), audioInfo.getLen()));
    }

    /**
     * Called by the AudioView once its surface exists: from then on audio plays, and the track info
     * and cover art that arrived before the view are sent again.
     */
    public void viewCreated() {
        Log.i(TAG, "viewCreated");
        // Only here does the state become MC_RUN_FRONT, the state that onAudioFrame requires.
        setState(MediaChannel.MCState.MC_RUN_FRONT);
        // Sent again when any of the three fields is set; the fields still null are posted as
        // null.
        if (audioInfo.getTitle() != null || audioInfo.getArtist() != null || audioInfo.getAblum() != null) {
            EventBus.getDefault().post(new TrackInfoEvent(getChannelId(), audioInfo.getAblum(), audioInfo.getTitle(), audioInfo.getArtist()));
        }
        if (audioInfo.getCoverArt() != null && audioInfo.getCoverArt().length > 0) {
            EventBus.getDefault().post(new CoverArtEvent(getChannelId(), audioInfo.getCoverArt(), audioInfo.getLen()));
        }
    }

    @Override
    public void setVolume(int volume) {
        super.setVolume(volume);
        if (audioPlayer != null) {
            // Reaches the player only while one exists. Before open or after close, only
            // super.setVolume sees it.
            audioPlayer.setVolume(volume);
        }
    }

    @Override
    public void setMute() {
        super.setMute();
        // Muting stops passing frames to the player; its volume is left as it is.
        audioStatus = false;
    }

    @Override
    public void setUnmute() {
        super.setUnmute();
        // Frames pass again from the next onAudioFrame on. Frames dropped while muted are not
        // replayed.
        audioStatus = true;
    }
}
