/*
 * Receives one mirroring session's encoded video and audio frames, queues them, decodes H.264 with
 * MediaCodec onto a Surface and plays audio through AudioTrack. onVideoFrame fills a queue that
 * VideoDecoderWorker drains on its own HandlerThread, and it renders or skips each decoded frame
 * depending on the backlog. Audio arrives either as PCM that goes straight into the PCM queue, or
 * as AAC that AudioDecoderAndRender decodes into that queue. PcmRender waits on a condition,
 * writes the PCM to the player and drops the oldest PCM when too much is queued. An optional
 * one-second timer task samples the queues, allows or forbids partial audio drops and asks for a
 * key frame when input arrives but nothing decodes, and every worker loop ends once close() has
 * set the state to MC_DEAD.
 */
package com.ixtavik.bj60Box.miracast.imp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.ixtavik.bj60Box.base.MediaConfHelper;
import com.ixtavik.bj60Box.core.CastManager;
import com.ixtavik.bj60Box.event.MouseEvent;
import com.ixtavik.bj60Box.event.VideoSizeEvent;
import com.ixtavik.cbox.module.AudioTrackInfo;
import com.ixtavik.cbox.module.ComBuffer;
import com.ixtavik.cbox.module.ComBufferPool;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.cbox.module.MiraProxyModule;
import com.ixtavik.cbox.module.Util;
import com.ixtavik.cbox.module.WorkHandler;
import com.ixtavik.cbox.module.WorkThread;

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
 * The fields state, surface and channelId used throughout come from MediaChannel, and each worker
 * thread reads state to decide whether to keep reposting itself.
 */
public class MiraRenderChannel extends MediaChannel {

    public static final String TAG = "cq_mira";

    private static int seed = 0;

    /**
     * This handler runs on videoDecodeThread's looper. It executes VideoDecoderWorker and also
     * receives the surface-change messages, so a decoder rebuild never runs at the same time as a
     * decode pass.
     */
    private Handler videoDecodeHandler = null;
    private Runnable videoDecoderWorker = null;
    private HandlerThread videoDecodeThread = null;

    /**
     * This thread and handler run PcmRender, which is the only code that writes to audioPlayer
     * while the channel is alive.
     */
    private WorkThread audioThread = null;
    private WorkHandler audioHandler = null;

    /**
     * This thread and handler run AudioDecoderAndRender. They are created only in
     * setTrackCodecInfo for track 1, after the AAC codec data is known.
     */
    private WorkThread audioDecodeThread = null;
    private WorkHandler audioDecodeHandler = null;
    private Runnable audioDecodeRunner = null;

    private  Runnable audioRunner = null;

    /**
     * Buffers handed out by reqBuffer return here through relBuffer once a worker has consumed or
     * dropped them, and the stat task periodically lets the pool free idle ones.
     */
    private ComBufferPool bufferPool = null;
    private VideoStatInfo videoStat = new VideoStatInfo();
    /**
     * The timer is created only in open's video branch and only when channel statistics are
     * enabled. It stays null otherwise, and close() checks for that.
     */
    private Timer timer = null;
    /**
     * Decides at random whether a decoded frame is shown or skipped when video is backing up; see
     * decodeVideoAndRender.
     */
    private Random random = new Random();

    /**
     * Runs on the Timer thread, first after 1000 ms and then every 1000 ms. It reads counters that
     * other threads write without locking, so the logged values are approximate.
     */
    private class ChannelStatTask extends TimerTask {
        @Override
        public void run() {
            // Snapshots the current queue sizes. It keeps the previous PCM count so the growth
            // over this one-second round can be computed.
            videoStat.videoFramesInBuffer = bufferedVideoQueue.size();
            audioStat.lastRoundAudioFramesInBuffer = audioStat.audioFramesInBuffer;
            audioStat.audioFramesInBuffer = bufferedPcmAudioQueue.size();
            // Stores the growth of the PCM queue since the last tick in a five-slot ring. For
            // example, 40 queued last tick and 55 now stores 15, and a shrinking queue stores a
            // negative value.
            gapSizeStateArray[gapCount++] = audioStat.audioFramesInBuffer -  audioStat.lastRoundAudioFramesInBuffer;
            if(gapCount >= MAX_GAP_STATE_ROUND_NUM) {
                gapCount = 0;
            }
            // Partial audio drops are allowed only when all five stored gaps are below the limit.
            // The slots are refilled with limit+1 at construction and after every drop, so five
            // calm ticks must pass before canDropSomeAudio can become true again.
            boolean canDropSomeAudioNow = true;
            for (int i=0; i<MAX_GAP_STATE_ROUND_NUM; i++) {
                if(  gapSizeStateArray[i] >= MAX_GAP_STATE_ROUND_SIZE_LIMIT ) {
                    canDropSomeAudioNow = false;
                    break;
                }
            }
            canDropSomeAudio = canDropSomeAudioNow;
            Log.i("CHANNEL_STAT", "channel id:"+getChannelId()+" "+ videoStat.toString()+" "+ audioStat.toString()+" poolStat:"+bufferPool.toStatString());

            // A round counts as stalled when more than 10 frames arrived but no decoded frame came
            // out. Two stalled rounds in a row request a key frame and reset the count. For
            // example, 15 in and 0 out, then 12 in and 0 out, triggers the request on the second
            // tick.
            if (videoStat.videoFramesInputThisRound > 10 && videoStat.videoFramesOutThisRound == 0) {
                videoStat.videoFramesNoOutRounds++;
                if (videoStat.videoFramesNoOutRounds >= 2) {
                    Log.i(TAG, "run: videoStat.videoFramesNoOutRounds over 3，so req iframe now");
                    CastManager.getMgr().getMiraProxyService().getModule().reqKeyFrame(channelId);
                    videoStat.videoFramesNoOutRounds = 0;
                }
            } else {
                videoStat.videoFramesNoOutRounds = 0;
            }

            // Only the per-round counters are cleared. Totals, the buffered counts and
            // videoFramesNoOutRounds carry over into the next tick.
            videoStat.reset();
            audioStat.reset();
            bufferPool.checkAndFreeIdleBuffer();
        }
    }

