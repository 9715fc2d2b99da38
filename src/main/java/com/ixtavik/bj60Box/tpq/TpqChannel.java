/*
 * Plays one channel's incoming H.264 video and AAC audio through Android MediaCodec. Video frames
 * given to onVideoFrame wait in a queue until a worker on a dedicated HandlerThread feeds them to
 * the decoder, which renders into the current Surface; surface changes arrive as messages on that
 * same thread and rebuild the decoder. Audio frames from onAudioFrame are decoded on a second
 * thread, whose PCM output is queued and handed, through a lock and condition, to a third thread
 * that writes it to an AudioTrack and drops old sound when too much builds up. open builds the
 * audio player and the video decoder, and close marks the channel MC_DEAD so every self-reposting
 * task stops before threads, codecs and the player are released.
 */
package com.ixtavik.bj60Box.tpq;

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

import com.ixtavik.bj60Box.base.MediaConfHelper;
import com.ixtavik.bj60Box.core.CastManager;
import com.ixtavik.bj60Box.event.VideoSizeEvent;
import com.ixtavik.cbox.module.ComBuffer;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.cbox.module.Util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.EventBus;

public class TpqChannel extends MediaChannel {
    private static final String TAG = "TpqChannel";
    /**
     * Upper bound on decoded PCM bytes held in bufferedPcmAudioQueue before PcmRender drops old
     * audio; at the AudioTrack's 48000 Hz stereo 16-bit format (192000 bytes a second) this is
     * half a second of sound.
     */
    private static final int MAX_BUFFERED_AUDIO_SIZE_FOR_MIRROR = 96000;
    /**
     * Level, in PCM bytes, that dropTooOldAudio trims the queue down to: 48000 bytes is a quarter
     * second at 192000 bytes a second.
     */
    private static final int MAX_BUFFERED_AUDIO_SIZE_FOR_MIRROR_AFTERDROP = 48000;
    /**
     * Buffered PCM size above which PcmRender may take the smaller dropSomeTooOldAudio step; 38400
     * bytes is 0.2 s at the player's rate.
     */
    private static final int MAX_AVSYNC_LIMIT_SIZE = 38400;
    /**
     * Byte amount dropSomeTooOldAudio removes per call: it keeps polling until at least this many
     * bytes, 50 ms at the player's rate, are gone.
     */
    private static final int MAX_GAP_STATE_ROUND_SIZE_LIMIT = 9600;
    private static final int MAX_GAP_STATE_ROUND_NUM = 5;

    private MediaCodec videoDecoder = null;
    private Handler videoDecodeHandler = null;
    private Runnable videoDecoderWorker = null;
    private MediaCodec.BufferInfo info = null;
    private HandlerThread videoDecodeThread = null;
    private MediaFormat format = null;
    /**
     * Encoded video frames from onVideoFrame in arrival order; only VideoDecoderWorker polls it,
     * and its size drives the render-skip bands and the kick-out check.
     */
    private ConcurrentLinkedQueue<Tpqbuffer> bufferedVideoQueue = new ConcurrentLinkedQueue<>();
    private VideoStatInfo videoStat = new VideoStatInfo();
    private Random random = new Random(System.currentTimeMillis());
    /**
     * Cleared on the first decoded output frame so the input count at that moment is logged once.
     */
    private boolean firstDecodeOut = true;
    /**
     * Created only when channel stats are enabled; fires ChannelStatTask every second.
     */
    private Timer timer = null;
    //audio varaible begin
    private ConcurrentLinkedQueue<Tpqbuffer> bufferedAudioQueue = new ConcurrentLinkedQueue<>();
    /**
     * Decoded PCM chunks, filled by the audio decode thread and drained by PcmRender on
     * audioThread.
     */
    private ConcurrentLinkedQueue<ComBuffer> bufferedPcmAudioQueue = new ConcurrentLinkedQueue<>();
    private MediaCodec audioDecoder = null;
    private HandlerThread audioThread = null;
    private Handler audioHandler = null;
    private Runnable audioRunner = null;
    private AudioTrack audioPlayer = null;
    private MediaCodec.BufferInfo audioInfo = null;
    private HandlerThread audioDecodeThread = null;
    /**
     * audioLock and audioCond let the decode thread, and close, wake PcmRender, which waits on
     * audioCond once per pass before draining the PCM queue.
     */
    private ReentrantLock audioLock = new ReentrantLock();
    private Condition audioCond = audioLock.newCondition();
    private AudioPlayerStatInfo audioStat = new AudioPlayerStatInfo();
    private Handler audioDecodeHandler = null;
    private Runnable audioDecodeRunner = null;
    private boolean canDropSomeAudio = false;
    private int[] gapSizeStateArray = new int[MAX_GAP_STATE_ROUND_NUM];
    FileOutputStream fileOutput;
    //audio
    private int profile = 0, sampleRate = 0, channels = 0;
    /**
     * Static, so the value set by the most recent setAudioTrackCodecInfo call on any channel is
     * shared by all instances; it only fills KEY_SAMPLE_RATE.
     */
    private static int SAMPLE_RATE = 48000;
    private boolean isFirstOnAudio = true;
    /**
     * Maps the 4-bit AAC sampling_frequency_index to its rate in Hz; only indexes 0 to 12 have
     * entries.
     */
    private static final Map<Integer, Integer> SAMPLE_RATE_MAP = new ConcurrentHashMap<>();
    static {
        SAMPLE_RATE_MAP.put(0, 96000);
        SAMPLE_RATE_MAP.put(1, 88200);
        SAMPLE_RATE_MAP.put(2, 64000);
        SAMPLE_RATE_MAP.put(3, 48000);
        SAMPLE_RATE_MAP.put(4, 44100);
        SAMPLE_RATE_MAP.put(5, 32000);
        SAMPLE_RATE_MAP.put(6, 24000);
        SAMPLE_RATE_MAP.put(7, 22050);
        SAMPLE_RATE_MAP.put(8, 16000);
        SAMPLE_RATE_MAP.put(9, 12000);
        SAMPLE_RATE_MAP.put(10, 11025);
        SAMPLE_RATE_MAP.put(11, 8000);
        SAMPLE_RATE_MAP.put(12, 7350);
    }
    //audio varaible end

