/*
 * Receives a mirrored screen as an AVC video stream decoded onto a Surface, with 44.1 kHz 16-bit
 * stereo PCM audio. open() marks the channel opened, may start a once-per-second stats timer, then
 * builds the audio player and a synchronous MediaCodec decoder, returning the decoder's open
 * result. Incoming frames and codec parameters are forwarded to those two players. Decoder
 * callbacks return through the listener methods, which post size, rotation and stats events on the
 * default EventBus. close() tears all of this down only once, guarded by the dead state.
 */
package com.ixtavik.bjcastsdk.airplay;

import android.media.AudioFormat;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.ixtavik.bjcastsdk.BJCastSdk;
import com.ixtavik.bjcastsdk.base.MediaChannelWrapper;
import com.ixtavik.bjcastsdk.base.MediaConfHelper;
import com.ixtavik.bjcastsdk.core.CastManager;
import com.ixtavik.bjcastsdk.event.CastInfoEvent;
import com.ixtavik.bjcastsdk.event.VideoRotateEvent;
import com.ixtavik.bjcastsdk.event.VideoSizeEvent;
import com.ixtavik.bjcastsdk.util.Resolution;
import com.ixtavik.bjcastsdk.util.UtilTool;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.cbox.module.UserInfo;
import com.ixtavik.media.player.MediaCodecVideoDecodeListener;
import com.ixtavik.media.player.MediaCodecVideoDecodeWrapper;
import com.ixtavik.media.player.PCMAudioPlayer;
import com.ixtavik.media.player.SyncVideoMediaCodecDecoder;
import com.ixtavik.media.stat.VideoStatInfo;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class AirplayMirrorChannel extends MediaChannelWrapper implements MediaCodecVideoDecodeListener {
    private final static String TAG = AirplayMirrorChannel.class.getSimpleName();

    private Timer timer = null;
    private PCMAudioPlayer audioPlayer;

    private UserInfo userInfo;

    private MediaCodecVideoDecodeWrapper videoDecoder;

    /**
     * Last angle passed to rotate(); starting at 0 means an initial rotate(0) posts no event.
     */
    private int video_rotate = 0;
    /**
     * Cleared by setMute and set by setUnmute; while false, incoming audio frames are dropped
     * before reaching the player.
     */
    private boolean audioStatus = true;

    /**
     * Device screen size read once at construction; OnVideoSizeChanged uses it to stretch video in
     * full-screen mode.
     */
    private Resolution screenWh ;

    public AirplayMirrorChannel(MediaChannelInfo chInfo) {
        super(chInfo);

        int[] wh  = UtilTool.getInstance().getScreenResolutionWidthandHight();
        screenWh = new Resolution(wh[0],wh[1]);

    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }


    @Override
    public boolean open() {

        {
            setState(MediaChannel.MCState.MC_OPENED);
        }


        if (MediaConfHelper.getInstance().isEnableChannelStat()){
            timer = new Timer();
            // First run comes after one second, then every second on the timer's own thread.
            timer.schedule(new ChannelStatTask(),1000,1000);
        }

        audioPlayer = new PCMAudioPlayer(this);
        audioPlayer.open(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);

        Log.i(TAG, "open: use SyncVideoMediaCodecDecoder");
        videoDecoder = new SyncVideoMediaCodecDecoder(this, MediaFormat.MIMETYPE_VIDEO_AVC,MediaCodecVideoDecodeWrapper.CONST_CREATE_CODEC_SURFCAE_AND_VIDEOCODEC_CHANGED);
        videoDecoder.setVideoDecoderListener(this);

        return videoDecoder.open();

    }

    @Override
    public void close() {
        super.close();

        // The check and the state change happen under one lock, so a second or concurrent close()
        // sees MC_DEAD and returns without releasing the players again.
        synchronized (this) {
            if (MediaChannel.MCState.MC_DEAD == state)
                return;
            setState(MediaChannel.MCState.MC_DEAD);
        }

        Log.d(TAG, "AirplayMirrorChannel close() start");

        // Cancelling the timer first stops further stats rounds before the decoder they read is
        // closed.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (videoDecoder != null) {
            videoDecoder.close();
            videoDecoder = null;
        }

        if (audioPlayer != null) {
            audioPlayer.close();
            audioPlayer = null;
        }

        Log.d(TAG, "AirplayMirrorChannel close() done");
    }

    @Override
    public void setSurface(Surface surface) {
        Log.i(TAG, "setSurface surface:" + surface +
                " state:" + state.toString());
        // The surface is stored even when the channel is dead, but it reaches the decoder only
        // while the channel is alive.
        this.surface = surface;
        if (MediaChannel.MCState.MC_DEAD == state) {
            return;
        }

        if (videoDecoder != null) {
            videoDecoder.setSurface(surface);
        }
    }

    @Override
    public void onVideoFrame(byte[] buf, int len, long stamp) {
        if (videoDecoder != null) {
            videoDecoder.onVideoFrame(buf, len, stamp);
        }
    }

    @Override
    public void onAudioFrame(byte[] buf, int len, long stamp) {
        // Audio is played only while the channel is in MC_RUN_FRONT, not merely opened, and only
        // when not muted.
        if (audioPlayer != null && audioStatus && state == MediaChannel.MCState.MC_RUN_FRONT) {
            audioPlayer.onAudioFrame(buf, len, stamp);
        }
    }

    @Override
    public void OnCodecError() {
        Log.e(TAG, "OnCodecError: channel:" + channelId);
        // A decoder failure removes the whole channel through the cast manager instead of trying
        // to recover.
        CastManager.getMgr().kickOut(this);
    }

    @Override
    public void OnVideoSizeChanged(int w, int h) {
        Log.e(TAG, "OnVideoSizeChanged: w:" + w + " h:" + h + "channel:" + getChannelId());
        // full screen mode: stretch to the screen when the video matches its orientation
        if(BJCastSdk.getInstance().getConfigurations().isFullScreenEnable()){
            //横屏
            if (screenWh.isLandscape()) {
                // Example: on a 1920x1080 landscape screen, a 1280x720 video (h < w) is reported
                // as 1920x1080, while a 720x1280 video keeps its own size. A portrait screen
                // stretches only portrait video.
                if (h < w) {
                    w = screenWh.getWidth();
                    h = screenWh.getHeight();
                }
            } else {
                if (h > w) {
                    w = screenWh.getWidth();
                    h = screenWh.getHeight();
                }
            }

        }


        // Listeners receive the stretched size when the full-screen branch applied, otherwise the
        // decoder's size.
        VideoSizeEvent videoSizeEvent = new VideoSizeEvent(channelId, w, h);
        EventBus.getDefault().post(videoSizeEvent);


    }

    @Override
    public void onNotifyMirrorVideoCodecPara(int type, int mode, byte[] buf, int len) {
        if (videoDecoder != null) {
            videoDecoder.onNotifyMirrorVideoCodecPara(type, mode, buf, len);
        }

    }

    @Override
    public void rotate(int angle) {
        // Only a change posts an event, so repeated callbacks with the same angle are silent.
        if (video_rotate != angle) {
            Log.i(TAG, "set rotate: angle:" + angle + " channel:" + getChannelId());
            video_rotate = angle;

            VideoRotateEvent videoRotateEvent = new VideoRotateEvent(channelId, video_rotate);
            EventBus.getDefault().post(videoRotateEvent);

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
        audioStatus = false;
    }

    @Override
    public void setUnmute() {
        super.setUnmute();
        audioStatus = true;
    }


    /**
     * Each run reads one round of decoder statistics, logs them and may post a CastInfoEvent, then
     * resets the counters so every round covers about one second.
     */
    private class ChannelStatTask extends TimerTask{
        int count =0;
        @Override
        public void run() {
            // Copied to a local so that close() nulling the field during a run cannot cause a null
            // dereference between the check and the uses.
            MediaCodecVideoDecodeWrapper videoDecoder = AirplayMirrorChannel.this.videoDecoder;
            if (videoDecoder!=null){
                videoDecoder.stat();
                // The "ip" property is copied into the stats only on the first round that finds a
                // decoder.
                if (count==0){
                    videoDecoder.getVideoStat().ip = (String)(getProp("ip"));
                }
                VideoStatInfo videoStat = videoDecoder.getVideoStat();
                Log.i("CHANNEL_STAT", "channel id:" + getChannelId() + " " + videoStat.toString() + " channel state:"+getState().toString());

                if (MediaConfHelper.getInstance().isEnableChannelStat()) {
                    CastInfoEvent castInfoEvent = null;

                    // The bit count is divided by 1000, so 2,000,000 bits in a round is reported
                    // as 2000.0; the argument after the output frame count is always passed as
                    // 0.0f.
                    castInfoEvent = new CastInfoEvent(getChannelId(),
                            videoDecoder.getVideoWidth(), videoDecoder.getVideoHeight(),
                            videoStat.videoFramesInputThisRound, videoStat.videoFramesOutThisRound, 0.0f,
                            MediaFormat.MIMETYPE_VIDEO_AVC, videoStat.videobitInputThisRound / 1000.0f);
                    castInfoEvent.setQueueSize(videoStat.videoFramesInBuffer);
                    castInfoEvent.setShow(true);
                    EventBus.getDefault().post(castInfoEvent);
                }
                // Without this reset the "ThisRound" counters would keep growing across rounds
                // instead of describing one interval.
                videoStat.reset();
                count++;
            }

        }
    }
}