    /**
     * PcmRender awaits audioCond when the PCM queue is empty. onAudioFrame, decodeAudioAndPlay and
     * close() signal it under the same lock after changing the queue or the state.
     */
    private ReentrantLock audioLock = new ReentrantLock();
    private Condition audioCond = audioLock.newCondition();

    private MediaCodec videoDecoder = null;
    private MediaCodec audioDecoder = null;
    /**
     * The video format is built once in openMediaCodecDecoder and reused whenever a surface change
     * recreates the video decoder.
     */
    private MediaFormat format;
    private AudioTrack audioPlayer = null;

    /**
     * These are reused for every dequeueOutputBuffer call on their decoder. audioInfo is created
     * only in createAacPlayer, and videoInfo only in openMediaCodecDecoder.
     */
    private MediaCodec.BufferInfo audioInfo = null;
    private MediaCodec.BufferInfo videoInfo = null;

    /**
     * Holds encoded H.264 frames from onVideoFrame. bufferedAudioQueue holds encoded AAC frames.
     * bufferedPcmAudioQueue holds PCM ready to play, fed directly by onAudioFrame or by the AAC
     * decoder output.
     */
    private ConcurrentLinkedQueue<ComBuffer> bufferedVideoQueue = null;
    private ConcurrentLinkedQueue<ComBuffer> bufferedPcmAudioQueue = null;
    private ConcurrentLinkedQueue<ComBuffer> bufferedAudioQueue = null;

    private AudioPlayerStatInfo audioStat = new AudioPlayerStatInfo();

    /**
     * A ring of the last five per-tick growth values of the PCM queue, and gapCount is the next
     * slot to write. Only the stat task advances it, while PcmRender refills it after a drop.
     */
    private int[]  gapSizeStateArray = new int[MAX_GAP_STATE_ROUND_NUM];
    private int gapCount = 0;
    /**
     * Written by the stat task and by PcmRender. While it is true, PcmRender may drop one small
     * chunk of old PCM once the backlog is above MAX_AVSYNC_LIMIT_SIZE.
     */
    private boolean canDropSomeAudio = false;

    /**
     * PCM backlog limits in bytes. At 96000 or more queued, PcmRender drops the oldest PCM until
     * no more than 48000 remain.
     */
    private static final int MAX_BUFFERED_AUDIO_SIZE_FOR_MIRROR = 48000*2;
    private static final int MAX_BUFFERED_AUDIO_SIZE_FOR_MIRROR_AFTERDROP = 48000;

    private static final int MAX_GAP_STATE_ROUND_NUM = 5;
    /**
     * Equals 9600. It is both the gap threshold checked by the stat task and the minimum amount
     * that one partial drop removes.
     */
    private static final int MAX_GAP_STATE_ROUND_SIZE_LIMIT = 48000*2/10;

    /**
     * Equals 38400 bytes. A partial drop is considered only when more PCM than this is queued.
     */
    private static final int MAX_AVSYNC_LIMIT_SIZE = 48000*2*4/10;

    /**
     * Each pass feeds at most one AAC frame into the decoder and pulls at most one output through
     * decodeAudioAndPlay. It then reposts itself at once if more input waits, or after 10 ms if
     * the queue is empty.
     */
    private class AudioDecoderAndRender implements Runnable {

        @Override
        public void run() {
            // Once the channel is dead, this pass stops and releases the decoder and does not
            // repost, which ends the loop. close() also releases audioDecoder, but skips it when
            // this pass has already set it to null.
            if (MCState.MC_DEAD == state) {
                if (audioDecoder != null) {
                    audioDecoder.stop();
                    audioDecoder.release();
                    audioDecoder = null;
                }
                Log.d("cq_mira", "AudioDecoderAndRender exit channel:" + getChannelId());
            } else {
                if (!bufferedAudioQueue.isEmpty()) {
                    ByteBuffer[] inputBuffers = audioDecoder.getInputBuffers();
                    // Waits up to 10000 microseconds for a free decoder input slot.
                    int inIndex = audioDecoder.dequeueInputBuffer(10000);
                    if (inIndex >= 0) {
                        ByteBuffer buffer = inputBuffers[inIndex];
                        buffer.clear();
                        ComBuffer b = bufferedAudioQueue.poll();
                        buffer.put(b.buffer, 0, b.getLen());
                        buffer.flip();
                        // The frame's timestamp becomes the presentation time. The ComBuffer goes
                        // back to the pool right after its bytes are copied.
                        audioDecoder.queueInputBuffer(inIndex, 0, b.getLen(), b.ts, 0);
                        Log.d("cq_mira", "queueInputBuffer success len:" + b.getLen());
                        bufferPool.relBuffer(b);
                        decodeAudioAndPlay(0);
                        if (bufferedAudioQueue.isEmpty()) {
                            audioDecodeHandler.postDelayed(this, 10);
                        } else {
                            audioDecodeHandler.post(this);
                        }
                    } else {
                        Log.d("cq_mira", "dequeueInputBuffer failed");
                        // With no free input slot, it waits up to 10 ms for an output so the
                        // decoder can drain and free a slot, then retries without delay.
                        decodeAudioAndPlay(10000);
                        audioDecodeHandler.post(this);
                    }
                } else {
                    decodeAudioAndPlay(0);
                    audioDecodeHandler.postDelayed(this, 10);
                }
            }
        }
    }

    /**
     * It decodes only while the channel is in MC_RUN_FRONT. In the background it just watches the
     * queue size, and it reposts itself every 10 ms until the channel is dead.
     */
    private class VideoDecoderWorker implements Runnable {

