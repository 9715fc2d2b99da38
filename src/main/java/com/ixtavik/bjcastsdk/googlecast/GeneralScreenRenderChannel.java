/*
 * Receives the cast channel's audio and video frames, queues them, decodes them with MediaCodec on
 * dedicated HandlerThreads, then renders video to a Surface and plays audio through an AudioTrack.
 * open builds the audio path that matches the track's codec type and then the video decoder.
 * Frames arrive through onVideoFrame and onAudioFrame and are picked up by worker runnables that
 * repost themselves on their loopers until the inherited state becomes MC_DEAD. close sets that
 * state, wakes and joins each thread and releases the codecs and player. Surface changes travel as
 * messages to the video decode thread, which rebuilds the decoder. Size, rotation, cursor and
 * once-a-second statistics are published as EventBus events.
 */
package com.ixtavik.bjcastsdk.googlecast;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.ixtavik.bjcastsdk.BJCastSdk;
import com.ixtavik.bjcastsdk.base.MediaChannelDefine;
import com.ixtavik.bjcastsdk.base.MediaChannelWrapper;
import com.ixtavik.bjcastsdk.base.MediaConfHelper;
import com.ixtavik.bjcastsdk.event.CastInfoEvent;
import com.ixtavik.bjcastsdk.event.MouseEvent;
import com.ixtavik.bjcastsdk.event.VideoRotateEvent;
import com.ixtavik.bjcastsdk.event.VideoSizeEvent;
import com.ixtavik.bjcastsdk.util.BjtpUtil;
import com.ixtavik.bjcastsdk.util.UtilTool;
import com.ixtavik.cbox.module.AudioTrackInfo;
import com.ixtavik.cbox.module.ComBuffer;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.cbox.module.UserInfo;
import com.ixtavik.cbox.module.Util;
import com.ixtavik.cbox.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Objects;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.EventBus;

/**
 * One instance serves one channel and runs up to four threads that share its fields: the caller of
 * the frame callbacks, the video decode thread, the audio decode thread and the PCM play thread.
 * Concurrent queues carry frames between them, and every worker loop ends when it reads MC_DEAD
 * from the inherited state.
 */
public class GeneralScreenRenderChannel extends MediaChannelWrapper {

    private static final String TAG = "GeneralChannel";
    //////for decoder
    private MediaCodec audioDecoder = null;
    /**
     * Reused by decodeAudioAndPlay for every output dequeue; only the audio decode thread touches
     * it after creation.
     */
    private MediaCodec.BufferInfo audioInfo = null;
    /**
     * Hosts PcmRender for every audio codec type, including raw PCM, which has no decoder.
     */
    private HandlerThread audioThread = null;
    private Handler audioHandler = null;

    /**
     * Created only by setAudioTrackCodecInfo when a decoder exists; close tests it for null to
     * tell whether there is a decode loop to stop and join.
     */
    private HandlerThread audioDecodeThread = null;
    private Handler audioDecodeHandler = null;
    private Runnable audioDecodeRunner = null;
    private Runnable audioRunner = null;

    /**
     * Together with audioCond, wakes PcmRender whenever PCM lands in bufferedPcmAudioQueue; close
     * also signals it so that a render thread blocked in await can observe MC_DEAD.
     */
    private ReentrantLock audioLock = new ReentrantLock();
    private Condition audioCond = audioLock.newCondition();

    /**
     * Always opened as stereo 16-bit MODE_STREAM at the track's sample rate; samples are written
     * to it only from PcmRender.
     */
    private AudioTrack audioPlayer = null; // for play only

    /**
     * Holds per-round audio counters that ChannelStatTask logs and clears every second, running
     * totals, and the count of queued PCM bytes that drives PcmRender's drop decisions.
     */
    private class AudioPlayerStatInfo {
        public int totalAudioFramesInput = 0;
        public int totalAudioFramesOut = 0;
        public int audioFramesInputThisRound = 0;
        public int audioFramesOutThisRound = 0;
        public int audioSizeInThisRound = 0;
        public int audioSizeOutThisRound = 0;
        public int audioFramesInBuffer = 0;
        /**
         * Counts PCM bytes offered to bufferedPcmAudioQueue but not yet written or dropped. Each
         * offer adds getLen and each poll subtracts it. It is atomic because producers on the
         * callback or decode thread add to it while PcmRender subtracts on its own thread.
         */
        public AtomicInteger audioSizeInBuffer = new AtomicInteger(0);
        public int audioFramesDropThisRound = 0;
        public int dropAudioSizeThisRound = 0; // added in drop

        public int lastRoundAudioFramesInBuffer = 0;
        AudioPlayerStatInfo() {
            audioSizeInBuffer.set(0);
        }
        /**
         * Clears only the ThisRound fields; the totals and audioSizeInBuffer carry over, so the
         * buffer level used for dropping survives each stats round.
         */
        void reset() {
            audioFramesInputThisRound = 0;
            audioFramesOutThisRound = 0;
            audioSizeInThisRound = 0;
            audioSizeOutThisRound = 0;
            dropAudioSizeThisRound = 0;
            audioFramesDropThisRound = 0;
        }

        @Override
        public String toString() {
            // The playback rate is appended only while a player exists, because close leaves
            // audioPlayer null.
            return "AudioPlayerStatInfo{" +
                    "totalAudioFramesInput=" + totalAudioFramesInput +
                    ", totalAudioFramesOut=" + totalAudioFramesOut +
                    ", audioFramesInputThisRound=" + audioFramesInputThisRound +
                    ", audioFramesOutThisRound=" + audioFramesOutThisRound +
                    ", audioFramesDropThisRound=" + audioFramesDropThisRound +
                    ", audioSizeInThisRound=" + audioSizeInThisRound +
                    ", audioSizeOutThisRound=" + audioSizeOutThisRound +
                    ", audioFramesInBuffer=" + audioFramesInBuffer +
                    ", audioSizeInBuffer=" + audioSizeInBuffer.get() +
                    ", dropAudioSizeThisRound=" + dropAudioSizeThisRound +
                    (audioPlayer != null ? ", playerRate=" + audioPlayer.getPlaybackRate() : "") +
                    '}';
        }
    }
    private AudioPlayerStatInfo audioStat = new AudioPlayerStatInfo();
    private MediaCodec videoDecoder = null;
    private Handler videoDecodeHandler = null;
    private Runnable videoDecoderWorker = null;
    private MediaCodec.BufferInfo info = null;
    private HandlerThread videoDecodeThread = null;

    /**
     * Per-round video counters filled by the callback, the worker and the render step; reset
     * clears the round values and leaves the totals.
     */
    private class VideoStatInfo {
        public float lostrate_this_round = 0.0f;
        public float bitrate_kbps_this_round = 0.0f;
        public int videoFramesInputThisRound = 0;
        public int totalVideoFramesInput = 0;
        public int videoFramesOutThisRound = 0;
        public int totalVideoFramesOut = 0;
        public int videoFramesInBuffer = 0;
        public int videoFramesQueneToDecodeThisRound = 0;
        public int videoFramesQueneToDecodeThisRoundFailed = 0;
        public int videoFramesDecodeOutThisRound = 0;
        public int videoLoopCountThisRound = 0;
        public int videoFramesRenderThisRound = 0;
        public int videoFramesRenderFailedThisRound = 0;

