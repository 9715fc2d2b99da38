/*
 * Receives one cast channel's H.264 video and its PCM or AAC audio, then decodes and plays them on
 * Android. Callbacks enqueue incoming frames into lock-free queues. Handler threads drain them:
 * VideoDecoderWorker feeds a MediaCodec that renders to the current Surface, AudioDecoderAndRender
 * turns AAC into PCM, and PcmRender writes PCM to an AudioTrack. The shared state field works as
 * the control signal: MC_RUN_FRONT allows rendering, MC_RUN_BACK holds frames back, and MC_DEAD
 * makes every loop stop and release its codec or track. The open() call must run before frames are
 * decoded, and close() tears down the threads in a fixed order.
 */
package com.ixtavik.bj60Box.bjcast.imp;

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
import android.util.Log;
import android.view.Surface;

import com.ixtavik.bj60Box.base.GlSession;
import com.ixtavik.bj60Box.base.MediaConfHelper;
import com.ixtavik.bj60Box.core.CastManager;
import com.ixtavik.bj60Box.event.FullScreenEvent;
import com.ixtavik.bj60Box.event.MouseEvent;
import com.ixtavik.bj60Box.event.VideoRotateEvent;
import com.ixtavik.bj60Box.event.VideoSizeEvent;
import com.ixtavik.cbox.module.AudioTrackInfo;
import com.ixtavik.cbox.module.BJCastModule;
import com.ixtavik.cbox.module.ComBuffer;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.cbox.module.Util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.EventBus;

/**
 * A MediaChannel that decodes into a Surface or a GlSession and posts size, rotation, cursor and
 * full-screen changes on the EventBus for the UI to handle.
 */
public class GLScreenRenderChannel extends MediaChannel {

    private static final String TAG = "BJCast";
    /**
     * Byte level that dropTooOldAudio trims the PCM backlog down to, once the backlog reaches
     * MAX_BUFFERED_AUDIO_SIZE_FOR_MIRROR.
     */
    private static final int MAX_BUFFERED_AUDIO_SIZE_FOR_MIRROR_AFTERDROP = 48000;
    /**
     * Backlog in bytes above which PcmRender may drop a small slice of audio, but only when
     * canDropSomeAudio is set.
     */
    private static final int MAX_AVSYNC_LIMIT_SIZE = 38400;

    private MediaCodec audioDecoder = null;
    private MediaCodec.BufferInfo audioInfo = null;
    private HandlerThread audioThread = null;
    private Handler audioHandler = null;
    private HandlerThread audioDecodeThread = null;
    private Handler audioDecodeHandler = null;
    private Runnable audioDecodeRunner = null;
    private Runnable audioRunner = null;
    /**
     * Guards audioCond, which PcmRender waits on until new PCM arrives or close() wakes it.
     */
    private ReentrantLock audioLock = new ReentrantLock();
    private Condition audioCond = this.audioLock.newCondition();
    private AudioTrack audioPlayer = null;
    private AudioPlayerStatInfo audioStat = new AudioPlayerStatInfo();
    private MediaCodec videoDecoder = null;
    private Handler videoDecodeHandler = null;
    private Runnable videoDecoderWorker = null;
    private MediaCodec.BufferInfo info = null;
    private HandlerThread videoDecodeThread = null;
    /**
     * The three queues are written on the callback or decode threads and read on the handler
     * threads, so they use a concurrent queue and not a plain list.
     */
    private ConcurrentLinkedQueue<ComBuffer> bufferedVideoQueue = new ConcurrentLinkedQueue();
    private ConcurrentLinkedQueue<ComBuffer> bufferedAudioQueue = new ConcurrentLinkedQueue();
    /**
     * Holds decoded or raw PCM waiting for PcmRender; its byte total is tracked separately in
     * audioStat.audioSizeInBuffer.
     */
    private ConcurrentLinkedQueue<ComBuffer> bufferedPcmAudioQueue = new ConcurrentLinkedQueue();
    private VideoStatInfo videoStat;

    private MediaFormat format;

    /**
     * The -1 values mean no size is known yet; output sizes are reported through VideoSizeEvent
     * instead.
     */
    private int videoWidth = -1;
    private int videoHeight = -1;
    /**
     * Lets decodeVideoAndRender log the first decoded frame a single time.
     */
    private boolean firstDecodeOut = true;
    private Timer timer = null;
    private int videoRotate = 0;
    private GlSession glSession = null;

    /**
     * Only sets up state; no codec or thread exists until open() is called.
     */
    public GLScreenRenderChannel(MediaChannelInfo mediaInfo) {
        super(mediaInfo);
        videoStat = new VideoStatInfo();
        format = null;
    }

    //////////////////////
    /////session manager

    public GlSession getGlSession() {
        return glSession;
    }

    /**
     * Besides storing the session, registers the session's buffer and size with the cast module so
     * that frames for this channel go into it; a null session fails at glSession.getBuffer().
     */
    public void setGlSession(GlSession glSession) {
        this.glSession = glSession;
        BJCastModule module = CastManager.getMgr().getCastModule();
        module.setRenderBuffer(this,glSession.getBuffer(),glSession.getBufferSize());
    }

    /**
     * Posts a VideoRotateEvent only when the angle actually changes, so repeating the same angle
     * sends no event.
     */
    @Override
    public void rotate(int rotate) {
        if (getVideoRotate() != rotate) {
            Log.i(TAG, "set rotate: " + "angle:" + rotate);
            videoRotate = rotate;
            VideoRotateEvent videoRotateEvent = new VideoRotateEvent(this.channelId, rotate);
            EventBus.getDefault().post(videoRotateEvent);
        }
    }

    /**
     * Creates and starts the AVC decoder and then starts the per-channel decode thread that runs
     * VideoDecoderWorker. Returns false if the codec cannot be created, and returns true without
     * doing anything on devices below KitKat.
     */
    public boolean openMediaCodecDecoder(){
        boolean ret = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                this.videoDecoder = MediaCodec.createDecoderByType("video/avc");
            } catch (IOException exception) {
                Log.e(TAG, "createDecoder failed" + exception.getMessage());
                return false;
            }

