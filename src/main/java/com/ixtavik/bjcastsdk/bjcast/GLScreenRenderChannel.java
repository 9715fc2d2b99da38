/*
 * Plays one incoming cast stream. Video frames go to a synchronous MediaCodec decoder that renders
 * onto a surface set later. Audio goes either straight to a PCM player or through an AAC decoder
 * and then to that player. The channel moves from CREATED in the constructor to OPENED in open,
 * where the player, the decoders and an optional one-second statistics timer are built, and then
 * to DEAD in close, which tears them down once. Size, rotation, cursor, full-screen and statistics
 * changes reach the UI as EventBus events. A reconnect with a different codec or size rebuilds the
 * video decoder.
 */
package com.ixtavik.bjcastsdk.bjcast;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.view.Surface;

import com.ixtavik.bjcastsdk.BJCastSdk;
import com.ixtavik.bjcastsdk.base.MediaChannelWrapper;
import com.ixtavik.bjcastsdk.base.MediaConfHelper;
import com.ixtavik.bjcastsdk.core.CastManager;
import com.ixtavik.bjcastsdk.event.CastInfoEvent;
import com.ixtavik.bjcastsdk.event.FullScreenEvent;
import com.ixtavik.bjcastsdk.event.MouseEvent;
import com.ixtavik.bjcastsdk.event.VideoRotateEvent;
import com.ixtavik.bjcastsdk.event.VideoSizeEvent;
import com.ixtavik.bjcastsdk.util.Resolution;
import com.ixtavik.bjcastsdk.util.UtilTool;
import com.ixtavik.cbox.module.ComBuffer;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.cbox.module.MediaStatistics;
import com.ixtavik.cbox.module.UserInfo;
import com.ixtavik.cbox.module.VideoTrackInfo;
import com.ixtavik.cbox.util.Log;
import com.ixtavik.media.player.BJCastSyncAacDecoder;
import com.ixtavik.media.player.MediaCodecVideoDecodeListener;
import com.ixtavik.media.player.MediaCodecVideoDecodeWrapper;
import com.ixtavik.media.player.PCMAudioPlayer;
import com.ixtavik.media.player.SyncVideoMediaCodecDecoder;
import com.ixtavik.media.stat.AudioPlayerStatInfo;
import com.ixtavik.media.stat.VideoStatInfo;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class GLScreenRenderChannel extends MediaChannelWrapper implements MediaCodecVideoDecodeListener {
    private static final String TAG = "GLScreenRenderChannel";
    private PCMAudioPlayer audioPlayer;
    private AudioPlayerStatInfo audioStat;
    private VideoStatInfo videoStat;
    private Timer timer = null;
    private MediaCodecVideoDecodeWrapper videoDecoder;
    /**
     * Last rotation received; rotate posts an event only when the value changes.
     */
    private int video_rotate = 0;
    /**
     * Chosen from the video codec type (2 gives video/hevc, anything else video/avc). It is read
     * when the video decoder is created, so it must be set before openMediaCodecDecoder runs.
     */
    private String MIME_TYPE = "video/avc";
    private BJCastSyncAacDecoder audioDocoder;
    private UserInfo userInfo;
    private int extFeatures = 0;//1:支持 0：不支持
    private boolean isWCB = false;
    /**
     * Both stay -1 until the first OnVideoSizeChanged, and the statistics task reports them as
     * they are.
     */
    private int videoWidth = -1;
    private int videoHeight = -1;
    /**
     * Last cursor bitmap decoded; every cursor move event carries it.
     */
    private Bitmap bmp;
    private boolean isShowCursor = false;
    /**
     * Starts true, so audio frames are dropped until setUnmute is called.
     */
    private boolean audioMute = true;
    private boolean hasShowLostHeart = false;
    private int curVideoCodecType;
    /**
     * Snapshot of the video track that onReConnect compares against to decide whether to rebuild
     * the decoder.
     */
    private VideoTrackInfo curVideoTrackInfo;
    /**
     * Device screen size taken once at construction; OnVideoSizeChanged uses it for the
     * full-screen size.
     */
    private Resolution screenWh;

    public GLScreenRenderChannel(MediaChannelInfo mediaChannelInfo) {
        super(mediaChannelInfo);
        Log.i(TAG, "GLScreenRenderChannel: " + mediaChannelInfo.toString());
        this.extFeatures = mediaChannelInfo.getExtFT();
        this.curVideoCodecType = mediaChannelInfo.getVideoTrack().getVideoCodecType();
        if (mediaChannelInfo.getVideoTrack().getVideoCodecType() == 2) {
            MIME_TYPE = "video/hevc";
        }
        this.curVideoTrackInfo = new VideoTrackInfo(mediaChannelInfo.getVideoTrack().getWidth(),
                mediaChannelInfo.getVideoTrack().getHeight(), mediaChannelInfo.getVideoTrack().getVideoCodecType(),
                mediaChannelInfo.getVideoTrack().getFrameRate(), mediaChannelInfo.getVideoTrack().getBitrate());
        int[] realWidthHeight = UtilTool.getInstance().getScreenResolutionWidthandHight();
        this.screenWh = new Resolution(realWidthHeight[0], realWidthHeight[1]);
        setState(MediaChannel.MCState.MC_CREATED);
    }

    public boolean isWCBUibcEnable() {
        return this.extFeatures == 1;
    }

    public boolean isWCB() {
        return this.isWCB;
    }

    public void setIsWCB(boolean isWCB) {
        this.isWCB = isWCB;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    @Override
    public boolean open() {
        boolean ret;
        // The state is set to OPENED before any component is created.
        setState(MCState.MC_OPENED);
        audioPlayer = new PCMAudioPlayer(this);
        // The player is opened at 48000 Hz, stereo, 16-bit, whatever the track says; PCM from the
        // AAC decoder goes to this same player.
        audioPlayer.open(48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        audioStat = audioPlayer.getAudioStat();
        // Only codec type 101 gets an AAC decoder. If that decoder fails to open, it is logged and
        // left null and the channel still opens, because the result depends only on the video
        // decoder.
        if (getMediaInfo().getAudioTrack().getAudioCodecType() == 101) {
            audioDocoder = new BJCastSyncAacDecoder(this, new MYAacDecoderListener());
            if (!audioDocoder.open()) {
                Log.w(TAG, "open: audioDocoder failed channel:" + getChannelId());
                audioDocoder.close();
                audioDocoder = null;
            }
        }
        ret = openMediaCodecDecoder();

        // The first statistics run comes one second after open and then every second, but only
        // when the video decoder opened.
        if (ret && MediaConfHelper.getInstance().isEnableChannelStat()) {
            this.timer = new Timer();
            this.timer.schedule(new ChannelStatTask(), 1000, 1000);
        }
        return ret;
    }

    private boolean openMediaCodecDecoder() {
        // Synchronized on the channel like closeMediaCodecDecoder, so opening and closing the
        // decoder cannot overlap during a reconnect. The decoder is built with the current
        // MIME_TYPE.
        synchronized (this) {
            Log.i(TAG, "open: use SyncVideoMediaCodecDecoder channel:" + this.getChannelId());
            this.videoDecoder = new SyncVideoMediaCodecDecoder(this, MIME_TYPE, MediaCodecVideoDecodeWrapper.CONST_CREATE_CODEC_SURFCAE_AND_VIDEOCODEC_CHANGED);
            videoStat = videoDecoder.getVideoStat();
            videoDecoder.setVideoDecoderListener(this);
            return videoDecoder.open();
        }

    }

    private void closeMediaCodecDecoder() {
        synchronized (this) {
            if (null != videoDecoder) {
                videoDecoder.close();
                videoDecoder = null;
            }
        }
        // Cleared after the lock is released; the statistics task checks videoStat for null before
        // each use.
        videoStat = null;
    }

    @Override
    public void close() {
        // super.close runs before the DEAD check, so it runs on every call, repeats included.
        super.close();

        Log.i(TAG, "GLScreenRenderChannel close: start channel:" + this.channelId + " state:" + state.toString());
        synchronized (this) {
            // The check and the set are done together under the lock, so the teardown below runs
            // at most once even if close is called from two threads.
            if (MCState.MC_DEAD == state) {
                return;
            }
            setState(MCState.MC_DEAD);
        }
        // The timer is cancelled before the decoders are cleared, so no further statistics runs
        // are scheduled against the closed components.
        if (null != this.timer) {
            this.timer.cancel();
            this.timer = null;
        }
        closeMediaCodecDecoder();

        if (audioDocoder != null) {
            audioDocoder.close();
            audioDocoder = null;
        }

        if (audioPlayer != null) {
            audioPlayer.close();
            audioPlayer = null;
        }
        audioStat = null;
        Log.i(TAG, "GLScreenRenderChannel close: done channel:" + this.channelId);
    }

    @Override
    public void setSurface(Surface surface) {
        Log.i(TAG, "setSurface surface:" + surface + " channel:" + this.channelId);
        // The surface is stored even on a dead channel, but it is passed on only to a decoder that
        // exists.
        this.surface = surface;
        if (MediaChannel.MCState.MC_DEAD == state) {
            return;
        }
        if (videoDecoder != null) {
            videoDecoder.setSurface(surface);
        }
    }

    @Override
    public void onVideoFrame(byte[] buffer, int length, long pts) {
        if (state == MediaChannel.MCState.MC_DEAD) {
            return;
        }
        // A local copy is taken so that a close that nulls the field after the check cannot cause
        // a null dereference.
        MediaCodecVideoDecodeWrapper decoder = videoDecoder;
        if (decoder != null) {
            decoder.onVideoFrame(buffer, length, pts);
        }

    }

    @Override
    public void onAudioFrame(byte[] buffer, int length, long pts) {
        // Frames are dropped while muted or dead. Codec type 100 goes raw to the player and any
        // other type goes through the AAC decoder; if no decoder exists, those frames are lost.
        if (audioMute || state == MediaChannel.MCState.MC_DEAD) {
            return;
        }
        if (getMediaInfo().getAudioTrack().getAudioCodecType() == 100) {
            if (audioPlayer != null) {
                audioPlayer.onAudioFrame(buffer, length, pts);
            }
        } else {
            if (audioDocoder != null) {
                audioDocoder.onAudioFrame(buffer, length, pts);
            }
        }
    }

    @Override
    public void OnCodecError() {
        Log.e(TAG, "OnCodecError: channel:" + this.channelId);
        // A decoder error hands this channel to the manager's kickOut.
        CastManager.getMgr().kickOut(this);
    }

    @Override
    public void OnVideoSizeChanged(int width, int height) {
        this.videoWidth = width;
        this.videoHeight = height;
        Log.e(TAG, "OnVideoSizeChanged: w:" + width + " h:" + height + "channel:" + getChannelId());
        // Example with full screen enabled on a 1920x1080 landscape screen: a 1280x720 video posts
        // 1920x1080, while a 720x1280 video keeps its own size. With full screen disabled, the
        // video size is always posted.
        int screenW = videoWidth;
        int screenH = videoHeight;
        if (BJCastSdk.getInstance().getConfigurations().isFullScreenEnable()) {
            if (screenWh.isLandscape()) {//横屏
                if (videoHeight < videoWidth) {
                    screenW = screenWh.getWidth();
                    screenH = screenWh.getHeight();
                }
            } else {//竖屏
                if (videoHeight > videoWidth) {
                    screenW = screenWh.getWidth();
                    screenH = screenWh.getHeight();
                }
            }
        } else {
            screenW = videoWidth;
            screenH = videoHeight;
        }
        VideoSizeEvent vse = new VideoSizeEvent(channelId, screenW, screenH);
        EventBus.getDefault().post(vse);
    }

    @Override
    public void onNotifyMirrorVideoCodecPara(int width, int height, byte[] sps, int codecType) {
        if (videoDecoder != null) {
            videoDecoder.onNotifyMirrorVideoCodecPara(width, height, sps, codecType);
        }
    }

    @Override
    public void rotate(int video_rotate) {
        // The event is posted sticky and only on a change, so a subscriber that registers later
        // still gets the latest angle.
        if (this.video_rotate != video_rotate) {
            Log.i(TAG, "set rotate: angle:" + video_rotate);
            this.video_rotate = video_rotate;
            VideoRotateEvent eventPost = new VideoRotateEvent(channelId, video_rotate);
            EventBus.getDefault().postSticky(eventPost);
        }
    }

    public int getVideoRotate() {
        return video_rotate;
    }

    @Override
    public void setVolume(int volume) {
        super.setVolume(volume);
        if (audioPlayer != null) {
            audioPlayer.setVolume(volume);
        }
    }

    @Override
    public void setMute() {
        super.setMute();
        audioMute = true;
    }

    @Override
    public void setUnmute() {
        super.setUnmute();
        audioMute = false;
    }

    @Override
    public int onLostHeartbeat(int rounds) {
        Log.i(TAG, "onLostHeartbeat: lostHeartbeatTicks " + rounds + "channel：" + this.channelId);
        // Returns 1 once more than 7 rounds are lost (from the eighth), and 0 before that.
        if (rounds > 7) {
            return 1;
        }
        return 0;
    }

    @Override
    public void onRecoverHeartbeat() {
        super.onRecoverHeartbeat();
        Log.i(TAG, "onRecoverHeartbeat  channel：" + this.channelId);
    }

    @Override
    public void onReConnect(MediaChannelInfo mediaChannelInfo, UserInfo userInfo) {
        super.onReConnect(mediaChannelInfo, userInfo);
        // super.onReConnect runs first; a dead or stopped channel then ignores the reconnect.
        if (MediaChannel.MCState.MC_DEAD == state || MediaChannel.MCState.MC_STOP == state) {
            return;
        }

        Log.i(TAG, "channel on reConnect now VideoTrack ：" + mediaChannelInfo.getVideoTrack().toString());

        // The decoder is rebuilt only when the codec type, width or height differs. For example,
        // 1920x1080 AVC followed by 1280x720 AVC rebuilds it with video/avc. A change in frame
        // rate or bitrate alone keeps the old decoder and the old snapshot.
        if (curVideoCodecType != mediaChannelInfo.getVideoTrack().getVideoCodecType()
                || curVideoTrackInfo.getWidth() != mediaChannelInfo.getVideoTrack().getWidth()
                || curVideoTrackInfo.getHeight() != mediaChannelInfo.getVideoTrack().getHeight()) {
            if (mediaChannelInfo.getVideoTrack().getVideoCodecType() == 2) {
                MIME_TYPE = "video/hevc";
            } else {
                MIME_TYPE = "video/avc";
            }
            this.curVideoCodecType = mediaChannelInfo.getVideoTrack().getVideoCodecType();
            this.curVideoTrackInfo = new VideoTrackInfo(mediaChannelInfo.getVideoTrack().getWidth(),
                    mediaChannelInfo.getVideoTrack().getHeight(), mediaChannelInfo.getVideoTrack().getVideoCodecType(),
                    mediaChannelInfo.getVideoTrack().getFrameRate(), mediaChannelInfo.getVideoTrack().getBitrate());
            // The old decoder is closed before the new one opens, so the field never holds two
            // decoders.
            closeMediaCodecDecoder();
            openMediaCodecDecoder();
        }
    }

    @Override
    public void hindCursor() {
        isShowCursor = false;
        EventBus.getDefault().postSticky(new MouseEvent(isShowCursor, getChannelId(), MouseEvent.MOUSEISSHOW));
    }

    @Override
    public void updateCursorShape(byte[] bmpData) {
        // Empty data is ignored and the previous bitmap is kept. Each new shape is posted sticky.
        if (bmpData.length != 0) {
            bmp = BitmapFactory.decodeByteArray(bmpData, 0, bmpData.length);
            EventBus.getDefault().postSticky(new MouseEvent(bmp, getChannelId(), MouseEvent.MOUSEBITMAP));
        }
    }

    @Override
    public void updateCursorPos(short x, short y) {
        // Move events are posted non-sticky, one per position, with the last known shape.
        EventBus.getDefault().post(new MouseEvent(bmp, x, y, getChannelId(), MouseEvent.MOUSEISMOVE));
    }

    @Override
    public void ctrl(int cmd) {
        super.ctrl(cmd);
        Log.d(TAG, "  ctrl: " + cmd);
        // Commands 0 and 1 are forwarded unchanged as a FullScreenEvent. Command 7 hides the
        // cursor and 8 shows it, and both post sticky visibility events like hindCursor.
        if (cmd == 0 || cmd == 1) {
            FullScreenEvent eventPost = new FullScreenEvent(getChannelId(), cmd);
            EventBus.getDefault().post(eventPost);
        }
        if (cmd == 7) {
            Log.i(TAG, "event 7: ");
            isShowCursor = false;
            EventBus.getDefault().postSticky(new MouseEvent(isShowCursor, getChannelId(), MouseEvent.MOUSEISSHOW));
        } else if (cmd == 8) {
            isShowCursor = true;
            Log.i(TAG, "event 8: ");
            EventBus.getDefault().postSticky(new MouseEvent(isShowCursor, getChannelId(), MouseEvent.MOUSEISSHOW));
        }
    }

    @Override
    public void onMediaStatistics(MediaStatistics videoStatistics, MediaStatistics audioStatistics) {

        // Copies the cumulative values and the current-round values into whichever stat objects
        // exist. Both statistics arguments are dereferenced, so they must be non-null.
        if (audioStat != null) {
            audioStat.bitrate_kbps = audioStatistics.getBitrateKbps();
            audioStat.bitrate_kbps_this_round = audioStatistics.getBitrateKbpsCurRound();
            audioStat.lostrate = audioStatistics.getLostRate();
            audioStat.lostrate_this_round = audioStatistics.getLostRateCurRound();
        }
        if (videoStat != null) {
            videoStat.bitrate_kbps = videoStatistics.getBitrateKbps();
            videoStat.bitrate_kbps_this_round = videoStatistics.getBitrateKbpsCurRound();
            videoStat.lostrate = videoStatistics.getLostRate();
            videoStat.lostrate_this_round = videoStatistics.getLostRateCurRound();
        }
        // Logs only when a cumulative loss rate is above zero, but prints the current-round rates.
        if (videoStatistics.getLostRate() > 0 || audioStatistics.getLostRate() > 0) {
            Log.d(TAG, "onMediaStatistics: audio_lostrate_this_round:" + audioStatistics.getLostRateCurRound() + " video_lostrate_this_round:" + videoStatistics.getLostRateCurRound() + " channel:" + this.channelId);
        }

    }

    @Override
    public int getRotate() {
        return this.video_rotate;
    }

    /**
     * Passes AAC-decoded PCM to the player. Mute is checked again here because frames may have
     * entered the decoder before setMute was called.
     */
    private class MYAacDecoderListener extends BJCastSyncAacDecoder.BJCastSyncAacDecoderListener {

        @Override
        public void onAACDecodeError(int errcode) {
            android.util.Log.e(TAG, "onAACDecodeError: errorType:" + errcode + " channel:" + GLScreenRenderChannel.this.getChannelId());
        }

        @Override
        public void onDecodedPcmFrame(ComBuffer pcmFrame) {

            if (audioPlayer != null && !audioMute) {
                audioPlayer.onAudioFrame(pcmFrame);
            }

        }
    }

    /**
     * Runs on the timer thread once a second while the channel is open, reading fields that close
     * may null at the same moment.
     */
    private class ChannelStatTask extends TimerTask {
        /**
         * While this counter is 0, every run refreshes the decoder stat's ip from the channel
         * property "ip".
         */
        int lostPacRoundCount = 0;

        @Override
        public void run() {

            MediaCodecVideoDecodeWrapper decoder = videoDecoder;
            if (decoder != null) {
                decoder.stat();
                VideoStatInfo decoderStat = decoder.getVideoStat();

                if (lostPacRoundCount == 0) {
                    decoderStat.ip = (String) getProp("ip");
                }

                // A backlog of more than 1200 undecoded frames kicks the channel out.
                if (decoderStat.videoFramesInBuffer > 1200) {
                    CastManager.getMgr().kickOut(GLScreenRenderChannel.this);
                }
            }

            if (audioPlayer != null) {
                audioPlayer.stat();
            }
            if (null != videoStat && MediaConfHelper.getInstance().isEnableChannelStat()) {
                // The current-round loss rate is multiplied by 100 for the event, so 0.025 becomes
                // 2.5.
                CastInfoEvent castInfoEvent = new CastInfoEvent(getChannelId(), videoWidth, videoHeight, videoStat.videoFramesInputThisRound,
                        videoStat.videoFramesOutThisRound, 100.0F * videoStat.lostrate_this_round, MIME_TYPE, videoStat.bitrate_kbps_this_round);
                castInfoEvent.setQueueSize(videoStat.videoFramesInBuffer);
                castInfoEvent.setShow(true);
                EventBus.getDefault().post(castInfoEvent);
            }
            // The per-round counters are reset after logging, so each log line covers one second;
            // the branches cover whichever stats still exist.
            if (videoStat != null && audioStat != null) {
                Log.i("CHANNEL_STAT", "channel id:" + GLScreenRenderChannel.this.getChannelId() + " "
                        + GLScreenRenderChannel.this.videoStat.toString()
                        + " audiostat:" + GLScreenRenderChannel.this.audioStat.toString());
                videoStat.reset();
                audioStat.reset();

            } else if (videoStat != null) {

                Log.i("CHANNEL_STAT", "channel id:" + GLScreenRenderChannel.this.getChannelId() + " " + GLScreenRenderChannel.this.videoStat.toString());
                videoStat.reset();
            } else if (audioStat != null) {
                Log.i("CHANNEL_STAT", "channel id:" + GLScreenRenderChannel.this.getChannelId() + " audiostat:" + GLScreenRenderChannel.this.audioStat.toString());
                audioStat.reset();
            }

        }
    }
}