        void reset() {
            lostrate_this_round = 0.0f;
            bitrate_kbps_this_round = 0.0f;
            videoFramesInputThisRound = 0;
            videoFramesOutThisRound = 0;
            videoFramesQueneToDecodeThisRoundFailed = 0;
            videoFramesQueneToDecodeThisRound = 0;
            videoLoopCountThisRound = 0;
            videoFramesRenderThisRound = 0;
            videoFramesRenderFailedThisRound = 0;
        }

        @Override
        public String toString() {
            return "VideoStatInfo{" +
                    "videoFramesInputThisRound=" + videoFramesInputThisRound +
                    ", totalVideoFramesInput=" + totalVideoFramesInput +
                    ", videoFramesOutThisRound=" + videoFramesOutThisRound +
                    ", totalVideoFramesOut=" + totalVideoFramesOut +
                    ", videoFramesInBuffer=" + videoFramesInBuffer +
                    ", videoFramesQueneToDecodeThisRound=" + videoFramesQueneToDecodeThisRound +
                    ", videoFramesQueneToDecodeThisRoundFailed=" + videoFramesQueneToDecodeThisRoundFailed +
                    ", videoFramesDecodeOutThisRound=" + videoFramesDecodeOutThisRound +
                    ", videoLoopCountThisRound=" + videoLoopCountThisRound +
                    ", videoFramesRenderThisRound=" + videoFramesRenderThisRound +
                    ", videoFramesRenderFailedThisRound=" + videoFramesRenderFailedThisRound +
                    '}';
        }
    }
    /**
     * Compressed video frames, filled by onVideoFrame and drained by VideoDecoderWorker; its
     * length also decides how aggressively decoded frames are discarded.
     */
    private ConcurrentLinkedQueue<ComBuffer> bufferedVideoQueue = new ConcurrentLinkedQueue<>();
    /**
     * Compressed AAC or Opus frames, filled by onAudioFrame and drained one per pass by
     * AudioDecoderAndRender.
     */
    private ConcurrentLinkedQueue<ComBuffer> bufferedAudioQueue = new ConcurrentLinkedQueue<>();
    /**
     * PCM waiting to be played. It has two producers, raw PCM from onAudioFrame and decoder output
     * from decodeAudioAndPlay, and one consumer, PcmRender.
     */
    private ConcurrentLinkedQueue<ComBuffer> bufferedPcmAudioQueue = new ConcurrentLinkedQueue<>();
    /**
     * These three AAC values feed csd-0 in setAudioTrackCodecInfo and keep their defaults until
     * the first frame's 7-byte header overwrites them.
     */
    private int aacprofile = 2; //AAC LC
    private int aacsample_rate = 3; //48K
    private int aacchannel = 2; //立体声
    /**
     * Used for the Opus head and format; replaced by the track's declared rate and channel count
     * on the first Opus frame.
     */
    private int opussample_rate = 48000; //48K
    private int opuschannel = 2; //立体声

    //sample_rate 采样率
    private static final int[] samplingFreq= {
            96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
            16000, 12000, 11025, 8000
    };

    private VideoStatInfo videoStat = new VideoStatInfo();
    /**
     * Kept so that the surface handlers can configure a freshly created decoder with the same
     * format and the new surface.
     */
    private MediaFormat format = null;
    /**
     * Drives the random render-or-discard choice in decodeVideoAndRender when the input queue
     * backs up.
     */
    private Random random = new Random(System.currentTimeMillis());

    /**
     * Byte level on audioSizeInBuffer above which PcmRender may make the lighter drop, and only
     * when canDropSomeAudio is true.
     */
    private static final int MAX_AVSYNC_LIMIT_SIZE = 38400;
    private static final int MAX_GAP_STATE_ROUND_NUM = 5;
    /**
     * Upper bound, in bytes, on what one dropSomeTooOldAudio call removes, checked before each
     * frame is polled.
     */
    private static final int MAX_GAP_STATE_ROUND_SIZE_LIMIT = 9600;
    /**
     * At or above this many queued PCM bytes, with dropping enabled in MediaConfHelper, PcmRender
     * discards the oldest audio.
     */
    private static final int MAX_BUFFERED_AUDIO_SIZE_FOR_MIRROR = 96000;
    /**
     * dropTooOldAudio keeps polling until the queued byte count is no longer above this level.
     */
    private static final int MAX_BUFFERED_AUDIO_SIZE_FOR_MIRROR_AFTERDROP = 48000;
    private int[] gapSizeStateArray = new int[MAX_GAP_STATE_ROUND_NUM];
    private int gapCount = 0;
    private boolean canDropSomeAudio = false;

    /**
     * Set once in openMediaCodecDecoder and reused when the surface handlers recreate the decoder.
     * AVC also makes the worker wait for a key frame, and the value is reported in stats events.
     */
    private String VIDEO_DECODER_TYPE = "";

    /**
     * Written on the video decode thread by the surface handler and read by both frame callbacks,
     * which drop incoming frames while it is true.
     */
    private boolean isSufaceDestory = false;
    /**
     * Stays -1 until the decoder first reports INFO_OUTPUT_FORMAT_CHANGED; the stats event reports
     * these values.
     */
    private int videoWidth = -1;
    private int videoHeight = -1;
    private boolean firstDecodeOut = true;
    /**
     * Non-null only when stats are enabled and audio is not stopped; close cancels it.
     */
    private Timer timer = null;
    private int videoRotate = 0;
    /**
     * Set when the Opus decoder cannot be created. After that, audio frames are ignored, codec
     * reconfiguration, volume changes and audio teardown are skipped, and no stats timer starts.
     */
    private boolean isstopAudio = false;
    /**
     * The last cursor image, resent with every position update so listeners always hold a shape to
     * draw.
     */
    private Bitmap bmp;
    private UserInfo userInfo = null;
    /**
     * False between setMute and setUnmute; frames that arrive then are discarded instead of
     * queued, so nothing piles up while muted.
     */
    private boolean audioStatus = true;
    /**
     * Acts as a flag: 0 until the first audio frame's header has been parsed, then 1.
     */
    int firstAudioTime = 0;
    /**
     * True once the first AAC frame's header matched the track; from then on every audio frame,
     * that first one included, loses its first 7 bytes.
     */
    private boolean hasHead = false;

    /**
     * userInfo may be null; the format-change step then reports an empty model name.
     */
    public GeneralScreenRenderChannel(MediaChannelInfo mi, UserInfo userInfo) {
        super(mi);
        this.userInfo = userInfo;
    }