            if (this.videoDecoder == null) {
                ret = false;
                Log.e(TAG, "Can't find video info!");
            } else {
                // The format fixes 1920x1080 at 60 fps; the size the decoder actually outputs is
                // reported later through INFO_OUTPUT_FORMAT_CHANGED. The same format object is
                // reused when the surface changes.
                this.format = MediaFormat.createVideoFormat("video/avc", 1920, 1080);
                this.format.setInteger("max-input-size", 446859);
                this.format.setInteger("frame-rate", 60);
                // The current surface, which may be null, is bound here; the decoder is rebuilt in
                // ScreenRenderChannelHandler when the surface changes.
                this.videoDecoder.configure(this.format, this.surface, null, 0);
                Log.d(TAG, "videoDecoder.configure");
                // Scaling mode can only be set when output goes to a surface.
                if (this.surface != null) {
                    this.videoDecoder.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                    Log.d(TAG, "videoDecoder.setVideoScalingMode");
                }

                // BufferInfo must exist before the worker's first dequeueOutputBuffer call.
                this.videoDecoder.start();
                this.info = new MediaCodec.BufferInfo();
                //通道内解码线程
                this.videoDecodeThread = new HandlerThread("ScreenRender_" + getChannelId());
                this.videoDecodeThread.start();
                this.videoDecodeHandler = new ScreenRenderChannelHandler(
                        this.videoDecodeThread.getLooper());
                this.videoDecoderWorker = new VideoDecoderWorker();
                this.videoDecodeHandler.post(this.videoDecoderWorker);

            }
        }
        return ret;
    }

    /**
     * Stops the decode thread before releasing the codec, so that the worker is not using the
     * decoder while it is flushed, stopped and released.
     */
    void closeMediaCodecDecoder() {
        if (Util.getApiLevel() >= Build.VERSION_CODES.KITKAT) {
            if (this.videoDecodeThread != null) {
                // By this point close() has already set MC_DEAD, so a worker run that reaches the
                // state check returns without reposting itself.
                videoDecodeHandler.post(this.videoDecoderWorker);
                videoDecodeThread.quit();
                try {
                    this.videoDecodeThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                this.videoDecodeThread = null;
                this.videoDecodeHandler = null;
            }
            Log.i(TAG, "channel videoDecodeThread: stop now");

            // flush() and stop() can throw IllegalStateException if the codec is in the wrong
            // state; release() still runs either way.
            if (this.videoDecoder != null) {
                try {
                    this.videoDecoder.flush();
                    this.videoDecoder.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                this.videoDecoder.release();
                this.videoDecoder = null;
            }
        }
    }

    /**
     * Order matters: the audio player is created first, and a failure there returns false before
     * any video decoder or thread exists. The one-second stat timer starts only when channel
     * statistics are enabled.
     */
    @Override
    public boolean open() {
        if(!creeateAudioPlayer()){
            return  false;
        }
        if(MediaConfHelper.getInstance().isEnableChannelStat()){
            timer = new Timer();
            timer.schedule(new ChannelStatTask(),1000,1000);
        }
        return openMediaCodecDecoder();
    }

    /**
     * Codec type 101 takes the AAC path and type 100 the raw PCM path; any other type creates no
     * audio player and still reports success.
     */
    private boolean creeateAudioPlayer() {
        if (getMediaInfo().getAudioTrack().getAudioCodecType() == 101) {
            return createAacPlayer();
        } else if (getMediaInfo().getAudioTrack().getAudioCodecType() == 100) {
            return createPcmPlayer();
        }
        return true;
    }

    /**
     * Builds the AAC decoder and the AudioTrack and starts the PcmRender thread. The AAC decode
     * thread itself is started only later, by setAudioTrackCodecInfo, after the codec config is
     * known.
     */
    private boolean createAacPlayer() {
        boolean ret = true;
        try {
            this.audioDecoder = MediaCodec.createDecoderByType("audio/mp4a-latm");
        } catch (IOException exception) {
            Log.e(TAG, "createaudioDecoder failed" + exception.getMessage());
            return false;
        }

        if (this.audioDecoder == null) {
            ret = false;
            Log.e(TAG, "Can't find audio info!");
        } else {
            // Fixed at 48000 Hz stereo, which matches the AudioTrack opened below.
            MediaFormat audioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2);
            this.audioDecoder.configure(audioFormat, null, null, 0);
            this.audioDecoder.start();
            ByteBuffer[] inputBuffers = this.audioDecoder.getInputBuffers();
            // The track uses the smallest legal buffer for 48000 Hz stereo 16-bit, which keeps the
            // output latency low.
            int minSize = AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);

            Log.e(TAG, "audioDecoder! getInputBuffers size:" + inputBuffers.length + " minSize:" + minSize);
            this.audioPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, 48000, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
            this.audioPlayer.play();
            this.audioInfo = new MediaCodec.BufferInfo();
            // PcmRender runs here and blocks on audioCond between batches, so it needs a thread of
            // its own apart from the decode thread.
            this.audioThread = new HandlerThread("channel_pcm_audio_" + getChannelId());
            this.audioThread.start();
            this.audioRunner = new PcmRender();
            this.audioHandler = new Handler(this.audioThread.getLooper());
            this.audioHandler.post(this.audioRunner);
        }
        return ret;
    }

    /**
     * Reconfigures the AAC decoder with the codec-specific data and starts the thread that feeds
     * it. metaDscp is used as the MediaFormat key for that data.
     */
    public void setAudioTrackCodecInfo(byte[] codecInfo, String metaDscp) {
        Log.i(TAG, "setTrackCodecInfo metaDscp:" + metaDscp);
        MediaFormat audioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2);
        // The buffer is 5 bytes and one trailing zero byte is always appended, so codecInfo longer
        // than 4 bytes would overflow it with a BufferOverflowException.
        ByteBuffer aacConf = ByteBuffer.allocate(5);
        aacConf.put(codecInfo);
        aacConf.put((byte) 0);
        aacConf.flip();
        Log.i(TAG, "conf aac codec:" + aacConf + " metaDscp:" + metaDscp);
        audioFormat.setByteBuffer(metaDscp, aacConf);
        // A started MediaCodec must be stopped before configure() may be called again.
        if (this.audioDecoder != null) {
            this.audioDecoder.stop();
            this.audioDecoder.configure(audioFormat, null, null, 0);
            this.audioDecoder.start();
        }

        // A new decode thread is created on each call and runs AudioDecoderAndRender until the
        // state becomes MC_DEAD.
        this.audioDecodeThread = new HandlerThread("channel_audio_decode_" + getChannelId());
        this.audioDecodeThread.start();
        this.audioDecodeRunner = new AudioDecoderAndRender();
        this.audioDecodeHandler = new Handler(this.audioDecodeThread.getLooper());
        this.audioDecodeHandler.post(this.audioDecodeRunner);
        Log.i(TAG, "conf aac codec success:" + aacConf + " metaDscp:" + metaDscp);
    }

    /**
     * The PCM path needs no decoder: it uses the stream's own sample rate, always uses stereo
     * 16-bit, and starts only the PcmRender thread.
     */
    private boolean createPcmPlayer() {
        AudioTrackInfo ainfo = getMediaInfo().getAudioTrack();
        int minSize = AudioTrack.getMinBufferSize(ainfo.getSampleRate(), AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        this.audioPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, ainfo.getSampleRate(), AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
        this.audioPlayer.play();

        this.audioThread = new HandlerThread("channel_pcm_audio_" + getChannelId());
        this.audioThread.start();
        this.audioRunner = new PcmRender();
        this.audioHandler = new Handler(this.audioThread.getLooper());
        this.audioHandler.post(this.audioRunner);
        return true;
    }

    /**
     * Tears down in a fixed order: mark dead, stop stats, stop video, stop the AAC decode thread,
     * then wake and stop PcmRender before releasing the track.
     */
    @Override
    public void close() {
        Log.i(TAG, "GLScreenRenderChannel close: start");
        // Setting MC_DEAD first lets every handler loop and queue-draining while loop exit at its
        // next state check.
        setState(MCState.MC_DEAD);

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // Closing video first also joins its thread, so no video work overlaps the audio shutdown.
        closeMediaCodecDecoder();
        // The AAC decoder is released here only when the decode thread existed; the runner may
        // also have released it itself on seeing MC_DEAD.
        if (this.audioDecodeThread != null) {
            this.audioDecodeHandler.post(this.audioDecodeRunner);
            this.audioDecodeThread.quit();
            try {
                this.audioDecodeThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (this.audioDecoder != null) {
                this.audioDecoder.stop();
                this.audioDecoder.release();
                this.audioDecoder = null;
            }
        }

        // PcmRender may be blocked in audioCond.await(), so it must be signalled or join() would
        // wait forever.
        if (this.audioHandler != null) {
            try {
                this.audioLock.lock();
                this.audioCond.signal();
            } finally {
                this.audioLock.unlock();
            }
            this.audioHandler.post(this.audioRunner);
            this.audioThread.quit();
            try {
                this.audioThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Releases the track unless PcmRender already did so on its MC_DEAD path and set it to
            // null.
            if (this.audioPlayer != null) {
                this.audioPlayer.stop();
                this.audioPlayer.release();
                this.audioPlayer = null;
            }
        }

        Log.i(TAG, "GLScreenRenderChannel close: end");
        // Clears the session last, so that onFrame calls made during shutdown still find it.
        glSession = null;
    }

    /**
     * Forwards frame notices to the GL session when one is attached and ignores them otherwise.
     */
    @Override
    public void onFrame(int type,int w,int h) {
        if(glSession!=null){
            glSession.onFrame(type,w,h);
        }
    }

    /**
     * Producer side of the audio path, called with each received audio frame.
     */
    @Override
    public void onAudioFrame(byte[] frame, int frameLen, long timeStempUsec) {
        ComBuffer frameBuffer = new ComBuffer(frame, frameLen, timeStempUsec);
        // Raw PCM (type 100) goes straight to PcmRender: its byte count is added to the shared
        // backlog and the waiting thread is signalled. Any other type is queued for the AAC decode
        // thread.
        if (getMediaInfo().getAudioTrack().getAudioCodecType() == 100) {
            this.bufferedPcmAudioQueue.offer(frameBuffer);
            this.audioStat.audioFramesInputThisRound++;
            this.audioStat.audioSizeInThisRound += frameBuffer.getLen();
            this.audioStat.audioSizeInBuffer.addAndGet(frameBuffer.getLen());
            this.audioStat.totalAudioFramesInput++;
            try {
                this.audioLock.lock();
                this.audioCond.signal();
            } finally {
                this.audioLock.unlock();
            }
        } else {
            // No signal here, because AudioDecoderAndRender polls this queue on a 10 ms timer.
            this.bufferedAudioQueue.offer(frameBuffer);
        }

        assert false;
    }

    /**
     * Uses the inclusive crop rectangle when present, for example crop-left 0 and crop-right 1919
     * give 1 + 1919 - 0 = 1920. Otherwise it falls back to the plain width, or returns 0 when
     * neither is present.
     */
    private int getWidthFromMediaFormat(MediaFormat format) {
        int result = 0;
        if (format.containsKey("crop-right") && format.containsKey("crop-left")) {
            int crop_right = format.getInteger("crop-right");
            int crop_left = format.getInteger("crop-left");
            result = 1 + crop_right - crop_left;
        } else if (format.containsKey("width")) {
            result = format.getInteger("width");
            Log.d(TAG, "onOutputFormatChanged format width = " + result + " format:" + format.toString());
        }
        return result;
    }

    /**
     * Same rule for height: crop-top 0 and crop-bottom 1079 give 1079 + 1 - 0 = 1080, else the
     * plain height, else 0.
     */
    private int getHeightFromMediaFormat(MediaFormat format) {
        int result = 0;
        if (format.containsKey("crop-top") && format.containsKey("crop-bottom")) {
            int crop_top = format.getInteger("crop-top");
            int crop_bottom = format.getInteger("crop-bottom");
            result = crop_bottom + 1 - crop_top;
        } else if (format.containsKey("height")) {
            result = format.getInteger("height");
            Log.d(TAG, "onOutputFormatChanged format width = " + result + " format:" + format.toString());
        }
        return result;
    }

    /**
     * Seeded from the clock and used only to pick which decoded frames to skip under backlog.
     */
    private Random random = new Random(System.currentTimeMillis());

    /**
     * Per-channel video counters. The ThisRound fields are cleared by ChannelStatTask every
     * second, while the total fields keep growing.
     */
    private class VideoStatInfo {
        public int videoFramesInputThisRound = 0;
        public int totalVideoFramesInput = 0;
        public int videoFramesOutThisRound = 0;
        public int totalVideoFramesOut = 0;
        public int videoFramesInBuffer = 0;
        public int videoFramesQueneToDecodeThisRound = 0;
        public int videoFramesQueneToDecodeThisRoundFailed;
        public int videoFramesDecodeOutThisRound = 0;
        public int videoLoopCountThisRound = 0;
        public int videoFramesRenderThisRound = 0;
        public int videoFramesRenderFailedThisRound = 0;

        /**
         * Leaves the totals and videoFramesDecodeOutThisRound untouched.
         */
        void reset() {
            this.videoFramesInputThisRound = 0;
            this.videoFramesOutThisRound = 0;
            this.videoFramesQueneToDecodeThisRoundFailed = 0;
            this.videoFramesQueneToDecodeThisRound = 0;
            this.videoLoopCountThisRound = 0;
            this.videoFramesRenderThisRound = 0;
            this.videoFramesRenderFailedThisRound = 0;
        }

        public String toString() {
            return "VideoStatInfo{videoFramesInputThisRound=" + this.videoFramesInputThisRound + ", totalVideoFramesInput=" + this.totalVideoFramesInput + ", videoFramesOutThisRound=" + this.videoFramesOutThisRound + ", totalVideoFramesOut=" + this.totalVideoFramesOut + ", videoFramesInBuffer=" + this.videoFramesInBuffer + ", videoFramesQueneToDecodeThisRound=" + this.videoFramesQueneToDecodeThisRound + ", videoFramesQueneToDecodeThisRoundFailed=" + this.videoFramesQueneToDecodeThisRoundFailed + ", videoFramesDecodeOutThisRound=" + this.videoFramesDecodeOutThisRound + ", videoLoopCountThisRound=" + this.videoLoopCountThisRound + ", videoFramesRenderThisRound=" + this.videoFramesRenderThisRound + ", videoFramesRenderFailedThisRound=" + this.videoFramesRenderFailedThisRound + '}';
        }
    }

    /**
     * Audio counters shared by the producer and the PCM thread. Only audioSizeInBuffer is atomic,
     * because the drop logic makes decisions based on it.
     */
    private class AudioPlayerStatInfo {
        public int totalAudioFramesInput = 0;
        public int totalAudioFramesOut = 0;
        public int audioFramesInputThisRound = 0;
        public int audioFramesOutThisRound = 0;
        public int audioFramesDropThisRound;
        public int audioSizeInThisRound = 0;
        public int audioSizeOutThisRound = 0;
        public int audioFramesInBuffer = 0;
        /**
         * Bytes of PCM queued but not yet written or dropped; it goes up on enqueue and down on
         * write or drop.
         */
        public AtomicInteger audioSizeInBuffer = new AtomicInteger(0);
        public int dropAudioSizeThisRound;
        public int lastRoundAudioFramesInBuffer;

        public AudioPlayerStatInfo() {
            this.audioSizeInBuffer.set(0);
            this.dropAudioSizeThisRound = 0;
            this.lastRoundAudioFramesInBuffer = 0;
        }

        /**
         * Clears only the per-round fields; the totals and the buffered size survive.
         */
        void reset() {
            this.audioFramesInputThisRound = 0;
            this.audioFramesOutThisRound = 0;
            this.audioSizeInThisRound = 0;
            this.audioSizeOutThisRound = 0;
            this.dropAudioSizeThisRound = 0;
            this.audioFramesDropThisRound = 0;
        }

        public String toString() {
            return "AudioPlayerStatInfo{totalAudioFramesInput=" + this.totalAudioFramesInput + ", totalAudioFramesOut=" + this.totalAudioFramesOut + ", audioFramesInputThisRound=" + this.audioFramesInputThisRound + ", audioFramesOutThisRound=" + this.audioFramesOutThisRound + ", audioFramesDropThisRound=" + this.audioFramesDropThisRound + ", audioSizeInThisRound=" + this.audioSizeInThisRound + ", audioSizeOutThisRound=" + this.audioSizeOutThisRound + ", audioFramesInBuffer=" + this.audioFramesInBuffer + ", audioSizeInBuffer=" + this.audioSizeInBuffer.get() + ", dropAudioSizeThisRound=" + this.dropAudioSizeThisRound + (GLScreenRenderChannel.this.audioPlayer != null ? ", playerRate=" + GLScreenRenderChannel.this.audioPlayer.getPlaybackRate() : "") + '}';
        }
    }

    /**
     * Decode loop on the video thread, which re-posts itself every 10 ms until the channel is dead
     * or kicked out.
     */
    private class VideoDecoderWorker implements Runnable {
        /**
         * Starts true so that everything before the first AVC key frame is dropped, because the
         * decoder cannot start from a non-key frame.
         */
        private boolean isWaitIFrame = true;
        /**
         * Timestamp of the first queued frame; later frames are given presentation times relative
         * to it.
         */
        private long firstTs = 0;
        private boolean firstInFrame = true;
        @Override
        public void run() {
            GLScreenRenderChannel.this.videoStat.videoLoopCountThisRound++;
            // Returning without a repost ends this loop for good.
            if (MCState.MC_DEAD == GLScreenRenderChannel.this.state) {
                Log.d(TAG, "GLScreenRenderChannel.run() state = MC_DEAD id:" + GLScreenRenderChannel.this.getChannelId());
                return;
            }
            // Only the foreground state feeds the decoder. In the background the frames stay
            // queued and only the backlog size is checked.
            if (GLScreenRenderChannel.this.state == MCState.MC_RUN_FRONT) {
                while (!bufferedVideoQueue.isEmpty() && state != MCState.MC_DEAD) {
                    // Peeks first so the key frame itself stays queued; each non-key frame ahead
                    // of it is polled and discarded.
                    if (isWaitIFrame) {
                        ComBuffer b = bufferedVideoQueue.peek();
                        if (!Util.isAvcKeyFrame(b)) {
                            Log.i(TAG, "run: drop a video when wait IFrame");
                            bufferedVideoQueue.poll();
                            continue;//只要一个关键帧即可
                        }
                        isWaitIFrame = false;
                        Log.i(TAG, "run: get IFrame now");
                    }
                    // Timeout 0 makes the call non-blocking, so the loop never stalls the thread
                    // that also handles surface messages.
                    ByteBuffer[] inputBuffers = videoDecoder.getInputBuffers();
                    int inIndex = videoDecoder.dequeueInputBuffer(0);
                    if (inIndex >= 0) {
                        ByteBuffer buffer = inputBuffers[inIndex];
                        buffer.clear();
                        ComBuffer b = bufferedVideoQueue.poll();
                        buffer.put(b.buffer, 0, b.getLen());
                        long ts = b.getTs();
                        buffer.flip();
                        videoStat.videoFramesQueneToDecodeThisRound++;
                        // The first frame is queued with its raw timestamp and later ones with ts
                        // - firstTs, for example first 5000000, next 5016000 gives 16000.
                        if(firstInFrame){
                            firstInFrame = false;
                            videoDecoder.queueInputBuffer(inIndex, 0, buffer.limit(), ts, 0);
                            firstTs = ts;
                        }else {
                            videoDecoder.queueInputBuffer(inIndex, 0, buffer.limit(), ts - firstTs, 0);
                        }
                        // Pulls at most one decoded frame after each input, so output keeps pace
                        // with input.
                        decodeVideoAndRender(0);
                    } else {
                        // When the codec has no free input slot, the loop drains one output, gives
                        // up this pass, and retries in 10 ms with the frame still queued.
                        videoStat.videoFramesQueneToDecodeThisRoundFailed++;
                        decodeVideoAndRender(0);
                        videoDecodeHandler.postDelayed(this, 10);
                        return;
                    }
                }
                // Called after the queue is empty too, so frames still inside the codec keep
                // coming out.
                decodeVideoAndRender(0);
                videoDecodeHandler.postDelayed(this, 10);
            } else {
                // If more than 120 frames pile up while not in the foreground, the channel is
                // kicked out and the worker is not rescheduled.
                if(bufferedVideoQueue.size() > 120){
                    Log.i(TAG, "run: buffered too many video exit this session");
                    MediaChannel channel = CastManager.getMgr().getChannelById(channelId);
                    if(channel != null){
                        CastManager.getMgr().getCastModule().kickOut(channel);
                    }
                }else {
                    videoDecodeHandler.postDelayed(this, 10);
                }
            }
        }
    }



    /**
     * Takes at most one result from the decoder. It reports format changes as a VideoSizeEvent,
     * and when frames pile up it skips some decoded frames at random to shorten the backlog.
     */
    private void decodeVideoAndRender(long timeoutUs) {
        int indexInfo;
        ByteBuffer[] outputBuffers = this.videoDecoder.getOutputBuffers();

        indexInfo = this.videoDecoder.dequeueOutputBuffer(this.info, timeoutUs);
        // TRY_AGAIN_LATER means no output yet. The two INFO codes carry no frame, so nothing is
        // released for them.
        switch (indexInfo) {
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                return;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                Log.d(TAG, "New format " + this.videoDecoder.getOutputFormat());
                MediaFormat fmt = this.videoDecoder.getOutputFormat();
                VideoSizeEvent videoSizeEvent = new VideoSizeEvent(this.channelId, this.getWidthFromMediaFormat(fmt), this.getHeightFromMediaFormat(fmt));
                EventBus.getDefault().post(videoSizeEvent);
                break;
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                this.videoDecoder.getOutputBuffers();
                break;
            default:
                ByteBuffer buffer = outputBuffers[indexInfo];
                // Logs how many frames had been queued before the first decoded frame came out.
                if (this.firstDecodeOut) {
                    this.firstDecodeOut = false;
                    Log.i(TAG, "decodeVideoAndRender first out frame input num:" + videoStat.totalVideoFramesInput);
                }

                // The skip rate depends on how many compressed frames are still queued. Because
                // nextInt() may be negative, x % n == 1 holds for about half of 1/n calls.
                int bufferVedioSize = bufferedVideoQueue.size();
                // Above 30 queued frames, only about one frame in eight is rendered; the rest are
                // released without display.
                if (bufferVedioSize > 30) {
                    if (random.nextInt()%4 == 1) {
                        videoStat.videoFramesRenderThisRound++;
                        this.videoDecoder.releaseOutputBuffer(indexInfo, MCState.MC_RUN_FRONT == state);
                    } else {
                        videoStat.videoFramesRenderFailedThisRound++;
                        this.videoDecoder.releaseOutputBuffer(indexInfo, false);
                    }
                } else if (bufferVedioSize >= 25) {
                    // From 25 to 30 queued frames, about one frame in four is dropped, since % 2
                    // is 1 for a quarter of values.
                    if (random.nextInt()%2 == 1) {
                        videoStat.videoFramesRenderFailedThisRound++;
                        this.videoDecoder.releaseOutputBuffer(indexInfo, false);
                    } else {
                        videoStat.videoFramesRenderThisRound++;
                        this.videoDecoder.releaseOutputBuffer(indexInfo, MCState.MC_RUN_FRONT == state);
                    }
                } else if (bufferVedioSize >= 12) {
                    // From 12 to 24 queued frames, about one frame in six is dropped.
                    if (random.nextInt()%3 == 1) {
                        videoStat.videoFramesRenderFailedThisRound++;
                        this.videoDecoder.releaseOutputBuffer(indexInfo, false);
                    } else {
                        videoStat.videoFramesRenderThisRound++;
                        this.videoDecoder.releaseOutputBuffer(indexInfo, MCState.MC_RUN_FRONT == state);
                    }
                } else if (bufferVedioSize >= 6) {
                    // From 6 to 11 queued frames, about one frame in eight is dropped.
                    if (random.nextInt()%4 == 1) {
                        videoStat.videoFramesRenderFailedThisRound++;
                        this.videoDecoder.releaseOutputBuffer(indexInfo, false);
                    } else {
                        videoStat.videoFramesRenderThisRound++;
                        this.videoDecoder.releaseOutputBuffer(indexInfo, MCState.MC_RUN_FRONT == state);
                    }
                } else {
                    // Under 6 queued frames every frame is rendered. Even a rendered frame reaches
                    // the surface only when the state is MC_RUN_FRONT.
                    videoStat.videoFramesRenderThisRound++;
                    this.videoDecoder.releaseOutputBuffer(indexInfo, MCState.MC_RUN_FRONT == state);
                }
                videoStat.videoFramesOutThisRound++;
                videoStat.totalVideoFramesOut++;
                break;
        }
    }

    /**
     * Stores the new surface, or null, and asks the decode thread to rebuild the decoder around
     * it.
     */
    @Override
    public void setSurface(Surface surface) {
        Log.i(TAG, "setSurface surface:" + surface);
        this.surface = surface;
        if (MCState.MC_DEAD == state) {
            return;
        }

        // A null surface maps to SURFACE_DESTROYED and moves the channel to the background; a
        // non-null one maps to SURFACE_CREATED and moves it to the foreground.
        Message msg = new Message();
        msg.what = this.surface == null ? CastManager.MSG_UI_SURFACE_DESTROYED : CastManager.MSG_UI_SURFACE_CREATED;
        // Before open() there is no handler, so only the field is updated; the surface is then
        // picked up by configure() in openMediaCodecDecoder.
        if (this.videoDecodeHandler != null) {
            this.videoDecodeHandler.sendMessage(msg);
        }
    }

    public int getVideoRotate() {
        return videoRotate;
    }

    /**
     * Backlog in bytes at which PcmRender discards old audio down to
     * MAX_BUFFERED_AUDIO_SIZE_FOR_MIRROR_AFTERDROP.
     */
    private static final int MAX_BUFFERED_AUDIO_SIZE_FOR_MIRROR = 96000;



    /**
     * Drops the oldest PCM until the backlog is at or below 48000 bytes. For example, 100000 bytes
     * in 3840-byte frames needs 14 drops, leaving 46240 bytes.
     */
    private void dropTooOldAudio(){
        int dropNum = 0;
        //首先把已经超时的全丢了
        while (!this.bufferedPcmAudioQueue.isEmpty()
                && this.audioStat.audioSizeInBuffer.get() > MAX_BUFFERED_AUDIO_SIZE_FOR_MIRROR_AFTERDROP) {
            // Each dropped frame counts as output and is subtracted from the shared backlog, so
            // the totals stay balanced.
            ComBuffer buf = this.bufferedPcmAudioQueue.poll();
            this.audioStat.totalAudioFramesOut++;
            this.audioStat.audioFramesDropThisRound++;
            this.audioStat.dropAudioSizeThisRound += buf.getLen();
            this.audioStat.audioSizeInBuffer.addAndGet(-1 * buf.getLen());
            dropNum++;
        }
        Log.w("CHANNEL_STATE","dropTooOldAudio: dropAudio num:"+dropNum+" channel:"+getChannelId());
    }

    /**
     * Drops the oldest frames until at least MAX_GAP_STATE_ROUND_SIZE_LIMIT (9600) bytes are gone
     * or the queue is empty. With 3840-byte frames that takes 3 frames, 11520 bytes.
     */
    private void dropSomeTooOldAudio(){
        int dropSize = 0;
        int dropNum = 0;
        // The size is checked before each poll, so the last drop may overshoot the limit.
        while (!this.bufferedPcmAudioQueue.isEmpty()
                && dropSize <  MAX_GAP_STATE_ROUND_SIZE_LIMIT) {
            ComBuffer buf = this.bufferedPcmAudioQueue.poll();
            this.audioStat.totalAudioFramesOut++;
            this.audioStat.audioFramesDropThisRound++;
            this.audioStat.dropAudioSizeThisRound += buf.getLen();
            this.audioStat.audioSizeInBuffer.addAndGet(-1 * buf.getLen());
            dropSize += buf.getLen();
            dropNum++;
        }
        Log.w("CHANNEL_STATE","dropSomeTooOldAudio: dropAudio num:"+dropNum+" channel:"+getChannelId());
    }

    /**
     * Holds MAX_GAP_STATE_ROUND_NUM entries; PcmRender refills every one with the limit plus one
     * after any drop.
     */
    private int[] gapSizeStateArray = new int[5];
    private int gapCount=0;
    private static final int MAX_GAP_STATE_ROUND_NUM = 5;
    /**
     * 320*3*10 = 9600 bytes, the most that dropSomeTooOldAudio aims to remove in one call.
     */
    private static final int MAX_GAP_STATE_ROUND_SIZE_LIMIT = 320*3*10;

    /**
     * Gates the small drop in PcmRender; each drop sets it back to false.
     */
    private boolean canDropSomeAudio = false;

    /**
     * Writes queued PCM to the AudioTrack on the audio thread. Each run waits for a signal, drains
     * the queue with overflow trimming, and then re-posts itself until the channel is dead.
     */
    private class PcmRender implements Runnable {
        @Override
        public void run() {
            // On MC_DEAD the thread releases the track itself and stops rescheduling.
            if (MCState.MC_DEAD == GLScreenRenderChannel.this.state) {
                if (GLScreenRenderChannel.this.audioPlayer != null) {
                    GLScreenRenderChannel.this.audioPlayer.stop();
                    GLScreenRenderChannel.this.audioPlayer.release();
                    GLScreenRenderChannel.this.audioPlayer = null;
                }
                Log.d("BJCast", "PcmRender exit channel:" + GLScreenRenderChannel.this.getChannelId());
                return;
            } else {
                // Blocks until onAudioFrame, decodeAudioAndPlay or close() signals; the state is
                // re-checked under the lock so close() is not waited past.
                try {
                    GLScreenRenderChannel.this.audioLock.lock();
                    if (MCState.MC_DEAD != GLScreenRenderChannel.this.state) {
                        GLScreenRenderChannel.this.audioCond.await();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    GLScreenRenderChannel.this.audioLock.unlock();
                }

                // Drains everything queued, checking the backlog before each write so that a large
                // delay is cut before it is played.
                while (!bufferedPcmAudioQueue.isEmpty() && state != MCState.MC_DEAD){
                    // The large drop takes priority over the small drop and runs only when the
                    // config allows audio dropping.
                    if (GLScreenRenderChannel.this.audioStat.audioSizeInBuffer.get() >= MAX_BUFFERED_AUDIO_SIZE_FOR_MIRROR
                            && MediaConfHelper.getInstance().isEnableChannelDropAudio()) {
                        dropTooOldAudio();
                        for (int i = 0; i < MAX_GAP_STATE_ROUND_NUM; i++) {
                            gapSizeStateArray[i] = MAX_GAP_STATE_ROUND_SIZE_LIMIT+1;
                        }
                        canDropSomeAudio = false;
                        continue;
                    }
                    // The small drop applies above 38400 bytes only when canDropSomeAudio is set,
                    // and both branches continue so that the backlog is re-checked before writing.
                    if (GLScreenRenderChannel.this.audioStat.audioSizeInBuffer.get() > MAX_AVSYNC_LIMIT_SIZE
                            && canDropSomeAudio
                            && MediaConfHelper.getInstance().isEnableChannelDropAudio()) {
                        dropSomeTooOldAudio();
                        for (int i = 0; i < MAX_GAP_STATE_ROUND_NUM; i++) {
                            gapSizeStateArray[i] = MAX_GAP_STATE_ROUND_SIZE_LIMIT+1;
                        }
                        canDropSomeAudio = false;
                        continue;
                    }
                    // In stream mode write() blocks until the data fits in the track buffer, which
                    // paces this loop at the playback rate.
                    ComBuffer buffer = bufferedPcmAudioQueue.poll();
                    audioPlayer.write(buffer.getBuffer(), 0, buffer.getLen());
                    audioStat.totalAudioFramesOut++;
                    audioStat.audioFramesOutThisRound++;
                    audioStat.audioSizeOutThisRound += buffer.getLen();
                    audioStat.audioSizeInBuffer.addAndGet(-1 * buffer.getLen());
                }

                // Re-posting instead of looping lets close() stop the thread between batches.
                if (GLScreenRenderChannel.this.state != MCState.MC_DEAD) {
                    if (GLScreenRenderChannel.this.audioHandler != null) {
                        GLScreenRenderChannel.this.audioHandler.post(this);
                    }
                } else {
                    if (GLScreenRenderChannel.this.audioPlayer != null) {
                        GLScreenRenderChannel.this.audioPlayer.stop();
                        GLScreenRenderChannel.this.audioPlayer.release();
                        GLScreenRenderChannel.this.audioPlayer = null;
                    }
                    Log.d("BJCast", "PcmRender exit channel:" + GLScreenRenderChannel.this.getChannelId());
                }
            }
        }
    }

    /**
     * Pulls at most one decoded AAC buffer, copies its PCM into a new ComBuffer and hands it to
     * PcmRender.
     */
    private void decodeAudioAndPlay(long timeoutUs) {
        ByteBuffer[] outputBuffers = this.audioDecoder.getOutputBuffers();
        int indexInfo = this.audioDecoder.dequeueOutputBuffer(this.audioInfo, timeoutUs);
        switch (indexInfo) {
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                return;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                Log.d(TAG, "New format " + this.audioDecoder.getOutputFormat());
                return;
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                this.audioDecoder.getOutputBuffers();
                break;
            default:
                // Empty output buffers are still released but are not queued.
                if (this.audioInfo.size > 0) {
                    ByteBuffer buffer = outputBuffers[indexInfo];
                    ComBuffer pcmBuf = new ComBuffer(this.audioInfo.size);
                    buffer.get(pcmBuf.getBuffer(), 0, this.audioInfo.size);
                    buffer.clear();
                    pcmBuf.setLen(this.audioInfo.size);
                    // The timestamp is set to 0 because PcmRender plays in queue order and does
                    // not use it.
                    pcmBuf.setTs(0);
                    this.audioStat.audioFramesInputThisRound++;
                    this.audioStat.audioSizeInThisRound += this.audioInfo.size;
                    this.audioStat.audioSizeInBuffer.addAndGet(this.audioInfo.size);
                    this.audioStat.totalAudioFramesInput++;
                    this.bufferedPcmAudioQueue.offer(pcmBuf);
                    try {
                        this.audioLock.lock();
                        this.audioCond.signal();
                    } finally {
                        this.audioLock.unlock();
                    }
                }
                this.audioDecoder.releaseOutputBuffer(indexInfo, false);
                break;
        }
    }

    /**
     * AAC decode loop on the audio decode thread, which feeds one compressed frame at a time and
     * reschedules itself until MC_DEAD.
     */
    private class AudioDecoderAndRender implements Runnable {
        public AudioDecoderAndRender() {
        }

        /**
         * When dead, the runner stops and releases the AAC decoder and does not re-post, which
         * ends the loop.
         */
        @Override
        public void run() {
            if (MCState.MC_DEAD == GLScreenRenderChannel.this.state) {
                if (GLScreenRenderChannel.this.audioDecoder != null) {
                    GLScreenRenderChannel.this.audioDecoder.stop();
                    GLScreenRenderChannel.this.audioDecoder.release();
                    GLScreenRenderChannel.this.audioDecoder = null;
                }
                Log.d(TAG, "AudioDecoderAndRender exit channel:" + GLScreenRenderChannel.this.getChannelId());
            } else if (!GLScreenRenderChannel.this.bufferedAudioQueue.isEmpty()) {
                ByteBuffer[] inputBuffers = GLScreenRenderChannel.this.audioDecoder.getInputBuffers();
                // Waits up to 10 ms (10000 us) for a free input slot.
                int inIndex = GLScreenRenderChannel.this.audioDecoder.dequeueInputBuffer(10000);
                if (inIndex >= 0) {
                    ByteBuffer buffer = inputBuffers[inIndex];
                    buffer.clear();
                    ComBuffer b = (ComBuffer) GLScreenRenderChannel.this.bufferedAudioQueue.poll();
                    buffer.put(b.buffer, 0, b.getLen());
                    buffer.flip();
                    GLScreenRenderChannel.this.audioDecoder.queueInputBuffer(inIndex, 0, b.getLen(), b.ts, 0);
                    GLScreenRenderChannel.this.decodeAudioAndPlay(0);
                    // With more frames waiting it runs again at once; otherwise it checks again
                    // after 10 ms.
                    if (GLScreenRenderChannel.this.bufferedAudioQueue.isEmpty()) {
                        GLScreenRenderChannel.this.audioDecodeHandler.postDelayed(this, 10);
                    } else {
                        GLScreenRenderChannel.this.audioDecodeHandler.post(this);
                    }
                } else {
                    GLScreenRenderChannel.this.decodeAudioAndPlay(10000);
                    GLScreenRenderChannel.this.audioDecodeHandler.post(this);
                }
            } else {
                GLScreenRenderChannel.this.decodeAudioAndPlay(0);
                GLScreenRenderChannel.this.audioDecodeHandler.postDelayed(this, 10);
            }

        }
    }

    /**
     * Scheduled every second by open() when stats are enabled. It records the video backlog, logs
     * both stat objects and clears their per-round counters.
     */
    private class ChannelStatTask extends TimerTask {
        int count = 0;
        @Override
        public void run() {
            videoStat.videoFramesInBuffer = bufferedVideoQueue.size();
            Log.i("CHANNEL_STAT","channel id:"+getChannelId()+" "+videoStat.toString()+" "+audioStat.toString()+" poolStat:");
            videoStat.reset();
            audioStat.reset();
        }
    }

    /**
     * Runs on the video decode thread, so a decoder rebuild never overlaps VideoDecoderWorker.
     */
    private class ScreenRenderChannelHandler extends Handler {
        public ScreenRenderChannelHandler(Looper looper) {
            super(looper);
        }

        /**
         * Both messages rebuild the decoder around the current surface with the original format
         * and then switch the state. The state still changes when no decoder exists, but not when
         * creating a new one fails.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // After the rebuild, MC_RUN_FRONT lets the worker feed frames again and render to the
            // surface.
            if (msg.what == CastManager.MSG_UI_SURFACE_CREATED) {
                if (null != videoDecoder) {
                    Log.i(TAG, "handleMessage MSG_UI_SURFACE_CREATED: start");
                    videoDecoder.flush();
                    videoDecoder.stop();
                    videoDecoder.release();
                    videoDecoder = null;
                    try {
                        videoDecoder = MediaCodec.createDecoderByType("video/avc");
                    } catch (IOException exception) {
                        Log.e(TAG, "createDecoder failed" + exception.getMessage());
                        return;
                    }
                    videoDecoder.configure(format, surface, null, 0);
                    videoDecoder.start();
                    Log.i(TAG, "handleMessage MSG_UI_SURFACE_CREATED: over");
                }
                setState(MCState.MC_RUN_FRONT);
            } else if (msg.what == CastManager.MSG_UI_SURFACE_DESTROYED) {
                // Even with no surface the decoder is rebuilt, and MC_RUN_BACK stops the worker
                // from feeding it while frames queue up.
                if (null != videoDecoder) {
                    videoDecoder.flush();
                    videoDecoder.stop();
                    videoDecoder.release();
                    videoDecoder = null;
                    try {
                        videoDecoder = MediaCodec.createDecoderByType("video/avc");
                    } catch (IOException exception) {
                        Log.e(TAG, "createDecoder failed" + exception.getMessage());
                        return;
                    }
                    videoDecoder.configure(format, surface, null, 0);
                    videoDecoder.start();
                }
                setState(MCState.MC_RUN_BACK);
            }

        }
    }

    /**
     * Posts a MouseEvent with the value false and tag 1 for this channel.
     */
    @Override
    public void hindCursor() {
        Log.d(TAG, "hindCursor channel:" + getChannelId());
        EventBus.getDefault().post(new MouseEvent(false, getChannelId(), 1));
    }

    /**
     * The last cursor image; position updates reuse it, so it is null until a shape has arrived.
     */
    private Bitmap bmp;

    /**
     * Empty shape data is ignored. Otherwise the bitmap is decoded, kept for later position
     * events, and posted with tag 2.
     */
    @Override
    public void updateCursorShape(byte[] data) {
        if (data.length == 0) {
            return;
        }
        bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
        EventBus.getDefault().post(new MouseEvent(bmp, getChannelId(), 2));
    }

    /**
     * Posts the new position with tag 3, together with the last decoded cursor bitmap.
     */
    @Override
    public void updateCursorPos(short xPos, short yPos) {
        EventBus.getDefault().post(new MouseEvent(bmp, xPos, yPos, getChannelId(), 3));
    }


    /**
     * Passes the control code to the base class and then broadcasts it as a FullScreenEvent.
     */
    @Override
    public void ctrl(int ctrl) {
        super.ctrl(ctrl);
        Log.d(TAG, "ctrl: " + ctrl);
        EventBus.getDefault().post(new FullScreenEvent(getChannelId(), ctrl));
    }

    /**
     * Maps 0 to 100 onto the track's 0.0 to 1.0 gain, so 50 gives 0.5 on both channels. Before the
     * track exists, only the base class stores the value.
     */
    @Override
    public void setVolume(int volume) {
        Log.d(TAG, "setVolume: " + volume);
        super.setVolume(volume);
        float v = volume / 100f;
        if (null != audioPlayer) {
            audioPlayer.setStereoVolume(v, v);
        }
    }

    /**
     * Producer side of the video path: it only enqueues and counts the frame, and
     * VideoDecoderWorker does the decoding on its own thread.
     */
    @Override
    public void onVideoFrame(byte[] videoFrame, int frameLen, long timeStempUsec) {
        ComBuffer frameBuffer = new ComBuffer(videoFrame, frameLen, timeStempUsec);
        this.bufferedVideoQueue.offer(frameBuffer);
        this.videoStat.videoFramesInputThisRound++;
        this.videoStat.totalVideoFramesInput++;
    }
}