    public TpqChannel(MediaChannelInfo info) {
        super(info);
    }

    /**
     * Builds the audio decoder, AudioTrack and PCM thread first; if that fails, false is returned
     * and no video decoder is made. With stats enabled a timer logs counters every second,
     * starting after one second. The result is the video decoder setup result.
     */
    @Override
    public boolean open() {
        boolean ret = createAacPlayer();
        if (!ret) return false;
        if (MediaConfHelper.getInstance().isEnableChannelStat()) {
            timer = new Timer();
            timer.schedule(new ChannelStatTask(), 1000, 1000);
        }
        return openMediaCodecDecoder();
    }

    /**
     * Marks the channel MC_DEAD before anything else so each self-reposting task stops at its next
     * pass instead of touching codecs released below. Video is torn down first, then the audio
     * decode thread is joined before audioDecoder is released, then the PCM thread is woken and
     * joined before the AudioTrack is released.
     */
    @Override
    public void close() {
        Log.i(TAG, "GLScreenRenderChannel close: start");
        setState(MCState.MC_DEAD);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        //(video)stop and release decoder
        closeMediaCodecDecoder();
        //(audio)stop and release decoder
        if (audioDecodeThread != null) {
            // The audio decode thread only exists after the first audio frame, so this block is
            // skipped for a channel that never received audio.
            audioDecodeHandler.post(audioDecodeRunner);
            audioDecodeThread.quit();
            try {
                audioDecodeThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // AudioDecoderAndRender may already have released and nulled the decoder when it saw
        // MC_DEAD, hence the null check.
        if (audioDecoder != null) {
            audioDecoder.stop();
            audioDecoder.release();
            audioDecoder = null;
        }
        //(pcm)stop and release audiotrack
        if (audioHandler != null) {
            try {
                // PcmRender may be blocked in audioCond.await; without this signal it would never
                // return, since no more decoded audio will signal it, and audioThread.join below
                // would wait forever.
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
            // PcmRender releases the player itself when it sees MC_DEAD, so it may already be null
            // here.
            if (audioPlayer != null) {
                audioPlayer.stop();
                audioPlayer.release();
                audioPlayer = null;
            }
        }

        Log.i(TAG, "GLScreenRenderChannel close: end");
    }

    @Override
    public void onFrame(int frameType, int frameWidth, int frameHeight) {

    }

    /**
     * Holds a reference to a frame's backing ByteBuffer, the start offset of the frame's bytes in
     * its array (kept in bps) and their length, plus the timestamp. Nothing is copied here, so the
     * caller's array must stay unchanged until a decode thread copies it into a codec input
     * buffer, and it must be array-backed because the consumers call array().
     */
    class Tpqbuffer {
        public ByteBuffer buffer;
        public int bps;
        public int len;
        public long ts;

        public ByteBuffer getBuffer() {
            return buffer;
        }

        public void setBuffer(ByteBuffer buffer) {
            this.buffer = buffer;
        }

        public int getLen() {
            return len;
        }

        public void setLen(int len) {
            this.len = len;
        }

        public long getTs() {
            return ts;
        }

        public void setTs(long ts) {
            this.ts = ts;
        }

        public int getBps() {
            return bps;
        }

        public void setBps(int bps) {
            this.bps = bps;
        }

        public Tpqbuffer(ByteBuffer buf, int bps, int len, long ts){
            this.buffer = buf;
            this.bps = bps;
            this.len = len;
            this.ts = ts;
        }
    }
    /**
     * Needs API 19 or later; on older devices nothing is created and true is still returned. The
     * decoder is configured against the current surface, possibly null, started, and then a
     * dedicated HandlerThread runs VideoDecoderWorker through ScreenRenderChannelHandler, so
     * decoding and surface messages share one thread.
     */
    private boolean openMediaCodecDecoder() {
        boolean ret = true;  //当前版本要求Android4.4及以上，api 19
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                videoDecoder = MediaCodec.createDecoderByType("video/avc");
            } catch (IOException e) {
                Log.e(TAG, "createDecoder failed" + e.getMessage());
                return false;
            }
            if (videoDecoder == null) {
                Log.e(TAG, "Can't find video info!");
                ret = false;
            } else {
                // The 1920x1080 size and the input limit are only hints for configure. The real
                // decoded size is reported later through INFO_OUTPUT_FORMAT_CHANGED. Any access
                // unit larger than the input buffer is dropped by the worker instead of being put.
                format = MediaFormat.createVideoFormat("video/avc", 1920, 1080);
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 446859);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, 60);
                videoDecoder.configure(format, surface, null, 0);
                Log.d(TAG, "videoDecoder.configure");
                if (surface != null) {
                    // Scaling mode only matters when output goes to a surface, so it is skipped
                    // when there is none.
                    videoDecoder.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                    Log.d(TAG, "videoDecoder.setVideoScalingMode");
                }
                videoDecoder.start();
                // Reused for every dequeueOutputBuffer call on the video thread.
                info = new MediaCodec.BufferInfo();
                videoDecodeThread = new HandlerThread("ScreenRender_" + getChannelId());
                videoDecodeThread.start();
                videoDecodeHandler = new ScreenRenderChannelHandler(videoDecodeThread.getLooper());
                videoDecoderWorker = new VideoDecoderWorker();
                videoDecodeHandler.post(videoDecoderWorker);
            }
        }