        private boolean isWaitIFrame = false;
        /**
         * Holds the timestamp of the first frame fed to the decoder. Later frames are queued at ts
         * - firstTs, so presentation times start at 0; for example, timestamps 5000 and 5033
         * become 0 and 33.
         */
        private long firstTs = 0 ;
        private boolean firstInFrame = true;

        @Override
        public void run() {
            videoStat.videoLoopCountThisRound++;

            // It does not repost here, so the decode loop ends after the state becomes MC_DEAD.
            if (MCState.MC_DEAD == state) {
                Log.d("cq_mira", "ScreenRenderChannel.run() state = MC_DEAD id:" + getChannelId());
            } else {
                if (state == MCState.MC_RUN_FRONT) {
                    // Drains the whole queue in one pass while input slots are free. It also
                    // re-checks the state so that close() can stop a long drain.
                    while (!bufferedVideoQueue.isEmpty() && state != MCState.MC_DEAD) {
                        // While isWaitIFrame is set, non-key frames at the head are discarded and
                        // a key frame is requested for each one, until a key frame reaches the
                        // head.
                        if(isWaitIFrame) {
                            ComBuffer b = bufferedVideoQueue.peek();
                            if(!Util.isAvcKeyFrame(b)) {
                                bufferPool.relBuffer(bufferedVideoQueue.poll());
                                Log.i(TAG, "run: drop a video when wait IFrame");
                                MiraProxyModule module = CastManager.getMgr().getMiraProxyService().getModule();
                                module.advReqKeyFrame(getChannelId());
                                continue;
                            } else {
                                isWaitIFrame = false;
                                Log.i(TAG, "run: get IFrame now");
                            }
                        }

                        ByteBuffer[] inputBuffers = videoDecoder.getInputBuffers();
                        // A timeout of 0 means it never waits for a slot, so the looper stays
                        // responsive.
                        int inIndex = videoDecoder.dequeueInputBuffer(0);
                        if (inIndex >= 0) {
                            ByteBuffer buffer = inputBuffers[inIndex];
                            buffer.clear();
                            ComBuffer b = bufferedVideoQueue.poll();
                            buffer.put(b.buffer, 0, b.getLen());
                            long ts = b.getTs();

                            // The ComBuffer is returned to the pool as soon as its bytes are in
                            // the codec buffer, and only its timestamp is kept.
                            bufferPool.relBuffer(b);

                            buffer.flip();
                            videoStat.videoFramesQueneToDecodeThisRound++;

                            if(firstInFrame) {
                                firstTs = ts;
                                Log.i(TAG, "run: decode firstInFrame");
                                videoDecoder.queueInputBuffer(inIndex, 0, buffer.limit(), 0, 0);
                                firstInFrame = false;
                            } else {
                                videoDecoder.queueInputBuffer(inIndex, 0, buffer.limit(), ts-firstTs, 0);
                            }


                            // Pulls at most one output, without waiting, after each input so
                            // decoded frames keep pace with the input.
                            decodeVideoAndRender(0);
                        } else {
                            // With no free input slot, it pulls one output and retries in 10 ms.
                            // Returning here gives the looper a chance to process surface
                            // messages.
                            videoStat.videoFramesQueneToDecodeThisRoundFailed++;
                            decodeVideoAndRender(0);
                            videoDecodeHandler.postDelayed(this, 10);
                            return;
                        }
                    }
                    decodeVideoAndRender(0);
                    videoDecodeHandler.postDelayed(this, 10);
                } else {
                    // With no visible surface, more than 120 waiting frames ends the session
                    // through hangup. The worker then stops reposting, and the frames stay queued.
                    if (bufferedVideoQueue.size() > 120) {
                        Log.i(TAG,"run: buffered too many video exit this session");
                        CastManager.getMgr().getMiraProxyService().getModule().hangup(getChannelId());
                    } else {
                        videoDecodeHandler.postDelayed(this, 10);
                    }
                }
            }
        }
    }