    /**
     * Publishes a VideoRotateEvent only when the angle differs from the stored one, so repeated
     * calls with the same value post nothing.
     */
    @Override
    public void rotate(int angle) {
        if(getVideoRotate() != angle) {
            Log.i(TAG, "set rotate: angle:" + angle);
            videoRotate = angle;
            VideoRotateEvent event=new VideoRotateEvent(channelId,angle);
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Returns true without building a decoder below KitKat. It returns false only when the decoder
     * cannot be created; failures in configure, start or thread setup are printed and the method
     * still returns true.
     */
    public boolean openMediaCodecDecoder() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return true;
        }
        // Track codec type 1 selects AVC and 2 selects VP8; any other value leaves the type string
        // empty.
        int codecFormat = this.getMediaInfo().getVideoTrack().getVideoCodecType();
        if (codecFormat == 1) {
            VIDEO_DECODER_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
        } else if (codecFormat == 2) {
            VIDEO_DECODER_TYPE = MediaFormat.MIMETYPE_VIDEO_VP8;
        }
        try {
            videoDecoder = MediaCodec.createDecoderByType(VIDEO_DECODER_TYPE);
        }
        catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "createDecoder failed" + e.getMessage());
            return false;
        }
        if (null == videoDecoder) {
            Log.e(TAG, "Can't find video info!");
            return false;
        }
        // The format starts at 1920x1080; the real picture size is read back from the decoder's
        // output format once decoding begins.
        format = MediaFormat.createVideoFormat(VIDEO_DECODER_TYPE, 1920, 1080);
        try {
            // A null surface gives a decoder with no output surface; the scaling mode applies only
            // when a surface exists.
            videoDecoder.configure(format, surface, null, 0);
            Log.d(TAG, "videoDecoder.configure");
            if (surface != null) {
                videoDecoder.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                Log.d(TAG, "videoDecoder.setVideoScalingMode");
            }
            videoDecoder.start();
            info = new MediaCodec.BufferInfo();
            // The handler on this thread runs both VideoDecoderWorker and the surface messages, so
            // decoding and decoder rebuilds are serialized on one looper and never overlap.
            videoDecodeThread = new HandlerThread("ScreenRender_" + this.getChannelId());
            videoDecodeThread.start();
            videoDecodeHandler = new ScreenRenderChannelHandler(videoDecodeThread.getLooper());
            videoDecoderWorker = new VideoDecoderWorker();
            videoDecodeHandler.post(videoDecoderWorker); // start worker
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Stops the video thread before touching the codec, so the worker cannot use a decoder that is
     * being flushed or released.
     */
    void closeMediaCodecDecoder() {
        if (Util.getApiLevel() < Build.VERSION_CODES.KITKAT) {
            return;
        }
        if (null != videoDecodeThread) {
            // close has already set MC_DEAD, so any worker pass that still runs returns without
            // reposting; join then waits for the looper to finish.
            videoDecodeHandler.post(videoDecoderWorker);
            videoDecodeThread.quit();
            try {
                videoDecodeThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            videoDecodeThread = null;
            videoDecodeHandler = null;
        }

        Log.i(TAG, "channel videoDecodeThread: stop now");
        // A flush or stop that throws IllegalStateException is only printed, and release still
        // runs so the codec's resources are freed either way.
        if (videoDecoder != null) {
            try {
                videoDecoder.flush();
                videoDecoder.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            videoDecoder.release();
            videoDecoder = null;
        }
    }

    /**
     * Audio is built first, and a failure there returns false before any video decoder exists.
     */
    @Override
    public boolean open() {

        if(!creeateAudioPlayer())
            return false;
        // isstopAudio may have been set inside creeateAudioPlayer by an Opus creation failure, and
        // in that case no stats timer starts.
        if (!isstopAudio) {
            if (MediaConfHelper.getInstance().isEnableChannelStat()) {
                timer = new Timer();
                // The first stats report fires after one second and then every second on the
                // Timer's own thread.
                timer.schedule(new ChannelStatTask(), 1000, 1000);
            }
        }
        // open's result is the result of opening the video decoder.
        return openMediaCodecDecoder(); // OPEN video decoder
    }

    /**
     * Picks the audio path by track codec type: 101 builds the AAC decoder, 100 raw PCM playback,
     * 102 the Opus decoder. Any other type returns true and leaves every audio object null, so
     * close has nothing to release.
     */
    private boolean creeateAudioPlayer() {
        if (getMediaInfo().getAudioTrack().getAudioCodecType() == 101) {
            // audio render
            return createAacPlayer();
        }
        else if (getMediaInfo().getAudioTrack().getAudioCodecType() == 100) {
            // pcm render
            return createPcmPlayer();
        } else if (getMediaInfo().getAudioTrack().getAudioCodecType() == 102) {
            return createOpusPlayer();
        }else {
            return true;
        }
    }
    /**
     * Builds the Opus decoder, the AudioTrack and the PCM thread; the decode loop is started later
     * by setAudioTrackCodecInfo.
     */
    private boolean createOpusPlayer(){

        // Unlike the AAC path, a creation failure here disables audio and still returns true, so
        // the channel opens with video only.
        try {
            audioDecoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS);
        } catch (Exception e) {
            Log.e(TAG, "createaudioDecoder failed" + e.getMessage());
            isstopAudio=true;
            return true;
        }

        if (null == audioDecoder) {
            Log.e(TAG, "Can't find audio info!");
            return false;
        }
        com.ixtavik.cbox.module.AudioTrackInfo ati = this.getMediaInfo().getAudioTrack();
        // This first configuration carries no codec-specific data; setAudioTrackCodecInfo stops
        // the decoder and configures it again with an OpusHead.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, ati.getSampleRate(), ati.getChannels());
        audioDecoder.configure(format,
                null /* surface */,
                null /* crypto */,
                0 /* flags */);
        audioDecoder.start();
        // The input buffer array is fetched here only for the log line; the decode loop fetches it
        // again before each use.
        ByteBuffer[] codecInputBuffers  = audioDecoder.getInputBuffers();
        // The AudioTrack is given exactly the minimum buffer the platform reports for this rate in
        // stereo 16-bit.
        int minBufferSize = android.media.AudioTrack.getMinBufferSize(ati.getSampleRate(),
                android.media.AudioFormat.CHANNEL_OUT_STEREO,
                android.media.AudioFormat.ENCODING_PCM_16BIT);
        Log.e(TAG, "audioDecoder! getInputBuffers size:" + codecInputBuffers.length + " minSize:" + minBufferSize);
        audioPlayer = new android.media.AudioTrack(android.media.AudioManager.STREAM_MUSIC, ati.getSampleRate(),
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize,
                AudioTrack.MODE_STREAM);
        audioPlayer.play();
        audioInfo = new MediaCodec.BufferInfo();

        // Only PcmRender starts here; it blocks in await until decoded PCM arrives and signals it.
        audioThread = new HandlerThread("channel_pcm_audio_" + this.getChannelId());
        audioThread.start();
        audioRunner = new PcmRender();
        audioHandler = new Handler(audioThread.getLooper());
        audioHandler.post(audioRunner);
        return true;
    }
    /**
     * Same sequence as the Opus path, except that a creation failure returns false, which fails
     * open.
     */
    private boolean createAacPlayer(){
        com.ixtavik.cbox.module.AudioTrackInfo ati = this.getMediaInfo().getAudioTrack();
        try {
            audioDecoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        } catch (IOException e) {
            Log.e(TAG, "createaudioDecoder failed" + e.getMessage());
            return false;
        }
        if (null == audioDecoder) {
            Log.e(TAG, "Can't find audio info!");
            return false;
        }
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, ati.getSampleRate(), ati.getChannels());
        audioDecoder.configure(format,
                null /* surface */,
                null /* crypto */,
                0 /* flags */);
        audioDecoder.start();
        ByteBuffer[] codecInputBuffers  = audioDecoder.getInputBuffers();
        int minBufferSize = android.media.AudioTrack.getMinBufferSize(ati.getSampleRate(),
                android.media.AudioFormat.CHANNEL_OUT_STEREO,
                android.media.AudioFormat.ENCODING_PCM_16BIT);
        Log.e(TAG, "audioDecoder! getInputBuffers size:" + codecInputBuffers.length + " minSize:" + minBufferSize);

        audioPlayer = new android.media.AudioTrack(android.media.AudioManager.STREAM_MUSIC, ati.getSampleRate(),
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize,
                AudioTrack.MODE_STREAM);
        audioPlayer.play();
        audioInfo = new MediaCodec.BufferInfo();

        audioThread = new HandlerThread("channel_pcm_audio_" + this.getChannelId());
        audioThread.start();
        audioRunner = new PcmRender();
        audioHandler = new Handler(audioThread.getLooper());
        audioHandler.post(audioRunner);
        return true;
    }

    /**
     * The decoder is restarted with codec-specific data, and only then is the decode thread
     * started. GoogleCastModuleImp calls this once the channel is open, and the first audio frame
     * calls it again with the stream's own parameters.
     */
    public void setAudioTrackCodecInfo() {
        // Does nothing once audio has been stopped by an Opus creation failure.
        if (!isstopAudio) {
            MediaFormat new_format = null;
            if (getMediaInfo().getAudioTrack().getAudioCodecType() == 101) {
                com.ixtavik.cbox.module.AudioTrackInfo ati = this.getMediaInfo().getAudioTrack();
                new_format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, ati.getSampleRate(), ati.getChannels());
                // Builds csd-0 from the three AAC fields. With the defaults, profile 2, rate index
                // 3, channel 2: byte 0 is (2<<3)|(3>>1) = 0x11 and byte 1 is ((3<<7)&0x80)|(2<<3)
                // = 0x90. A zero byte follows, and flip leaves a limit of 3 in the five-byte
                // buffer.
                ByteBuffer byteBuffer = ByteBuffer.allocate(5);
                byte bytes[] = new byte[2];
                bytes[0] = (byte)((aacprofile << 3) | (aacsample_rate >> 1)); //Profile - 5 bits
                bytes[1] = (byte)(((aacsample_rate << 7) & 0x80) | (aacchannel << 3)); //Frequency index - 4 bits, Channel configuration - 4 bits
                byteBuffer.put(bytes);
                byteBuffer.put((byte)0x0);
                byteBuffer.flip();
                String metanDSCP = "csd-0";
                Log.i(TAG, "conf aac codec:" + byteBuffer + " metaDscp:" + metanDSCP);
                new_format.setByteBuffer(metanDSCP, byteBuffer);
            }
            if (getMediaInfo().getAudioTrack().getAudioCodecType() == 102) {
                com.ixtavik.cbox.module.AudioTrackInfo ati = this.getMediaInfo().getAudioTrack();
                new_format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, opussample_rate, opuschannel);

                // OpusHead layout: 8 magic bytes, 1 version, 1 channel count, 2 pre-skip, 4 sample
                // rate, 2 output gain and 1 mapping family add up to the 19 bytes allocated.
                int opusHeadBufferSize = 19;
                ByteBuffer csd0 = ByteBuffer.allocate(opusHeadBufferSize);
                csd0.order(ByteOrder.nativeOrder());
                csd0.put(new byte[] {'O','p','u','s','H','e','a','d'});
                csd0.put((byte) 1); // version
                csd0.put((byte) opuschannel);
                csd0.putShort((short) 0); // pre-skip
                csd0.putInt(opussample_rate);
                csd0.putShort((short) 0); // output gain
                csd0.put((byte) 0); // channel mapping family
                // clear resets position to 0 and limit to capacity; since all 19 bytes were
                // written, the whole head is visible to the codec.
                csd0.clear();

                // csd-1 and csd-2 are fixed 8-byte values written in native byte order and rewound
                // the same way as csd-0.
                ByteBuffer csd1 = ByteBuffer.allocate(8);
                csd1.order(ByteOrder.nativeOrder());
                csd1.putLong(11971L);
                csd1.clear();

                ByteBuffer csd2 = ByteBuffer.allocate(8);
                csd2.order(ByteOrder.nativeOrder());
                csd2.putLong(80000000L);
                csd2.clear();
                new_format.setByteBuffer("csd-0", csd0);
                new_format.setByteBuffer("csd-1", csd1);
                new_format.setByteBuffer("csd-2", csd2);
            }
            // MediaCodec must be stopped before configure may be called again. For types other
            // than 101 or 102, new_format stays null, but those paths have no decoder, so this
            // block is skipped.
            if (audioDecoder != null) {
                audioDecoder.stop();
                audioDecoder.configure(new_format,
                        null /* surface */,
                        null /* crypto */,
                        0 /* flags */);
                audioDecoder.start();
            }
            // One decode thread, and only for a decoder: PCM has none, and the second call only
            // reconfigures the decoder that the running thread feeds.
            if (audioDecoder != null && audioDecodeThread == null) {
                audioDecodeThread = new HandlerThread("channel_audio_decode_" + this.getChannelId());
                audioDecodeThread.start();
                audioDecodeRunner = new AudioDecoderAndRender();
                audioDecodeHandler = new Handler(audioDecodeThread.getLooper());
                audioDecodeHandler.post(audioDecodeRunner);
            }
        }
    }

    /**
     * Raw PCM needs no decoder: onAudioFrame queues the samples directly and signals this thread's
     * PcmRender.
     */
    private boolean createPcmPlayer(){
        com.ixtavik.cbox.module.AudioTrackInfo ati = getMediaInfo().getAudioTrack();
        int mMinBufferSzie = AudioTrack.getMinBufferSize(
                ati.getSampleRate(),
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);

        audioPlayer = new AudioTrack(AudioManager.STREAM_MUSIC,
                ati.getSampleRate(),
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT,
                mMinBufferSzie,
                AudioTrack.MODE_STREAM);
        audioPlayer.play(); // play only

        audioThread = new HandlerThread("channel_pcm_audio_" + this.getChannelId());
        audioThread.start();
        audioRunner = new PcmRender();
        audioHandler = new Handler(audioThread.getLooper());
        audioHandler.post(audioRunner);

        return true;
    }

    @Override
    public void close() {
        super.close();
        Log.i(TAG, "GLScreenRenderChannel close: start");
        // MC_DEAD is set before any thread is stopped; every worker loop checks it and stops
        // reposting itself.
        setState(MCState.MC_DEAD);
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
        // The video side is torn down first, and the audio side only when audio was not stopped.
        closeMediaCodecDecoder();
        if(!isstopAudio) {
            if (null != audioDecodeThread) {
                // The decode loop sees MC_DEAD and may release the decoder itself, so after join
                // the decoder is stopped and released here only if it is still non-null.
                audioDecodeHandler.post(audioDecodeRunner);
                audioDecodeThread.quit();
                try {
                    audioDecodeThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (null != audioDecoder) {
                    try {
                        audioDecoder.stop();
                    } catch (Exception e) {
                        Log.e(TAG,e.toString());
                    } finally {
                        audioDecoder.release();
                        audioDecoder = null;
                    }
                }
            }

            if (null != audioHandler) {
                // Wakes a PcmRender blocked in await so that it can see MC_DEAD and return;
                // without this signal, join could wait indefinitely.
                try {
                    audioLock.lock();
                    audioCond.signal();
                } finally {
                    audioLock.unlock();
                }
                audioHandler.post(audioRunner);
                audioThread.quit();
                try {
                    audioThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // PcmRender releases the player when it observes MC_DEAD, so after join the player
                // is released here only if the render thread did not already do so.
                if (null != audioPlayer) {
                    audioPlayer.stop();
                    audioPlayer.release();
                    audioPlayer = null;
                }

            }
        }
        Log.i(TAG, "GLScreenRenderChannel close: end");
    }

    @Override
    public void setMute(){
        super.setMute();
        // Only the queueing of new frames stops; audio already buffered still plays out.
        audioStatus = false;
    }
    @Override
    public void setUnmute(){
        super.setUnmute();
        audioStatus = true;
    }

    /**
     * Queues one incoming audio frame; audio that is stopped, a destroyed surface or a mute
     * discards it.
     */
    @Override
    public void onAudioFrame(byte[] data, int size, long ts) {
        if (!isstopAudio) {
            if (!isSufaceDestory) {
                byte[] audioBytes = new byte[7];
                String buffer1 = "";

                // The header is parsed only from the first frame, and only when it is at least 7
                // bytes long; shorter first frames are queued unchanged. The parse runs for every
                // codec type, PCM included.
                if (firstAudioTime == 0 && size >= 7) {
                    // ADTS header
                    int freqidx;
                    for (int i = 0; i < 7; i++) {
                        buffer1 += data[i] + ",";
                        audioBytes[i] = data[i];
                    }
                    Log.i(TAG, "onAudioFrame:1-7buffer " + buffer1);
                    // Bytes are signed, so each is masked before shifting. For example byte 2 =
                    // 0x4C gives profile (0x40>>6)+1 = 2 and rate index 0x0C>>2 = 3; byte 3 = 0x80
                    // with byte 2's low bit 0 gives channel 0x80>>6 = 2.
                    aacprofile = ((audioBytes[2] & 0xC0) >> 6) + 1;
                    aacsample_rate = ((audioBytes[2] & 0x3C) >> 2);
                    aacchannel = ((((audioBytes[2] & 0x1) << 2)) | ((audioBytes[3] & 0xC0) >> 6));
                    freqidx = -1;
                    com.ixtavik.cbox.module.AudioTrackInfo ati = getMediaInfo().getAudioTrack();
                    // Maps the track's declared rate to its position in samplingFreq, which is the
                    // same index scheme the header uses: 48000 gives 3.
                    for (int i = 0; i < samplingFreq.length; i++) {
                        if (ati.getSampleRate() == samplingFreq[i]) {
                            freqidx = i;
                            break;
                        }
                    }
                    // The exception leaves firstAudioTime at 0, so each following frame of 7 or
                    // more bytes parses the header again and throws again.
                    if (freqidx == -1) {
                        throw new RuntimeException("unsupported sample rate");
                    }
                    if (getMediaInfo().getAudioTrack().getAudioCodecType() == 101) {
                        // The 7-byte header is stripped from frames only when the ADTS header
                        // agrees with the track's declared rate and channels. If the header
                        // disagrees, the decoder keeps the codec data set when the channel opened.
                        if (aacsample_rate == freqidx && aacchannel == ati.getChannels()) {
                            hasHead = true;
                            setAudioTrackCodecInfo();
                        }
                    } else if (getMediaInfo().getAudioTrack().getAudioCodecType() == 102) {
                        // The Opus head is built from the track's declared rate and channel count,
                        // not from the parsed header bytes.
                        opussample_rate = getMediaInfo().getAudioTrack().getSampleRate();
                        opuschannel = getMediaInfo().getAudioTrack().getChannels();
                        setAudioTrackCodecInfo();
                    }
                    // Marks the header as parsed so that later frames skip straight to queueing.
                    firstAudioTime = 1;
                }
                if (hasHead) {
                    // The copy runs to the end of the array while size shrinks by 7; consumers
                    // read only getLen bytes.
                    data = Arrays.copyOfRange(data, 7, data.length);
                    size = size - 7;
                }
                ComBuffer buffer3 = new ComBuffer(data, size, ts);
                if (audioStatus) {
                    // Raw PCM skips decoding: its byte count joins audioSizeInBuffer and PcmRender
                    // is signalled at once. Compressed frames wait for the decode loop's polling
                    // instead.
                    if (getMediaInfo().getAudioTrack().getAudioCodecType() == 100) {
                        bufferedPcmAudioQueue.offer(buffer3);
                        audioStat.audioFramesInputThisRound++;
                        audioStat.audioSizeInThisRound += buffer3.getLen();
                        audioStat.audioSizeInBuffer.addAndGet(buffer3.getLen());
                        audioStat.totalAudioFramesInput++;
                        try {
                            audioLock.lock();
                            audioCond.signal();
                        } finally {
                            audioLock.unlock();
                        }
                    } else
                        bufferedAudioQueue.offer(buffer3);
                }
            }
        }
    }

    /**
     * The crop rectangle takes precedence because it is inclusive: left 0 and right 1919 give 1919
     * + 1 - 0 = 1920. Without crop keys KEY_WIDTH is used, and with neither key the result is 0.
     */
    private int getWidthFromMediaFormat(MediaFormat mediaFormat) {
        int width = 0;

        if (mediaFormat.containsKey(MediaFormat.KEY_CROP_RIGHT) && mediaFormat.containsKey(MediaFormat.KEY_CROP_LEFT)) {
            width = mediaFormat.getInteger(MediaFormat.KEY_CROP_RIGHT) + 1 - mediaFormat.getInteger(MediaFormat.KEY_CROP_LEFT);
        } else if (mediaFormat.containsKey(MediaFormat.KEY_WIDTH)) {
            width = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
            Log.d(TAG, "onOutputFormatChanged format width = " + width + " format:" + mediaFormat.toString());
        }
        return width;
    }
    /**
     * Same rule vertically: top 0 and bottom 1079 give a height of 1080; with no usable key the
     * result is 0.
     */
    private int getHeightFromMediaFormat(MediaFormat mediaFormat) {
        int height = 0;

        if (mediaFormat.containsKey(MediaFormat.KEY_CROP_TOP) && mediaFormat.containsKey(MediaFormat.KEY_CROP_BOTTOM)) {
            height = mediaFormat.getInteger(MediaFormat.KEY_CROP_BOTTOM) + 1 - mediaFormat.getInteger(MediaFormat.KEY_CROP_TOP);
        } else if (mediaFormat.containsKey(MediaFormat.KEY_HEIGHT)) {
            height = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
            Log.d(TAG, "onOutputFormatChanged format width = " + height + " format:" + mediaFormat.toString());
        }
        return height;
    }
    /**
     * Takes at most one output event from the video decoder, waiting up to timeoutUs, and either
     * records a format change or renders or discards one decoded frame.
     */
    private void decodeVideoAndRender(long timeoutUs) {
        ByteBuffer[] decoderOutputBuffers = null;
        try {
            decoderOutputBuffers = videoDecoder.getOutputBuffers();
        } catch (Exception e) {
            e.printStackTrace();
        }
        MediaCodec.BufferInfo buffInfo = info;
        int outIndex = -1;
        try {
            // A decoder in the wrong state makes this throw; the pass simply returns, and the
            // worker calls again 10 ms later.
            outIndex = videoDecoder.dequeueOutputBuffer(buffInfo, timeoutUs);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return;
        }

        try {
            switch (outIndex) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                    try {
                        decoderOutputBuffers = videoDecoder.getOutputBuffers();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Reports the decoded size to listeners. With full-screen enabled and the video
                // and screen oriented the same way, the screen's size is reported instead: a
                // 1280x720 video on a 1920x1080 screen (ratios about 1.78 and 1.78) is reported as
                // 1920x1080. A square video keeps its own size.
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    Log.d(TAG, "New format " + videoDecoder.getOutputFormat());
                    MediaFormat mediaFormat = videoDecoder.getOutputFormat();
                    videoWidth = getWidthFromMediaFormat(mediaFormat);
                    videoHeight = getHeightFromMediaFormat(mediaFormat);
                    String resolution = videoWidth + "x" + videoHeight;
                    String modelName = (userInfo == null) ? "" : userInfo.model;
                    BjtpUtil.getInstance().setBjtp(3, 1, resolution, modelName);

                    // stretch to the screen size when video and screen have the same orientation
                    if (BJCastSdk.getInstance().getConfigurations().isFullScreenEnable()) {
                        int[] screenRS = UtilTool.getInstance().getScreenResolutionWidthandHight();
                        float videoRate = (float) videoWidth / videoHeight;
                        float screenRate = (float) screenRS[0] / screenRS[1];
                        if (((videoRate > 1.0f) && (screenRate > 1.0f))
                                || (videoRate < 1.0f) && (screenRate < 1.0f)) {
                            videoWidth = screenRS[0];
                            videoHeight = screenRS[1];
                        }
                    }

                    VideoSizeEvent event = new VideoSizeEvent(channelId, videoWidth, videoHeight);
                    EventBus.getDefault().post(event);
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    break;
                default:
                    // Without the buffer array the index cannot be resolved, so this case ends
                    // with the output buffer still held.
                    if (decoderOutputBuffers == null) {
                        break; // nothing use to just return
                    }
                    ByteBuffer buffer = decoderOutputBuffers[outIndex];
                    if (firstDecodeOut) {
                        firstDecodeOut = false;
                        Log.i(TAG, "decodeVideoAndRender first out frame input num:"+videoStat.totalVideoFramesInput);
                    }
                    // drop some frames at random when too many frames are queued
                    int qsize = bufferedVideoQueue.size();
                    if(qsize > 30) {
                        if(random.nextInt()%4 == 1) {
                            videoStat.videoFramesRenderThisRound++;
                            // Passing true renders the buffer to the surface, which happens only
                            // in MC_RUN_FRONT; in any other state the frame is released without
                            // being shown.
                            videoDecoder.releaseOutputBuffer(outIndex, MediaChannel.MCState.MC_RUN_FRONT == state ? true : false);
                        }
                        else {
                            videoStat.videoFramesRenderFailedThisRound++;
                            videoDecoder.releaseOutputBuffer(outIndex, false);
                        }
                    }
                    else if(qsize >= 25) {
                        if(random.nextInt()%2 == 1) {
                            videoStat.videoFramesRenderFailedThisRound++;
                            videoDecoder.releaseOutputBuffer(outIndex, false);
                        }
                        else {
                            videoStat.videoFramesRenderThisRound++;
                            videoDecoder.releaseOutputBuffer(outIndex, MediaChannel.MCState.MC_RUN_FRONT == state ? true : false);
                        }
                    }
                    else if(qsize >= 12) {
                        if(random.nextInt()%3 == 1) {
                            videoStat.videoFramesRenderFailedThisRound++;
                            videoDecoder.releaseOutputBuffer(outIndex, false);
                        }
                        else {
                            videoStat.videoFramesRenderThisRound++;
                            videoDecoder.releaseOutputBuffer(outIndex, MediaChannel.MCState.MC_RUN_FRONT == state ? true : false);
                        }
                    }
                    else if(qsize >= 6) {
                        if(random.nextInt()%4 == 1) {
                            videoStat.videoFramesRenderFailedThisRound++;
                            videoDecoder.releaseOutputBuffer(outIndex, false);
                        }
                        else {
                            videoStat.videoFramesRenderThisRound++;
                            videoDecoder.releaseOutputBuffer(outIndex, MediaChannel.MCState.MC_RUN_FRONT == state ? true : false);
                        }
                    }
                    else {//fewer than 6 frames queued
                        videoStat.videoFramesRenderThisRound++;
                        videoDecoder.releaseOutputBuffer(outIndex, MediaChannel.MCState.MC_RUN_FRONT == state ? true : false);
                    }

                    // Counted for every decoded frame, whether it was rendered or discarded.
                    videoStat.videoFramesOutThisRound++;
                    videoStat.totalVideoFramesOut++;
                    break;
            }
        } catch (MediaCodec.CodecException e) {
            Log.e(TAG, e.toString());
        }

    }

    /**
     * The surface is stored first so that a later configure picks it up. The rebuild itself is
     * handed to the decode thread, and nothing is sent before open creates the handler or after
     * the channel is dead.
     */
    @Override
    public void setSurface(Surface surface) {
        Log.i(TAG, "setSurface surface:" + surface);
        this.surface = surface;
        if (MCState.MC_DEAD == state) {
            return;
        }
        Message msg = new Message();
        msg.what = surface == null? MediaChannelDefine.MSG_UI_SURFACE_DESTROYED : MediaChannelDefine.MSG_UI_SURFACE_CREATED;
        if (null != videoDecodeHandler) {
            videoDecodeHandler.sendMessage(msg);
        }
    }

    /**
     * Runs on the video decode thread, so these rebuilds never overlap a pass of
     * VideoDecoderWorker.
     */
    private class ScreenRenderChannelHandler extends Handler {
        public ScreenRenderChannelHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // A codec's output surface is fixed when it is configured, so the decoder is
                // released and created again with the new surface. The state then moves to
                // MC_RUN_FRONT, which lets the worker resume feeding.
                if (msg.what == MediaChannelDefine.MSG_UI_SURFACE_CREATED) {
                    isSufaceDestory = false;
                    Log.i(TAG, "handleMessage: MSG_UI_SURFACE_CREATED");
                    if (null != videoDecoder) {
                        Log.i(TAG, "handleMessage MSG_UI_SURFACE_CREATED: start");
                        videoDecoder.flush();
                        videoDecoder.stop();
                        videoDecoder.release();
                        videoDecoder = null;
                        try {
                            videoDecoder = MediaCodec.createDecoderByType(VIDEO_DECODER_TYPE);
                        }
                        catch (IOException e) {
                            Log.e(TAG, "createDecoder failed" + e.getMessage());
                            // This return skips setState and leaves videoDecoder null; the
                            // exception handler below catches only what escapes this block.
                            return;
                        }
                        videoDecoder.configure(format, surface, null, 0);
                        videoDecoder.start(); // configure change
                        Log.i(TAG, "handleMessage MSG_UI_SURFACE_CREATED: over");
                    }
                    setState(MCState.MC_RUN_FRONT);
                } else if (msg.what == MediaChannelDefine.MSG_UI_SURFACE_DESTROYED) {
                    isSufaceDestory = true;
                    if (null != videoDecoder) {
                        videoDecoder.flush();
                        videoDecoder.stop();
                        videoDecoder.release();
                        videoDecoder = null;
                        try {
                            videoDecoder = MediaCodec.createDecoderByType(VIDEO_DECODER_TYPE);
                        }
                        catch (IOException e) {
                            Log.e(TAG, "createDecoder failed" + e.getMessage());
                            return;
                        }
                        videoDecoder.configure(format, surface, null, 0);
                        videoDecoder.start(); // configure change
                    }
                    setState(MCState.MC_RUN_BACK);
                }
            } catch (Exception e) {
                Log.e(TAG,e.toString());
            }
        }
    }

    public int getVideoRotate() {
        return videoRotate;
    }

    /**
     * Discards the oldest PCM until the queued bytes are no longer above the after-drop level.
     * With 100000 bytes queued in 4000-byte frames, 13 frames go and 48000 remain. Dropped frames
     * still count toward totalAudioFramesOut.
     */
    private void dropTooOldAudio() {
        int droppedNum = 0;
        while(!bufferedPcmAudioQueue.isEmpty() && audioStat.audioSizeInBuffer.get() > MAX_BUFFERED_AUDIO_SIZE_FOR_MIRROR_AFTERDROP) {
            ComBuffer cbuffer = bufferedPcmAudioQueue.poll();
            audioStat.totalAudioFramesOut ++;
            audioStat.audioFramesDropThisRound++;
            audioStat.dropAudioSizeThisRound += cbuffer.getLen();
            audioStat.audioSizeInBuffer.addAndGet(cbuffer.getLen()* -1);
            droppedNum ++;
        }
        Log.w("CHANNEL_STATE", "dropTooOldAudio: dropAudio num:" + droppedNum + " channel:" + this.getChannelId());
    }

    /**
     * Discards oldest PCM until at least the gap limit in bytes has gone or the queue empties;
     * with 4000-byte frames, three are dropped, 12000 bytes in all.
     */
    private void dropSomeTooOldAudio() {
        int droppedNum = 0;
        int droppedSize = 0;
        while(!bufferedPcmAudioQueue.isEmpty() && droppedSize < MAX_GAP_STATE_ROUND_SIZE_LIMIT) {
            ComBuffer cbuffer = bufferedPcmAudioQueue.poll();
            audioStat.totalAudioFramesOut ++;
            audioStat.audioFramesDropThisRound++;
            audioStat.dropAudioSizeThisRound += cbuffer.getLen();
            audioStat.audioSizeInBuffer.addAndGet(cbuffer.getLen()* -1);
            droppedSize += cbuffer.getLen();
            droppedNum ++;
        }
        Log.w("CHANNEL_STATE", "dropSomeTooOldAudio: dropAudio num:" + droppedNum + " channel:" + this.getChannelId());
    }

    /**
     * Takes one decoder output event. Decoded PCM is copied into a new ComBuffer with timestamp 0,
     * added to the byte count, queued and signalled to PcmRender. Every real output index is
     * released, empty ones included, so the decoder never runs out of output buffers.
     */
    private void decodeAudioAndPlay(long timeout) {
        try {
            ByteBuffer[] decoderOutputBuffers = audioDecoder.getOutputBuffers();
            int outIndex = audioDecoder.dequeueOutputBuffer(audioInfo, timeout);
            switch (outIndex) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                    decoderOutputBuffers = audioDecoder.getOutputBuffers();
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    Log.d(TAG, "New format " + audioDecoder.getOutputFormat());
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    break;
                default:
                    if (null != decoderOutputBuffers && audioInfo.size > 0) {
                        ByteBuffer buffer = decoderOutputBuffers[outIndex];

                        // copy the decoded pcm out and hand it to the pcm render
                        ComBuffer audioBuf = new ComBuffer(audioInfo.size);
                        buffer.get(audioBuf.getBuffer(), 0, audioInfo.size);
                        buffer.clear();
                        audioBuf.setLen(audioInfo.size);
                        audioBuf.setTs(0);
                        audioStat.audioFramesInputThisRound++;
                        audioStat.audioSizeInThisRound += audioInfo.size;
                        audioStat.audioSizeInBuffer.addAndGet(audioInfo.size);
                        audioStat.totalAudioFramesInput++;
                        bufferedPcmAudioQueue.offer(audioBuf);
                        try {
                            audioLock.lock();
                            audioCond.signal();
                        } finally {
                            audioLock.unlock();
                        }
                    }
                    audioDecoder.releaseOutputBuffer(outIndex, false);
                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The AAC or Opus decode loop: each pass queues at most one compressed frame and drains at
     * most one output, then reposts itself.
     */
    private class AudioDecoderAndRender implements Runnable {
        @Override
        public void run() {
            // When the channel is dead the loop stops the decoder and does not repost; close
            // checks for null afterwards.
            if (MCState.MC_DEAD == state) {
                if (null != audioDecoder) {
                    audioDecoder.stop();
                    audioDecoder.release();
                    audioDecoder = null;
                }
                Log.d(TAG, "AudioDecoderAndRender exit channel:"+getChannelId());
                return;
            }
            try {
                if (!bufferedAudioQueue.isEmpty()) {
                    ByteBuffer[] codecInputBuffers  = audioDecoder.getInputBuffers();
                    // Waits up to 10 ms for an input slot and passes the frame's own timestamp
                    // through as the presentation time.
                    int inputBufIndex = audioDecoder.dequeueInputBuffer(10000);
                    if (inputBufIndex >= 0) {
                        ByteBuffer buf = codecInputBuffers[inputBufIndex];
                        buf.clear();
                        ComBuffer cbuffer = bufferedAudioQueue.poll();
                        if(cbuffer != null) {
                            buf.put((byte[])cbuffer.getBuffer(), 0, cbuffer.getLen());
                            buf.flip();
                            audioDecoder.queueInputBuffer(inputBufIndex, 0, cbuffer.getLen(), cbuffer.ts, 0);
                        }
                        decodeAudioAndPlay(0);
                        // Reposts at once while compressed frames remain, otherwise after 10 ms,
                        // to avoid spinning on an empty queue.
                        if (bufferedAudioQueue.isEmpty()) { // if empty
                            audioDecodeHandler.postDelayed(this, 10);
                        }
                        else {
                            audioDecodeHandler.post(this);
                        }
                    }
                    else {
                        // With no free input slot, the pass instead waits up to 10 ms for output,
                        // which frees slots for the next pass.
                        decodeAudioAndPlay(10000);
                        audioDecodeHandler.post(this);
                    }
                }
                else {
                    decodeAudioAndPlay(0);
                    audioDecodeHandler.postDelayed(this, 10);
                }
            } catch (IllegalStateException e) {
                Log.e(TAG,e.toString());
            }
        }
    }

    /**
     * Plays queued PCM on the audio thread: each pass blocks until a signal, writes the whole
     * queue to the AudioTrack, then reposts itself.
     */
    private class PcmRender implements Runnable {

        @Override
        public void run() {
            if (MCState.MC_DEAD == state) {
                if(audioPlayer != null) {
                    audioPlayer.stop();
                    audioPlayer.release();
                    audioPlayer = null;
                }
                Log.d(TAG, "PcmRender exit channel:"+getChannelId());
                return ;
            }
            try {
                audioLock.lock();
                // The state is checked again under the lock, so a close that already set MC_DEAD
                // does not leave this thread waiting.
                if (MCState.MC_DEAD != state) audioCond.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                audioLock.unlock();
            }

            while(!bufferedPcmAudioQueue.isEmpty() && state != MCState.MC_DEAD) {
                // do some best effort for the mirroring latency under control
                if(audioStat.audioSizeInBuffer.get() >= MAX_BUFFERED_AUDIO_SIZE_FOR_MIRROR &&
                        MediaConfHelper.getInstance().isEnableChannelDropAudio()) {
                    dropTooOldAudio();
                    canDropSomeAudio = false;
                    for(int i=0;i<MAX_GAP_STATE_ROUND_NUM;i++)
                        gapSizeStateArray[i] = MAX_GAP_STATE_ROUND_SIZE_LIMIT+1;
                    continue;
                }
                else if(audioStat.audioSizeInBuffer.get() > MAX_AVSYNC_LIMIT_SIZE && canDropSomeAudio == true &&
                        MediaConfHelper.getInstance().isEnableChannelDropAudio()) {
                    dropSomeTooOldAudio();
                    canDropSomeAudio = false;
                    for(int i=0;i<MAX_GAP_STATE_ROUND_NUM;i++)
                        gapSizeStateArray[i] = MAX_GAP_STATE_ROUND_SIZE_LIMIT+1;
                    continue;
                }


                ComBuffer buffer = bufferedPcmAudioQueue.poll();

                // In stream mode write blocks until the track accepts the data, which paces this
                // loop to the playback rate.
                audioPlayer.write(buffer.getBuffer(), 0, buffer.getLen());
                audioStat.totalAudioFramesOut ++;
                audioStat.audioFramesOutThisRound++;
                audioStat.audioSizeOutThisRound += (buffer.getLen());
                audioStat.audioSizeInBuffer.addAndGet(-1 * buffer.getLen());
            }

            // Reposting keeps the loop alive; when the channel is dead it releases the player
            // itself, and close then finds it null.
            if (state != MCState.MC_DEAD) {
                if(audioHandler!=null)
                    audioHandler.post(this);
            } else {
                if(audioPlayer != null) {
                    audioPlayer.stop();
                    audioPlayer.release();
                    audioPlayer = null;
                }
                Log.d(TAG, "PcmRender exit channel:"+getChannelId());
            }
        }
    }

    /**
     * Runs on the Timer thread once a second. It logs both stat blocks, posts a CastInfoEvent when
     * stats are enabled and then clears the round counters.
     */
    private class ChannelStatTask extends TimerTask {
        int count = 0;

        @Override
        public void run() {
            videoStat.videoFramesInBuffer = bufferedVideoQueue.size();

            Log.i("CHANNEL_STAT", "channel id:" + getChannelId() + " " + videoStat.toString() + " " + audioStat.toString() + " poolStat:");

            if (MediaConfHelper.getInstance().isEnableChannelStat()) {
                CastInfoEvent event = new CastInfoEvent(getChannelId(),videoWidth ,
                        videoHeight,videoStat.videoFramesInputThisRound,videoStat.videoFramesOutThisRound,100*videoStat.lostrate_this_round, VIDEO_DECODER_TYPE,videoStat.bitrate_kbps_this_round/1000);
                event.setQueueSize(videoStat.videoFramesInBuffer);
                event.setShow(true);
                EventBus.getDefault().post(event);
            }

            videoStat.reset();
            // Audio counters are cleared only while audio is active.
            if (!isstopAudio) {
                audioStat.reset();
            }

        }
    }
    @Override
    public void hindCursor() {
        Log.d(TAG, "hindCursor channel:"+this.getChannelId());

        EventBus.getDefault().post(new MouseEvent(false,getChannelId(), MouseEvent.MOUSEISSHOW));
    }

    @Override
    public void updateCursorShape(byte[] data) {
        // An empty array is ignored. For bytes that cannot be decoded, BitmapFactory returns null,
        // and that null is stored and posted.
        if (data.length != 0) {
            bmp = BitmapFactory.decodeByteArray(data, 0, data.length);

            EventBus.getDefault().post(new MouseEvent(bmp, getChannelId(), MouseEvent.MOUSEBITMAP));
        }
    }

    @Override
    public void updateCursorPos(short axisx, short axisy) {
        // Carries the last stored shape so listeners can draw the cursor at the new position.
        EventBus.getDefault().post(new MouseEvent(bmp, axisx, axisy, getChannelId(), MouseEvent.MOUSEISMOVE));

    }

    @Override
    public void setVolume(int volume) {
        super.setVolume(volume);
        if(!isstopAudio) {
            // Maps a 0 to 100 volume onto AudioTrack gain: 75 becomes 0.75 on both channels.
            float mute = (volume) / 100.0f;

            if (audioPlayer != null)
                audioPlayer.setStereoVolume(mute, mute);
        }
    }

    /**
     * Queues a compressed video frame, with its timestamp rebased so that the first frame starts
     * at 0; frames that arrive while the surface is destroyed are discarded.
     */
    @Override
    public void onVideoFrame(byte[] data, int size, long ts) {
        if (!isSufaceDestory) {
            if(firsttime == 0)
                firsttime = ts;
            ComBuffer buffer = new ComBuffer(data, size, ts-firsttime);
            bufferedVideoQueue.offer(buffer);
            videoStat.videoFramesInputThisRound++;
            videoStat.totalVideoFramesInput++;
        }
    }
    /**
     * Base timestamp taken from the first video frame. 0 means unset, so if the first frame's ts
     * is itself 0, the next frame's ts becomes the base.
     */
    long firsttime=0;
    /**
     * The video feed loop on the decode thread: it moves queued frames into the decoder, pulls
     * output after each one and reposts itself every 10 ms until the channel dies.
     */
    private class VideoDecoderWorker implements Runnable {
        /**
         * Lives as long as the worker and is never set back to true, so only the first key frame
         * after open gates the AVC stream.
         */
        private boolean isWaitIFrame = true;
        private long firstTs = 0;
        private boolean firstInFrame = true;
        VideoDecoderWorker(){

        }
        @Override
        public void run() {
            videoStat.videoLoopCountThisRound++;
            if (MCState.MC_DEAD == state) {
                Log.d(TAG, "GLScreenRenderChannel.run() state = MC_DEAD id:"+getChannelId());
                return;
            }

            // Outside MC_RUN_FRONT, frames stay queued and the worker only polls until a surface
            // arrives.
            if (MCState.MC_RUN_FRONT != state) {
                videoDecodeHandler.postDelayed(this, 10);
                return;
            }

            while (!bufferedVideoQueue.isEmpty() && MCState.MC_DEAD != state) {
                // Before the first AVC key frame, leading frames are discarded one by one, because
                // the decoder cannot begin from a predicted frame.
                if (Objects.equals(VIDEO_DECODER_TYPE, MediaFormat.MIMETYPE_VIDEO_AVC) && isWaitIFrame) {
                    boolean isKF = Util.isAvcKeyFrame(bufferedVideoQueue.peek());
                    if (isKF) {
                        isWaitIFrame = false; // start with i frame
                        Log.i(TAG, "run: get IFrame now");
                    } else {
                        bufferedVideoQueue.poll();
                        Log.i(TAG, "run: drop a video when wait IFrame");
                        continue;
                    }
                }

                ByteBuffer[] decoderInputBuffers = videoDecoder.getInputBuffers();
                // A zero timeout keeps the loop from blocking, so surface messages on the same
                // looper are not held up.
                int inputBufIndex = videoDecoder.dequeueInputBuffer(0);
                if (inputBufIndex >= 0) {
                    ByteBuffer buf = decoderInputBuffers[inputBufIndex];
                    buf.clear();
                    ComBuffer cbuffer = bufferedVideoQueue.poll();
                    if (null != cbuffer) {
                        buf.put(cbuffer.getBuffer(), 0, cbuffer.getLen());
                        long ts = cbuffer.getTs();
                        buf.flip();
                        videoStat.videoFramesQueneToDecodeThisRound++;
                        // buf.limit() equals the frame length after flip, and the rebased
                        // timestamp becomes the presentation time.
                        videoDecoder.queueInputBuffer(inputBufIndex, 0, buf.limit(), ts, 0);
                    }
                } else {
                    // With no free input slot, pending output is drained and the loop retries in
                    // 10 ms; the frame remains at the head of the queue.
                    videoStat.videoFramesQueneToDecodeThisRoundFailed++;
                    // Try again later!
                    decodeVideoAndRender(0);
                    videoDecodeHandler.postDelayed(this, 10);
                    return;
                }

                // Pulls at most one output per queued frame, so decoded frames are rendered or
                // discarded as input goes in.
                decodeVideoAndRender(0); // NOTE: Not wait
            }
            // Runs even when the queue was empty, so frames the decoder still holds keep coming
            // out.
            decodeVideoAndRender(0);

            videoDecodeHandler.postDelayed(this, 10); // poll again in 10ms
        }
    }

    private String getbitString(byte bName){

        return  Integer.toBinaryString((bName & 0xFF) + 0x100).
                substring(1);
    }
}