        return ret;
    }

    /**
     * Joins the video thread before touching the decoder so no worker pass is still using it when
     * it is flushed, stopped and released.
     */
    private void closeMediaCodecDecoder() {
        if (Util.getApiLevel() >= 19) {
            if (videoDecodeThread != null) {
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
            if (videoDecoder != null) {
                videoDecoder.flush();
                videoDecoder.stop();
                videoDecoder.release();
                videoDecoder = null;
            }
        }
    }

    /**
     * Stores the new surface and, unless closed, asks the video thread to rebuild the decoder
     * around it: a non-null surface sends MSG_UI_SURFACE_CREATED, null sends
     * MSG_UI_SURFACE_DESTROYED. The rebuild runs on the decoder thread, so it never overlaps a
     * VideoDecoderWorker pass.
     */
    @Override
    public void setSurface(Surface surface) {
        Log.i(TAG, "setSurface surface:" + surface);
        this.surface = surface;
        if (MCState.MC_DEAD != state) {
            Message msg = new Message();
            msg.what = (surface == null) ? CastManager.MSG_UI_SURFACE_DESTROYED : CastManager.MSG_UI_SURFACE_CREATED;
            // videoDecodeHandler is null before open and after close, in which case the message is
            // not sent.
            if (videoDecodeHandler != null) {
                videoDecodeHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Called for each encoded video frame; the frame is only queued here and decoded later on the
     * video thread, so this call does not wait on the codec.
     */
    @Override
    public void onVideoFrame(ByteBuffer buf, int bps, int len, long ts) {
        Tpqbuffer data = new Tpqbuffer(buf, bps, len, ts);
        bufferedVideoQueue.offer(data);
        videoStat.videoFramesInputThisRound++;
        videoStat.totalVideoFramesInput++;
    }

    /**
     * Takes at most one output buffer, waiting up to timeoutUs, and either reports a format change
     * or shows or skips the frame. The frame is released either way, which hands the buffer back
     * to the codec; it reaches the surface only when the state is MC_RUN_FRONT and the backlog
     * bands below allow it.
     */
    private void decodeVideoAndRender(long timeoutUs) {
        int outIndex = videoDecoder.dequeueOutputBuffer(info, timeoutUs);

        switch (outIndex) {
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                break;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                Log.d(TAG, "New format " + videoDecoder.getOutputFormat());
                MediaFormat fmt = videoDecoder.getOutputFormat();
                // Posts the visible size from the crop rectangle, or plain width and height, so
                // listeners learn the real stream size, which may differ from the 1920x1080
                // configure hint.
                VideoSizeEvent event = new VideoSizeEvent(this.channelId, getWidthFromMediaFormat(fmt), getHeightFromMediaFormat(fmt));
                EventBus.getDefault().post(event);
                break;
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                break;
            default:
                boolean doRender;
                if (firstDecodeOut) {
                    firstDecodeOut = false;
                    Log.i(TAG, "decodeVideoAndRender first out frame input num:" + videoStat.totalVideoFramesInput);
                }
                // the more frames are waiting in the queue, the more decoded frames are randomly skipped instead of rendered
                int bufferVedioSize = bufferedVideoQueue.size();
                // Bands by queued input frames: above 30 a frame is shown only when nextInt()%4 is
                // 1; 25 to 30 it is skipped when nextInt()%2 is 1; 12 to 24 skipped when %3 is 1;
                // 6 to 11 skipped when %4 is 1; under 6 every frame is shown.
                if (bufferVedioSize > 30) {
                    if ((random.nextInt()%4) == 1) {
                        doRender = true;
                        videoStat.videoFramesRenderThisRound++;
                    } else {
                        doRender = false;
                        videoStat.videoFramesRenderFailedThisRound++;
                    }
                } else if (bufferVedioSize >= 25) {
                    if ((random.nextInt()%2) == 1) {
                        doRender = false;
                        videoStat.videoFramesRenderFailedThisRound++;
                    } else {
                        doRender = true;
                        videoStat.videoFramesRenderThisRound++;
                    }
                } else if (bufferVedioSize >= 12) {
                    if ((random.nextInt()%3) == 1) {
                        doRender = false;
                        videoStat.videoFramesRenderFailedThisRound++;
                    } else {
                        doRender = true;
                        videoStat.videoFramesRenderThisRound++;
                    }

                } else if (bufferVedioSize >= 6) {
                    if ((random.nextInt()%4) == 1) {
                        doRender = false;
                        videoStat.videoFramesRenderFailedThisRound++;
                    } else {
                        doRender = true;
                        videoStat.videoFramesRenderThisRound++;
                    }

                } else {
                    doRender = true;
                    videoStat.videoFramesRenderThisRound++;
                }
                // In any state other than MC_RUN_FRONT the frame is released without display,
                // keeping it off a surface that is gone or hidden while still returning the
                // buffer.
                videoDecoder.releaseOutputBuffer(outIndex, (MCState.MC_RUN_FRONT != state) ? false : doRender);
                videoStat.videoFramesOutThisRound++;
                videoStat.totalVideoFramesOut++;
                break;
        }
    }

    /**
     * The crop rectangle is inclusive, so width is right + 1 - left, e.g. crop-left 0 and
     * crop-right 1919 give 1920; without both crop keys KEY_WIDTH is used, and 0 if neither is
     * present.
     */
    private int getWidthFromMediaFormat(MediaFormat format){
        int width = 0;
        if(format.containsKey("crop-right") && format.containsKey("crop-left")){
            int crop_right = format.getInteger("crop-right");
            int crop_left  = format.getInteger("crop-left");
            width = crop_right + 1 - crop_left;
        } else if(format.containsKey(MediaFormat.KEY_WIDTH)){
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            Log.d(TAG, "onOutputFormatChanged format width = "+width+" format:"+format.toString());
        }
        return width;
    }
    /**
     * Same rule vertically: crop-top 0 and crop-bottom 1079 give 1080; falls back to KEY_HEIGHT,
     * then 0.
     */
    private int getHeightFromMediaFormat(MediaFormat format){
        int height = 0;
        if(format.containsKey("crop-top") && format.containsKey("crop-bottom")){
            height = format.getInteger("crop-bottom") + 1 - format.getInteger("crop-top");
        } else if(format.containsKey(MediaFormat.KEY_HEIGHT)){
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
            Log.d(TAG, "onOutputFormatChanged format width = "+height+" format:"+format.toString());
        }
        return height;
    }
    /**
     * Runs on the Timer thread once a second: snapshots the video queue length, logs the video
     * counters under the CHANNEL_STAT tag and zeroes the per-round ones, so each logged ThisRound
     * value covers about one second.
     */
    private class ChannelStatTask extends TimerTask {
        int count = 0;
        @Override
        public void run() {
            videoStat.videoFramesInBuffer = bufferedVideoQueue.size();
            Log.i("CHANNEL_STAT","channel id:"+getChannelId()+" "+videoStat.toString());

            videoStat.reset();
        }
    }

    /**
     * Per-channel video counters: totals grow for the channel's life, while the ThisRound fields
     * that reset clears start over after each stat log.
     */
    private class VideoStatInfo {
        public int videoFramesInputThisRound;
        public int totalVideoFramesInput;
        public int videoFramesOutThisRound;
        public int totalVideoFramesOut;
        public int videoFramesInBuffer;

        public int videoFramesQueneToDecodeThisRound;
        public int videoFramesQueneToDecodeThisRoundFailed;
        public int videoFramesDecodeOutThisRound;
        public int videoLoopCountThisRound;
        public int videoFramesRenderThisRound;
        public int videoFramesRenderFailedThisRound;

        public VideoStatInfo(){
            videoFramesInputThisRound = 0;
            totalVideoFramesInput = 0;
            videoFramesOutThisRound = 0;
            totalVideoFramesOut = 0;
            videoFramesInBuffer = 0;
            videoFramesQueneToDecodeThisRound = 0;
        }
        void reset(){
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
     * Handler on the video decode thread that also runs VideoDecoderWorker. For either surface
     * message it flushes, stops and releases the old decoder and builds a fresh one configured
     * with the current surface and the saved format, since this class attaches a surface only
     * through configure; then it moves the state to MC_RUN_FRONT for a new surface or MC_RUN_BACK
     * for none. If codec creation fails it returns before changing state.
     */
    private class ScreenRenderChannelHandler extends Handler {
        public ScreenRenderChannelHandler(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == CastManager.MSG_UI_SURFACE_CREATED) {
                if (videoDecoder != null) {
                    Log.i(TAG, "handleMessage MSG_UI_SURFACE_CREATED: start");
                    videoDecoder.flush();
                    videoDecoder.stop();
                    videoDecoder.release();
                    videoDecoder = null;

                    try {
                        videoDecoder = MediaCodec.createDecoderByType("video/avc");
                    } catch (IOException e) {
                        Log.e(TAG, "createDecoder failed" + e.getMessage());
                        return;
                    }
                    videoDecoder.configure(format, surface, null, 0);
                    videoDecoder.start();
                    Log.i(TAG, "handleMessage MSG_UI_SURFACE_CREATED: over");
                }
                setState(MCState.MC_RUN_FRONT);
            } else if (msg.what == CastManager.MSG_UI_SURFACE_DESTROYED) {
                if (videoDecoder != null) {
                    videoDecoder.flush();
                    videoDecoder.stop();
                    videoDecoder.release();
                    videoDecoder = null;

                    try {
                        videoDecoder = MediaCodec.createDecoderByType("video/avc");
                    } catch (IOException e) {
                        Log.e(TAG, "createDecoder failed" + e.getMessage());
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
     * Self-rescheduling loop on the video thread. In MC_RUN_FRONT it drains the whole queue into
     * the decoder with non-blocking input dequeues, pulling at most one output after each input;
     * when no input buffer is free it pulls output and retries in 10 ms. In any other live state
     * it leaves frames queued, and once more than 120 are waiting it asks the cast module to kick
     * the channel out. Feeding starts when the state becomes MC_RUN_FRONT, which this class sets
     * on MSG_UI_SURFACE_CREATED.
     */
    private class VideoDecoderWorker implements Runnable {

        @Override
        public void run() {
            videoStat.videoLoopCountThisRound ++;
            if (MCState.MC_DEAD == state) {
                Log.d(TAG, "GLScreenRenderChannel.run() state = MC_DEAD id:" + getChannelId());
                return;
            }
            if (MediaChannel.MCState.MC_RUN_FRONT == state) {
                while (!bufferedVideoQueue.isEmpty() && MCState.MC_DEAD != state) {
                    int inIndex = videoDecoder.dequeueInputBuffer(0);
                    if (inIndex >= 0) {
                        ByteBuffer buffer;
                        // Before API 21 input buffers come from the getInputBuffers array; later
                        // the per-index getInputBuffer is used.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            ByteBuffer[] dinputBuffers = videoDecoder.getInputBuffers();
                            buffer = dinputBuffers[inIndex];
                        } else {
                            buffer = videoDecoder.getInputBuffer(inIndex);
                        }
                        buffer.clear();
                        Tpqbuffer b = bufferedVideoQueue.poll();
                        // A frame larger than the codec buffer is dropped, but the index is still
                        // queued with zero bytes so the codec gets that input buffer back instead
                        // of losing it.
                        if (b.getLen() > buffer.remaining()) {
                            Log.w(TAG, "video frame too large, dropped len:" + b.getLen() + " capacity:" + buffer.remaining());
                            videoDecoder.queueInputBuffer(inIndex, 0, 0, b.getTs(), 0);
                            continue;
                        }
                        // Copies len bytes starting at offset bps of the frame's backing array;
                        // flip then sets the limit to the bytes written, so buffer.limit() is the
                        // queued size.
                        byte[] stram = b.buffer.array();
                        buffer.put(stram, b.bps, b.getLen());
                        long ts = b.getTs();
                        buffer.flip();
                        videoStat.videoFramesQueneToDecodeThisRound++;
                        videoDecoder.queueInputBuffer(inIndex, 0, buffer.limit(), ts, 0);

                        decodeVideoAndRender(0);
                    } else {
                        videoStat.videoFramesQueneToDecodeThisRoundFailed++;
                        decodeVideoAndRender(0);
                        // No free input buffer: frames stay queued and this pass ends, giving the
                        // codec 10 ms to free one.
                        videoDecodeHandler.postDelayed(this, 10);
                        return;//start again later
                    }
                }//end while
                decodeVideoAndRender(0);
                videoDecodeHandler.postDelayed(this, 10);
                return;//start next
            } else {
                // In this branch nothing is reposted after the kick-out request, so the worker
                // ends for good.
                if (bufferedVideoQueue.size() > 120) {
                    Log.i(TAG, "run: buffered too many video exit this session");
                    MediaChannel channel = CastManager.getMgr().getChannelById(channelId);
                    if (channel != null) {
                        CastManager.getMgr().getCastModule().kickOut(channel);
                    }
                } else {
                    videoDecodeHandler.postDelayed(this, 10);
                    return;//start next
                }
            }
        }
    }

    //(audio) begin
    @Override
    public void onAudioFrame(ByteBuffer buf, int bps, int len, long ts) {
        // The first audio frame configures the AAC decoder with fixed profile 2, index 3 and 2
        // channels, and starts the audio decode thread.
        if (isFirstOnAudio) {
            isFirstOnAudio = false;
            setAudioTrackCodecInfo(2, 3, 2);
        }
        Tpqbuffer data = new Tpqbuffer(buf, bps, len, ts);
        bufferedAudioQueue.offer(data);
    }
    /**
     * Builds the two-byte AudioSpecificConfig as csd-0, reconfigures the decoder with it, then
     * starts the decode thread. For (2, 3, 2): byte 0 = (2<<3) | ((3&0x0e)>>1) = 0x10|0x01 = 0x11,
     * byte 1 = ((3&1)<<7) | (2<<3) = 0x80|0x10 = 0x90. sampleRate must be a map key from 0 to 12,
     * since the lookup result is unboxed into an int.
     */
    public void setAudioTrackCodecInfo(int profile, int sampleRate, int channels) {
        Log.e(TAG, "setAudioTrackCodecInfo: profile="+profile+" sampleRate="+sampleRate+" channels="+channels );
        MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2);
        byte[] cds0 = new byte[2];
        cds0[0] = (byte) (((profile & 0x1f) << 3) | ((sampleRate & 0x0e) >> 1));
        cds0[1] = (byte) (((sampleRate & 0x01) << 7) | ((channels & 0x0f) << 3));
        audioFormat.setByteBuffer("csd-0", ByteBuffer.wrap(cds0));
        SAMPLE_RATE = SAMPLE_RATE_MAP.get(sampleRate);
        audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, SAMPLE_RATE); // 采样率
        audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channels); // 声道数
        // Declares that the queued AAC data carries ADTS headers.
        audioFormat.setInteger(MediaFormat.KEY_IS_ADTS, 1);
        if (audioDecoder != null) {
            // The decoder from createAacPlayer is already running, so it is stopped, which returns
            // it to the uninitialized state, before being configured again with the csd-0 format.
            audioDecoder.stop();
            audioDecoder.configure(audioFormat, null, null, 0);
            audioDecoder.start();
        }
        // A new decode thread is made on every call; onAudioFrame calls this once.
        audioDecodeThread = new HandlerThread("channel_audio_decode_" + getChannelId());
        audioDecodeThread.start();
        audioDecodeRunner = new AudioDecoderAndRender();
        audioDecodeHandler = new Handler(audioDecodeThread.getLooper());
        audioDecodeHandler.post(audioDecodeRunner);
    }

    /*
    csd-0 is the AudioSpecificConfig (ISO/IEC 14496-3):
    5 bits audioObjectType, 4 bits sampling_frequency_index, 4 bits channel configuration
    audioObjectType
    1	AAC
    2	AAC LC
    3	AAC SSR
    4	AAC LTP
    5	SBR
    6	AAC Scalable
    profile = 2 AAC LC
    sampling_frequency_index 3 = 48000
    */

    private boolean createAacPlayer() {
        // Starts the AAC decoder with a plain 48000 Hz stereo format, whose csd-0 is supplied
        // later by setAudioTrackCodecInfo, creates and starts a streaming 48000 Hz stereo 16-bit
        // AudioTrack sized to the platform minimum, and starts PcmRender on its own thread, where
        // it waits for the first decoded PCM. Returns false only when the decoder cannot be
        // created.
        boolean ret = true;
        try {
            audioDecoder = MediaCodec.createDecoderByType("audio/mp4a-latm");
        } catch (IOException e) {
            Log.e(TAG, "createaudioDecoder failed" + e.getMessage());
            return false;
        }
        if (audioDecoder == null) {
            Log.e(TAG, "Can't find audio info!");
            ret = false;
        } else {
            MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2);
            audioDecoder.configure(audioFormat, null, null, 0);
            audioDecoder.start();
            ByteBuffer[] inputBuffers = audioDecoder.getInputBuffers();
            //获取 minBufferSize
            int minSize = AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            Log.e(TAG, "audioDecoder! getInputBuffers size:"+inputBuffers.length+" minSize:"+minSize);
            // The drop thresholds at the top of the class are byte counts in this fixed 48000 Hz
            // stereo 16-bit format.
            audioPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, 48000, AudioFormat.CHANNEL_OUT_STEREO,AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
            audioPlayer.play();

            audioInfo = new MediaCodec.BufferInfo();
            audioThread = new HandlerThread("channel_pcm_audio_" + getChannelId());
            audioThread.start();
            audioRunner = new PcmRender();
            audioHandler = new Handler(audioThread.getLooper());
            audioHandler.post(audioRunner);
        }
        return ret;
    }

    /**
     * Drops the oldest PCM chunks until at least MAX_GAP_STATE_ROUND_SIZE_LIMIT bytes are gone or
     * the queue empties, keeping audioSizeInBuffer in step. With 4096-byte chunks the checks see
     * 0, 4096 and 8192 below 9600, so three chunks (12288 bytes) go.
     */
    private void dropSomeTooOldAudio() {
        ComBuffer buf;
        int dropSize = 0;
        int dropNum = 0;
        while (!bufferedPcmAudioQueue.isEmpty() && dropSize < MAX_GAP_STATE_ROUND_SIZE_LIMIT) {
            buf = bufferedPcmAudioQueue.poll();
            audioStat.totalAudioFramesOut ++;
            audioStat.audioFramesDropThisRound ++;
            audioStat.dropAudioSizeThisRound += buf.getLen();
            audioStat.audioSizeInBuffer.addAndGet(buf.getLen()*(-1));
            dropSize += buf.getLen();
            dropNum ++;
        }//end while
        Log.w("CHANNEL_STATE", "dropSomeTooOldAudio: dropAudio num:"+dropNum+ " channel:"+getChannelId());
    }

    /**
     * Drops the oldest PCM chunks until the buffered total is at most 48000 bytes. Starting at
     * 100000 bytes with 4096-byte chunks, 13 chunks go and 46752 remain, since 12 would still
     * leave 50848.
     */
    private void dropTooOldAudio() {
        ComBuffer buf;
        int dropNum = 0;
        while (!bufferedPcmAudioQueue.isEmpty() && audioStat.audioSizeInBuffer.get() > MAX_BUFFERED_AUDIO_SIZE_FOR_MIRROR_AFTERDROP) {
            buf = bufferedPcmAudioQueue.poll();
            audioStat.totalAudioFramesOut ++;
            audioStat.audioFramesDropThisRound ++;
            audioStat.dropAudioSizeThisRound += buf.getLen();
            audioStat.audioSizeInBuffer.addAndGet(buf.getLen()*(-1));
            dropNum ++;
        }//end while
        Log.w("CHANNEL_STATE", "dropTooOldAudio: dropAudio num:"+dropNum+ " channel:"+getChannelId());
    }

    /**
     * Audio counters; audioSizeInBuffer is atomic because the decode thread adds to it and the PCM
     * thread subtracts from it, and it is the value the drop thresholds are compared against.
     */
    private class AudioPlayerStatInfo {
        public int totalAudioFramesInput;

        public int totalAudioFramesOut;
        public int audioFramesInputThisRound;
        public int audioFramesOutThisRound;
        public int audioFramesDropThisRound;
        public int audioSizeInThisRound;
        public int audioSizeOutThisRound;
        public int audioFramesInBuffer;
        public AtomicInteger audioSizeInBuffer;
        public int dropAudioSizeThisRound;
        public int lastRoundAudioFramesInBuffer;
        public AudioPlayerStatInfo(){
            audioSizeInBuffer = new AtomicInteger(0);
            audioSizeInBuffer.set(0);
            dropAudioSizeThisRound = 0;
            lastRoundAudioFramesInBuffer = 0;
        }
        void reset(){
            audioFramesInputThisRound = 0;
            audioFramesOutThisRound = 0;
            audioSizeInThisRound = 0;
            audioSizeOutThisRound = 0;
            dropAudioSizeThisRound = 0;
            audioFramesDropThisRound = 0;
        }

        @Override
        public String toString() {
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
                    ((audioPlayer != null) ? (", playerRate=" + audioPlayer.getPlaybackRate()) : "") +
                    '}';
        }
    }

    /**
     * Takes at most one decoded output buffer, waiting up to timeoutUs, copies its bytes into a
     * new ComBuffer, queues it for PcmRender and signals audioCond. Zero-size outputs are released
     * without queueing.
     */
    private void decodeAudioAndPlay(long timeoutUs) {
        ByteBuffer outputBuffers[] = audioDecoder.getOutputBuffers();
        int outIndex = audioDecoder.dequeueOutputBuffer(audioInfo, timeoutUs);
        switch (outIndex) {
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                outputBuffers = audioDecoder.getOutputBuffers();
                break;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                Log.d(TAG, "New format " + audioDecoder.getOutputFormat());
                break;
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                break;
            default:
                if (audioInfo.size>0) {
                    ByteBuffer buffer;
                    buffer = outputBuffers[outIndex];
                    ComBuffer pcmBuf = new ComBuffer(audioInfo.size);
                    // Copies from the codec buffer into its own array, so the codec buffer can be
                    // released right away while the PCM waits in the queue.
                    buffer.get(pcmBuf.getBuffer(), 0, audioInfo.size);

                    buffer.clear();
                    pcmBuf.setLen(audioInfo.size);
                    pcmBuf.setTs(0);
                    audioStat.audioFramesInputThisRound ++;
                    audioStat.audioSizeInThisRound += audioInfo.size;
                    audioStat.audioSizeInBuffer.addAndGet(audioInfo.size);
                    audioStat.totalAudioFramesInput ++;
                    bufferedPcmAudioQueue.offer(pcmBuf);
                    try {
                        audioLock.lock();
                        audioCond.signal();//唤醒
                    } finally {
                        audioLock.unlock();
                    }
                }

                // Every real output index is released, including empty ones, so the codec keeps a
                // supply of output buffers.
                audioDecoder.releaseOutputBuffer(outIndex, false);
                break;
        }
    }

    /**
     * 音频播放器
     */
    private class PcmRender implements Runnable {

        /**
         * One pass: wait for a signal on audioCond, then write every queued chunk to the
         * AudioTrack, applying the drop rules first, and post itself again on audioThread. When
         * the state is MC_DEAD, before or after the pass, it stops and releases the player instead
         * of reposting.
         */
        @Override
        public void run() {
            if (MCState.MC_DEAD == state) {
                if (audioPlayer != null) {
                    audioPlayer.stop();
                    audioPlayer.release();
                    audioPlayer = null;
                }
                Log.d(TAG, "PcmRender exit channel:" + getChannelId());
            } else {
                try {
                    audioLock.lock();
                    audioCond.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    audioLock.unlock();
                }
                ComBuffer buffer;
                while (!bufferedPcmAudioQueue.isEmpty() && MCState.MC_DEAD != state) {
                    // Half a second or more buffered, with drops enabled in config: cut down to a
                    // quarter second, reset the gap state and re-check from the top of the loop.
                    if (audioStat.audioSizeInBuffer.get() >= MAX_BUFFERED_AUDIO_SIZE_FOR_MIRROR &&
                            MediaConfHelper.getInstance().isEnableChannelDropAudio()) {
                        dropTooOldAudio();
                        canDropSomeAudio = false;
                        for (int i = 0; i < MAX_GAP_STATE_ROUND_NUM; ++i) {//init state array
                            gapSizeStateArray[i] = (MAX_GAP_STATE_ROUND_SIZE_LIMIT + 1);
                        }
                        continue;
                    }

                    if (audioStat.audioSizeInBuffer.get() > MAX_AVSYNC_LIMIT_SIZE
                            && canDropSomeAudio
                            && MediaConfHelper.getInstance().isEnableChannelDropAudio()) {
                        dropSomeTooOldAudio();
                        canDropSomeAudio = false;
                        for (int i = 0; i < MAX_GAP_STATE_ROUND_NUM; ++i) {//init state array
                            gapSizeStateArray[i] = (MAX_GAP_STATE_ROUND_SIZE_LIMIT + 1);
                        }
                        continue;
                    }
                    buffer = bufferedPcmAudioQueue.poll();
                    // In streaming mode this byte-array write blocks until the bytes are queued in
                    // the track, which paces the loop at playback speed.
                    audioPlayer.write(buffer.getBuffer(), 0, buffer.getLen());
                    audioStat.totalAudioFramesOut ++;
                    audioStat.audioFramesOutThisRound ++;
                    audioStat.audioSizeOutThisRound += buffer.getLen();
                    audioStat.audioSizeInBuffer.addAndGet(buffer.getLen()*(-1));
                }//end while
                // Reposting rather than looping forever lets the MC_DEAD check and close's quit
                // take effect between passes.
                if (MCState.MC_DEAD != state) {
                    if (audioHandler != null) {
                        audioHandler.post(this);
                    }
                } else {
                    if (audioPlayer != null) {
                        audioPlayer.stop();
                        audioPlayer.release();
                        audioPlayer = null;
                    }
                    Log.d(TAG, "PcmRender exit channel:" + getChannelId());
                }
            }
        }
    }

    /**
     * 音频解码
     */
    private class AudioDecoderAndRender implements Runnable {

        /**
         * One pass on the audio decode thread: with encoded frames waiting, it asks for an input
         * buffer for up to 10 ms, copies the next frame in with its timestamp, queues it and pulls
         * one output without waiting, then reposts at once if more frames remain or after 10 ms if
         * not. Without a free input buffer it waits up to 10 ms for output instead. With nothing
         * queued it polls output and retries in 10 ms. Under MC_DEAD it releases the decoder and
         * stops.
         */
        @Override
        public void run() {
            if (MCState.MC_DEAD == state) {
                if (audioDecoder != null) {
                    audioDecoder.stop();
                    audioDecoder.release();
                    audioDecoder = null;
                }
                Log.d(TAG, "AudioDecoderAndRender exit channel:" + getChannelId());
            } else {
                if (!bufferedAudioQueue.isEmpty()) {
                    // Input buffers come from the getInputBuffers array on every API level here,
                    // unlike the video path.
                    ByteBuffer[] dinputBuffers = audioDecoder.getInputBuffers();
                    int inIndex = audioDecoder.dequeueInputBuffer(10000);
                    if (inIndex >= 0) {
                        ByteBuffer buffer = dinputBuffers[inIndex];
                        buffer.clear();
                        Tpqbuffer b = bufferedAudioQueue.poll();
                        byte[] stram = b.buffer.array();
                        buffer.put(stram, b.bps, b.getLen());
                        buffer.flip();
                        audioDecoder.queueInputBuffer(inIndex, 0, b.getLen(), b.ts, 0);
                        decodeAudioAndPlay(0);
                        if (bufferedAudioQueue.isEmpty()) {
                            audioDecodeHandler.postDelayed(this, 10);//start next
                        } else {
                            audioDecodeHandler.post(this);//start next
                        }
                    } else {
                        decodeAudioAndPlay(10000);//10ms
                        audioDecodeHandler.post(this);//start next
                    }
                } else {
                    decodeAudioAndPlay(0);
                    audioDecodeHandler.postDelayed(this, 10);//start next
                }
            }
        }
    }//end class audioDecoder

    //audio end
}