    /**
     * Runs on the video decode thread, between worker passes. On a surface change it flushes,
     * stops and releases the current decoder, then creates and configures a new one with the same
     * format and the current surface, and finally switches the channel state.
     */
    private class ScreenRenderChannelHandler extends Handler {
        public ScreenRenderChannelHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == CastManager.MSG_UI_SURFACE_CREATED) {
                if(videoDecoder != null) {
                    Log.i(TAG, "handleMessage MSG_UI_SURFACE_CREATED: start");
                    videoDecoder.flush();
                    videoDecoder.stop();
                    videoDecoder.release();
                    videoDecoder = null;
                    try {
                        videoDecoder = MediaCodec.createDecoderByType("video/avc");
                    } catch (IOException e) {
                        Log.e(TAG, "createDecoder failed" + e.getMessage());
                        // If decoder creation fails, it returns with videoDecoder left null and
                        // without changing the state.
                        return;
                    }
                    videoDecoder.configure(format, surface, null, 0);
                    videoDecoder.start();
                    Log.i(TAG, "handleMessage MSG_UI_SURFACE_CREATED: over");
                }
                // MC_RUN_FRONT lets VideoDecoderWorker feed the decoder and render to the surface.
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
                // MC_RUN_BACK pauses feeding. Frames then accumulate until a surface returns or
                // the 120-frame limit hangs up the session.
                setState(MCState.MC_RUN_BACK);
            }
        }
    }

    /**
     * Counters updated by the input thread, the decode thread and the stat task. The per-round
     * fields are cleared by reset on each stat tick.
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
        public int videoFramesNoOutRounds = 0;

        /**
         * Leaves untouched the totals, videoFramesInBuffer, videoFramesDecodeOutThisRound and
         * videoFramesNoOutRounds, which the stall check needs across ticks.
         */
        void reset() {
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
                ",videoFramesNoOutRounds="+videoFramesNoOutRounds +
                "}";
        }
    }

    /**
     * audioSizeInBuffer counts the PCM bytes currently queued. It is atomic because producers add
     * to it and PcmRender or the drop methods subtract from it on different threads, and the drop
     * decisions read it.
     */
    private class AudioPlayerStatInfo {
        public AtomicInteger audioSizeInBuffer = new AtomicInteger(0);
        public int audioFramesDropThisRound;
        public int audioFramesInputThisRound = 0;
        public int totalAudioFramesInput = 0;
        public int totalAudioFramesOut = 0;
        public int audioFramesOutThisRound = 0;
        public int audioSizeInThisRound = 0;
        public int audioSizeOutThisRound = 0;
        public int audioFramesInBuffer = 0;
        public int dropAudioSizeThisRound = 0;
        public int lastRoundAudioFramesInBuffer;

        /**
         * Clears only the per-round counters. The totals, audioSizeInBuffer and the two
         * buffered-frame counts are kept.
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
                 (audioPlayer != null ?  ", playerRate=" + audioPlayer.getPlaybackRate():"") +
                '}';
        }

        public AudioPlayerStatInfo() {
            audioSizeInBuffer.set(0);
            dropAudioSizeThisRound = 0;
            lastRoundAudioFramesInBuffer = 0;
        }

    }

    private int dumpVideoNums = 1;

    /**
     * Only creates the queues and the buffer pool. Codecs, players and threads are created later
     * by open, notifyTrackCodecInfo or setTrackCodecInfo.
     */
    public MiraRenderChannel(MediaChannelInfo mediaInfo) {
        super(mediaInfo);
        videoDecoder = null;
        audioDecoder = null;
        audioPlayer = null;
        audioInfo = null;
        videoInfo = null;
        bufferedVideoQueue = new ConcurrentLinkedQueue<>();
        bufferedPcmAudioQueue = new ConcurrentLinkedQueue<>();
        bufferedAudioQueue = new ConcurrentLinkedQueue<>();
        bufferPool = new ComBufferPool();

        // Every gap slot starts just above the limit, so canDropSomeAudio stays false for at least
        // the first five stat ticks.
        for(int i=0; i<MAX_GAP_STATE_ROUND_NUM; i++) {
            gapSizeStateArray[i] = MAX_GAP_STATE_ROUND_SIZE_LIMIT+1;
        }

        Log.d("cq_mira", "AudioVideoChannel constructor");
    }

    /**
     * Chooses the setup by audio codec type. Type 101 builds the AAC decoder and player, type 100
     * builds the PCM player, and any other type opens the video decoder and the optional stat
     * timer. It returns whether the chosen setup succeeded.
     */
    @Override
    public boolean open() {

        boolean ret = false;
        if (getMediaInfo().getAudioTrack().getAudioCodecType() == 101) {
            ret = createAacPlayer();
        } else if (getMediaInfo().getAudioTrack().getAudioCodecType() == 100) {
            ret = createPcmPlayer();
        } else {
            if(MediaConfHelper.getInstance().isEnableChannelStat()) {
                timer = new Timer();
                // The first run comes after 1000 ms, and later runs come every 1000 ms.
                timer.schedule(new ChannelStatTask(), 1000, 1000);
            }
            ret = openMediaCodecDecoder();
        }

        return ret;
    }

    /**
     * creates the H.264 decoder and starts the video decode thread
     */
    public boolean openMediaCodecDecoder() {
        // Returns false if the decoder cannot be created. Otherwise it configures the decoder with
        // the current surface, which may still be null, and starts the decode loop.
        boolean ret = false;

        Log.i(TAG, "openMediaCodecDecoder: now");

        try {
            videoDecoder = MediaCodec.createDecoderByType("video/avc");
        } catch (IOException e) {
            Log.e(TAG, "createDecoder failed" + e.getMessage());
            return ret;
        }

        if (videoDecoder == null) {
            Log.e(TAG, "Can't find video info!");
            return ret;
        } else {
            // The decoder is always configured for 1920x1080. The real picture size reaches the UI
            // later through INFO_OUTPUT_FORMAT_CHANGED and VideoSizeEvent.
            format = MediaFormat.createVideoFormat("video/avc", 1920, 1080);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 446859);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            Log.i(TAG, "videoDecoder before configure");
            videoDecoder.configure(format, surface, null, 0);
            Log.i(TAG, "videoDecoder.configure");

            if(surface != null) {
                videoDecoder.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                Log.d(TAG, "videoDecoder.setVideoScalingMode");
            }

            // The decoder is started and videoInfo is created before the worker is posted, because
            // the first pass calls dequeueInputBuffer and decodeVideoAndRender right away.
            videoDecoder.start();

            videoInfo = new MediaCodec.BufferInfo();
            videoDecodeThread = new HandlerThread("ScreenRender_" + getChannelId());
            videoDecodeThread.start();
            videoDecodeHandler = new ScreenRenderChannelHandler(videoDecodeThread.getLooper());
            videoDecoderWorker = new VideoDecoderWorker();
            videoDecodeHandler.post(videoDecoderWorker);

            ret = true;
        }


        return ret;
    }

    /**
     * video only
     */
    @Override
    public void setSurface(Surface surface) {
        // Always records the surface. Unless the channel is dead, it asks the decode thread to
        // rebuild the decoder: a null surface sends DESTROYED and leads to MC_RUN_BACK, and a
        // non-null one sends CREATED and leads to MC_RUN_FRONT. Before the decode thread exists,
        // the stored surface is simply used by configure later.
        Log.i("cq_mira", "setSurface surface:" + surface);
        this.surface = surface;

        if (MCState.MC_DEAD != state) {
            Message msg = new Message();
            msg.what = this.surface == null ? CastManager.MSG_UI_SURFACE_DESTROYED : CastManager.MSG_UI_SURFACE_CREATED;
            if (videoDecodeHandler != null) {
                videoDecodeHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Discards PCM from the head of the queue until no more than 48000 bytes remain. For example,
     * 100000 bytes in 4000-byte chunks drops 13 chunks and leaves exactly 48000. Dropped chunks
     * count as output so the totals stay balanced.
     */
    private void dropTooOldAudio() {
        int dropNum = 0;
        while (!bufferedPcmAudioQueue.isEmpty() && audioStat.audioSizeInBuffer.get() > MAX_BUFFERED_AUDIO_SIZE_FOR_MIRROR_AFTERDROP) {
            ComBuffer buf = bufferedPcmAudioQueue.poll();
            audioStat.totalAudioFramesOut++;
            audioStat.audioFramesDropThisRound++;
            audioStat.dropAudioSizeThisRound += buf.getLen();
            audioStat.audioSizeInBuffer.addAndGet(buf.getLen() * -1);
            bufferPool.relBuffer(buf);
            dropNum++;
        }
        Log.w("CHANNEL_STATE", "dropTooOldAudio: dropAudio num:" + dropNum + " channel:" + getChannelId());
    }

    /**
     * Discards PCM from the head until at least 9600 bytes are gone or the queue is empty. For
     * example, with 4000-byte chunks it drops 3 chunks: 8000 bytes is still below 9600, and 12000
     * stops the loop.
     */
    private void dropSomeTooOldAudio() {
        int dropSize = 0;
        int dropNum = 0;
        while (!bufferedPcmAudioQueue.isEmpty() && dropSize < MAX_GAP_STATE_ROUND_SIZE_LIMIT) {
            ComBuffer buf = bufferedPcmAudioQueue.poll();
            audioStat.totalAudioFramesOut++;
            audioStat.audioFramesDropThisRound++;
            audioStat.dropAudioSizeThisRound += buf.getLen();
            audioStat.audioSizeInBuffer.addAndGet(buf.getLen() * -1);
            dropSize += buf.getLen();
            bufferPool.relBuffer(buf);
            dropNum++;
        }
        Log.w("CHANNEL_STATE", "dropSomeTooOldAudio: dropAudio num:" + dropNum + " channel:" + getChannelId());
    }

    /**
     * Prefers the crop rectangle, whose bounds are inclusive, hence the +1; for example, crop-left
     * 0 and crop-right 1919 give 1920. It falls back to KEY_WIDTH and returns 0 if neither is
     * present.
     */
    private int getWidthFromMediaFormat(MediaFormat format) {
        int width = 0;
        if (format.containsKey("crop-right") && format.containsKey("crop-left")) {
            int crop_right = format.getInteger("crop-right");
            int crop_left = format.getInteger("crop-left");
            width = crop_right + 1 - crop_left;
        } else if(format.containsKey(MediaFormat.KEY_WIDTH)) {
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            Log.d("cq_mira", "onOutputFormatChanged format width = " + width + " format:" + format.toString());
        }
        return width;
    }

    /**
     * Works the same way as the width, using crop-top and crop-bottom; for example, 0 and 1079
     * give 1080. It returns 0 if no height information is present.
     */
    private int getHeightFromMediaFormat(MediaFormat format) {
        int height = 0;
        if (format.containsKey("crop-top") && format.containsKey("crop-bottom")) {
            int crop_top = format.getInteger("crop-top");
            int crop_bottom = format.getInteger("crop-bottom");
            height = crop_bottom + 1 - crop_top;
        } else if(format.containsKey(MediaFormat.KEY_HEIGHT)) {
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
            Log.d("cq_mira", "onOutputFormatChanged format width = " + height + " format:" + format.toString());
        }
        return height;
    }

    private  boolean firstDecodeOut = true;
    /**
     * Pulls at most one decoded output, waiting up to timeOutUs. Every caller here passes 0, so it
     * never blocks the decode thread.
     */
    private void decodeVideoAndRender(long timeOutUs) {
        videoDecoder.getOutputBuffers();

        int outIndex = videoDecoder.dequeueOutputBuffer(videoInfo, timeOutUs);
        switch (outIndex) {
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                Log.d("cq_mira", "INFO_OUTPUT_BUFFERS_CHANGED");
                videoDecoder.getOutputBuffers();
                break;
            // Reports the cropped output size to the UI through EventBus each time the decoder
            // announces a new format.
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                MediaFormat format = videoDecoder.getOutputFormat();
                Log.d("cq_mira", "New format 2" + format);
                VideoSizeEvent event = new VideoSizeEvent(channelId, getWidthFromMediaFormat(format), getHeightFromMediaFormat(format));
                EventBus.getDefault().post(event);
                break;
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                break;
            default:
                if(firstDecodeOut) {
                    firstDecodeOut = false;
                    Log.i(TAG, "decodeVideoAndRender first out frame input num:"+videoStat.totalVideoFramesInput);
                }
                // the more frames are waiting, the more decoded frames are skipped instead of rendered
                int bufferVedioSize = bufferedVideoQueue.size();
                // Because nextInt() can be negative, x % n == 1 holds for about 1 in 2n values.
                // Above 30 waiting frames, about 1 in 8 frames is rendered; from 25 to 30, about 1
                // in 4 is skipped; from 12 to 24, about 1 in 6; from 6 to 11, about 1 in 8; below
                // 6, every frame is rendered. A render request shows the frame only in
                // MC_RUN_FRONT.
                if(bufferVedioSize > 30) {
                    if(random.nextInt() % 4 == 1) {
                        videoStat.videoFramesRenderThisRound++;
                        videoDecoder.releaseOutputBuffer(outIndex, state == MCState.MC_RUN_FRONT ? true : false);
                    } else {
                        videoStat.videoFramesRenderFailedThisRound++;
                        videoDecoder.releaseOutputBuffer(outIndex, false);
                    }
                } else if( bufferVedioSize >= 25) {
                    if(random.nextInt() % 2 == 1) {
                        videoStat.videoFramesRenderFailedThisRound++;
                        videoDecoder.releaseOutputBuffer(outIndex, false);
                    } else {
                        videoStat.videoFramesRenderThisRound++;
                        videoDecoder.releaseOutputBuffer(outIndex, state == MCState.MC_RUN_FRONT ? true : false);
                    }
                } else if( bufferVedioSize >= 12) {
                    if(random.nextInt() % 3 == 1) {
                        videoStat.videoFramesRenderFailedThisRound++;
                        videoDecoder.releaseOutputBuffer(outIndex, false);
                    } else {
                        videoStat.videoFramesRenderThisRound++;
                        videoDecoder.releaseOutputBuffer(outIndex, state == MCState.MC_RUN_FRONT ? true : false);
                    }
                } else if( bufferVedioSize >= 6) {
                    if(random.nextInt() % 4 == 1) {
                        videoStat.videoFramesRenderFailedThisRound++;
                        videoDecoder.releaseOutputBuffer(outIndex, false);
                    } else {
                        videoStat.videoFramesRenderThisRound++;
                        videoDecoder.releaseOutputBuffer(outIndex, state == MCState.MC_RUN_FRONT ? true : false);
                    }
                } else {
                    videoStat.videoFramesRenderThisRound++;
                    videoDecoder.releaseOutputBuffer(outIndex, state == MCState.MC_RUN_FRONT ? true : false);
                }
               // Every real output buffer is counted, whether shown or skipped, so the stall check
               // in the stat task sees any decoder output.
               videoStat.videoFramesOutThisRound++;
               videoStat.totalVideoFramesOut++;

                break;
        }

    }


    /**
     * Pulls at most one PCM output and copies it into a pooled ComBuffer with timestamp 0. It then
     * appends the buffer to the PCM queue, adds its size to the backlog and wakes PcmRender.
     */
    private void decodeAudioAndPlay(long timeOutUs) {
        ByteBuffer[] outputBuffers = audioDecoder.getOutputBuffers();

        int outIndex = audioDecoder.dequeueOutputBuffer(audioInfo, timeOutUs);
        switch (outIndex) {
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                Log.d("cq_mira", "decodeAudioAndPlay INFO_OUTPUT_BUFFERS_CHANGED");
                audioDecoder.getOutputBuffers();
                break;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                Log.d("cq_mira", "decodeAudioAndPlay New format " + audioDecoder.getOutputFormat());
                break;
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                break;
            default:
                if (audioInfo.size > 0) {
                    ByteBuffer buffer = outputBuffers[outIndex];
                    ComBuffer pcmBuf = bufferPool.reqBuffer(audioInfo.size);
                    // The copy length is the size the codec reported, so the pooled buffer must be
                    // requested with that same size.
                    buffer.get(pcmBuf.getBuffer(), 0, audioInfo.size);
                    buffer.clear();
                    pcmBuf.setLen(audioInfo.size);
                    pcmBuf.setTs(0);
                    audioStat.audioFramesInputThisRound++;
                    audioStat.audioSizeInThisRound += audioInfo.size;
                    audioStat.audioSizeInBuffer.addAndGet(audioInfo.size);
                    audioStat.totalAudioFramesInput++;
                    bufferedPcmAudioQueue.offer(pcmBuf);
                    try {
                        // The signal is sent under audioLock. PcmRender checks the queue under the
                        // same lock before awaiting, so this wake-up cannot be lost.
                        audioLock.lock();
                        audioCond.signal();
                    } finally {
                        audioLock.unlock();
                    }
                    Log.i(TAG, "render audio to player len:" + audioInfo.size);
                }
                // Every real output index is released, including empty ones, so the decoder does
                // not run out of output buffers.
                audioDecoder.releaseOutputBuffer(outIndex, false);
                break;
        }

    }

    /**
     * AAC decoder plus PCM player
     */
    private boolean createAacPlayer() {
        // Configures the AAC decoder at 48000 Hz stereo without codec-specific data, creates the
        // stereo 16-bit player and starts PcmRender. Feeding the decoder starts only when
        // setTrackCodecInfo supplies the codec data and starts AudioDecoderAndRender.
        boolean result = true;
        try {
            audioDecoder = MediaCodec.createDecoderByType("audio/mp4a-latm");
        } catch (IOException e) {
            Log.e(TAG, "createaudioDecoder failed" + e.getMessage());
            return false;
        }

        if (audioDecoder == null) {
            Log.e(TAG, "Can't find audio info!");
            return false; // 当该音频mime解码器不存在，则直接返回
        }

        // 创建一个解码format，并设置相应属性， 初始化音频解码器
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm",48000, 2);
        audioDecoder.configure(format, null, null, 0);
        audioDecoder.start();
        ByteBuffer[] codecInputBuffers = audioDecoder.getInputBuffers();
        // 创建一个AudioTrack对象，用于播放PCM音频数据
        int SAMPLE_RATE = 48000; // Hz
        // The player buffer is twice the platform minimum for 48000 Hz stereo 16-bit output.
        int outputBufsize = 2* AudioTrack.getMinBufferSize(SAMPLE_RATE,
            AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        Log.e("cq_mira", "audioDecoder! getInputBuffers size:" + codecInputBuffers.length + " minSize:" + outputBufsize);
        audioPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
            AudioFormat.ENCODING_PCM_16BIT, outputBufsize, AudioTrack.MODE_STREAM);
        // 开始播放音频解码后的PCM数据
        audioPlayer.play();
        // decodeAudioAndPlay needs this BufferInfo, so it must exist before any AAC decoding pass
        // runs.
        audioInfo = new MediaCodec.BufferInfo();
        audioThread = new WorkThread("channel_pcm_audio_"+getChannelId());
        audioThread.start();
        audioRunner = new PcmRender();
        audioHandler = new WorkHandler(audioThread.getLooper());
        audioHandler.post(audioRunner);

        return result;

    }

    /**
     * pcm audio render
     */
    private boolean createPcmPlayer() {
        // Plays incoming PCM directly at the track's sample rate, assuming stereo 16-bit samples
        // and using the minimum buffer size. No decoder is involved, and PcmRender is started as
        // for AAC.
        AudioTrackInfo ainfo = getMediaInfo().getAudioTrack();
        int minSize = AudioTrack.getMinBufferSize(ainfo.getSampleRate(), AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        audioPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, ainfo.getSampleRate(), AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
        audioPlayer.play();
        audioThread = new WorkThread("channel_pcm_audio_"+getChannelId());
        audioThread.start();
        audioRunner = new PcmRender();
        audioHandler = new WorkHandler(audioThread.getLooper());
        audioHandler.post(audioRunner);

        return true;

    }

    @Override
    public void notifyTrackCodecInfo(int trackId, AudioTrackInfo audioTrackInfo) {
        // Stores the new track description, then builds the matching audio path for type 101 or
        // type 100. For any other type, the information is only stored.
        getMediaInfo().setAudioTrack(audioTrackInfo);
        Log.i(TAG, "notifyTrackCodecInfo audio:" + audioTrackInfo.toString());
        if (getMediaInfo().getAudioTrack().getAudioCodecType() == 101) {
            createAacPlayer();
        } else if (getMediaInfo().getAudioTrack().getAudioCodecType() == 100) {
            createPcmPlayer();
        }
    }

    @Override
    public void onFrame(int frameLen, int w, int h) {

    }

    @Override
    public void onAudioFrame(ComBuffer data) {
        // Raw PCM frames go to the PCM queue and AAC frames to the AAC decode queue. Other frames
        // go straight back to the pool because this path does not use them.
        if (getMediaInfo().getAudioTrack().getAudioCodecType() == 100) {
            // Type 100 frames need no decoding. They are queued for PcmRender, counted into the
            // byte backlog, and PcmRender is woken under the lock.
            bufferedPcmAudioQueue.offer(data);
            latestAudioTs = data.getTs();
            audioStat.audioFramesInputThisRound++;
            audioStat.audioSizeInThisRound += data.getLen();
            audioStat.audioSizeInBuffer.addAndGet(data.getLen());
            audioStat.totalAudioFramesInput++;
            try {
                audioLock.lock();
                audioCond.signal();
            } finally {
                audioLock.unlock();
            }
        } else if (getMediaInfo().getAudioTrack().getAudioCodecType() == 101) {
            // AAC frames are only queued. AudioDecoderAndRender polls this queue every 10 ms, so
            // no signal is needed.
            bufferedAudioQueue.offer(data);
        } else {
            bufferPool.relBuffer(data);
        }
    }

    private long latestAudioTs = 0;

    private void dumpVideoStream(ComBuffer data) {
        if (dumpVideoNums > 0) {
            dumpVideoNums--;
        }
    }

    @Override
    public void onVideoFrame(ComBuffer data) {
        // The channel takes ownership of the buffer. It returns to the pool when the decode worker
        // consumes it.
        bufferedVideoQueue.offer(data);
        videoStat.videoFramesInputThisRound++;
        videoStat.totalVideoFramesInput++;
    }

    @Override
    public ComBuffer reqBuffer(int size) {
        // Producers take their frame buffers from this channel's pool, so the relBuffer calls in
        // the workers return them to the same pool.
        return bufferPool.reqBuffer(size);
    }

    @Override
    public void setTrackCodecInfo(byte[] data, int trackId, String metaDscp) {
        Log.i(TAG,"setTrackCodecInfo trackId:"+trackId+" metaDscp:"+metaDscp);
        // Only track 1 is handled. The codec data plus one trailing zero byte goes into a 5-byte
        // buffer, so data must be at most 4 bytes, or put throws BufferOverflowException.
        if (trackId == 1) {
            final int SAMPLERATE = 48000;
            MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm",SAMPLERATE, 2);
            ByteBuffer bb = ByteBuffer.allocate(5); //please set the size of Bytebuffer with the count of bytes which you want to read from outside.
            bb.put(data);
            bb.put((byte) 0);
            bb.flip();
            Log.i(TAG,"conf aac codec:"+bb+" metaDscp:"+metaDscp);
            // metaDscp is used directly as the MediaFormat key for the codec data.
            format.setByteBuffer(metaDscp, bb);
            // The existing decoder is reconfigured only if it already exists. The decode thread is
            // started in either case.
            if (audioDecoder != null) {
                audioDecoder.stop();   //reconfigure if yours decoder is already initialized
                audioDecoder.configure(format, null, null, 0);
                audioDecoder.start();
            }

            audioDecodeThread = new WorkThread("channel_audio_decode_"+getChannelId());
            audioDecodeThread.start();
            audioDecodeRunner = new AudioDecoderAndRender();
            audioDecodeHandler = new WorkHandler(audioDecodeThread.getLooper());
            audioDecodeHandler.post(audioDecodeRunner);
            Log.i(TAG,"conf aac codec success:"+bb+" metaDscp:"+metaDscp);
        }
    }

    short last_cursor_x = -1;
    short last_cursor_y = -1;

    @Override
    public void hindCursor() {
        EventBus.getDefault().post(new MouseEvent(false, getChannelId(), 1));
    }

    @Override
    public void updateCursorShape(byte[] pngData) {
        // Empty data is ignored, so the previous cursor bitmap stays in use.
        if (pngData.length == 0) {
            return;
        }
        // The bitmap is kept so later position updates can carry the current shape. BitmapFactory
        // returns null for data it cannot decode.
        bmp = BitmapFactory.decodeByteArray(pngData, 0, pngData.length);
        EventBus.getDefault().post(new MouseEvent(bmp, getChannelId(), 2));
    }

    @Override
    public void updateCursorPos(short x, short y) {
        // Carries the last decoded shape, which is null until a shape has been received.
        EventBus.getDefault().post(new MouseEvent(bmp, x, y, getChannelId(), 3));
    }
    
    private Bitmap bmp;


    /**
     * close() calls this after setting MC_DEAD, so a running drain loop stops. It quits the looper
     * and joins the thread before flushing and releasing the decoder, so the decoder is never
     * released while a worker pass is using it.
     */
    void closeMediaCodecDecoder() {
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


    @Override
    public void close() {
        // Teardown order: stop the stat timer, mark the channel dead, stop video, then stop the
        // AAC decode thread, and finally wake and stop PcmRender before releasing the player.
        Log.d("cq_mira", "MiraRenderChannel close() id:" + getChannelId());
        if(timer != null) {
            timer.cancel();
            timer = null;
        }

        // Must come before any join. Every worker loop and PcmRender's wait condition check this
        // state to exit.
        setState(MCState.MC_DEAD);

        closeMediaCodecDecoder();

        // The AAC decoder is released only after its thread has finished, so no pass can still be
        // using it.
        if (audioDecodeThread != null) {
            audioDecodeHandler.post(audioDecodeRunner);
            audioDecodeThread.quit();
            try {
                audioDecodeThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (audioDecoder != null) {
                audioDecoder.stop();
                audioDecoder.release();
                audioDecoder = null;
            }
        }

        if(audioThread != null) {
            // Wakes PcmRender if it is blocked in await so it can see MC_DEAD. Because the state
            // is set first and PcmRender checks it under this lock, a wait that starts after this
            // signal is skipped.
            try {
                audioLock.lock();
                audioCond.signal();
            } finally {
                audioLock.unlock();
            }

            audioThread.quit();
            try {
                audioThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Releases the player only if PcmRender has not already released it and set it to null
            // on its exit path.
            if (audioPlayer != null) {
                audioPlayer.stop();
                audioPlayer.release();
                audioPlayer = null;
                Log.d("cq_mira", "MiraRenderChannel audioPlayer release "+getChannelId());
            }
        }



        Log.d("cq_mira", "MiraRenderChannel close()");


        Log.i(TAG, "MiraRenderChannel close: ");
    }

    /**
     * Each pass waits under audioLock until PCM is queued, then drains the queue. Based on the
     * byte backlog it either writes chunks to the player or drops old ones, then reposts itself
     * with no delay while the channel is alive.
     */
    private class PcmRender implements Runnable {
        @Override
        public void run() {
            if (MCState.MC_DEAD == state) {

                if (audioPlayer != null) {
                    audioPlayer.stop();
                    audioPlayer.release();
                    audioPlayer = null;
                }

                Log.d("cq_mira", "PcmRender exit channel:" + getChannelId());
            } else {
                try {
                    audioLock.lock();
                    // Waits with no timeout, and only while the channel is alive and no PCM is
                    // queued. Both are checked under the lock, so an earlier signal is not lost.
                    if (state != MCState.MC_DEAD && bufferedPcmAudioQueue.isEmpty()) {
                        audioCond.await();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    audioLock.unlock();
                }

                while (!bufferedPcmAudioQueue.isEmpty() && state != MCState.MC_DEAD) {
                    // A backlog of 96000 bytes or more, with dropping enabled, drops the oldest
                    // PCM down to 48000 bytes. It then forbids partial drops and refills the gap
                    // ring, so five calm stat ticks are needed before the next partial drop.
                    if(audioStat.audioSizeInBuffer.get() >= MAX_BUFFERED_AUDIO_SIZE_FOR_MIRROR && MediaConfHelper.getInstance().isEnableChannelDropAudio()) {
                        dropTooOldAudio();
                        canDropSomeAudio = false;
                        for(int i=0; i<MAX_GAP_STATE_ROUND_NUM; i++) {
                            gapSizeStateArray[i] = MAX_GAP_STATE_ROUND_SIZE_LIMIT+1;
                        }
                    } else if(audioStat.audioSizeInBuffer.get() > MAX_AVSYNC_LIMIT_SIZE
                            && canDropSomeAudio
                            && MediaConfHelper.getInstance().isEnableChannelDropAudio()) {
                        dropSomeTooOldAudio();
                        canDropSomeAudio = false;
                        for(int i=0; i<MAX_GAP_STATE_ROUND_NUM; i++) {
                            gapSizeStateArray[i] = MAX_GAP_STATE_ROUND_SIZE_LIMIT+1;
                        }
                    } else {
                        ComBuffer buffer = bufferedPcmAudioQueue.poll();
                        // In stream mode AudioTrack.write blocks until the data is accepted, which
                        // paces this loop to the playback rate.
                        audioPlayer.write(buffer.getBuffer(), 0, buffer.getLen());
                        audioStat.totalAudioFramesOut++;
                        audioStat.audioFramesOutThisRound++;
                        audioStat.audioSizeOutThisRound += buffer.getLen();
                        audioStat.audioSizeInBuffer.addAndGet(-1 * buffer.getLen());
                        bufferPool.relBuffer(buffer);
                    }
                }

                // The pass is reposted without delay, because the await at the top of the next
                // pass blocks when there is no PCM.
                if (state != MCState.MC_DEAD) {
                    if(audioHandler != null) {
                        audioHandler.post(this);
                    }
                } else {
                    if (audioPlayer != null) {
                        audioPlayer.stop();
                        audioPlayer.release();
                        audioPlayer = null;
                    }
                    Log.d("cq_mira", "PcmRender exit channel:" + getChannelId());
                }
            }
        }
    }

}
