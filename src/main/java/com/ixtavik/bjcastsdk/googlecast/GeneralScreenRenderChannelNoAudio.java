/*
 * Receives compressed video frames for one cast channel, queues them and feeds them to an Android
 * MediaCodec decoder that draws straight to a Surface, with no audio path. onVideoFrame queues
 * frames on the caller's thread. A worker Runnable on a dedicated HandlerThread drains that queue
 * into decoder input buffers and releases output buffers, randomly dropping more frames as the
 * backlog grows. Surface created and destroyed messages run on the same thread, so codec access
 * stays on one thread; each message rebuilds the decoder. Rotation, video size and cursor changes
 * are posted as EventBus events. open must succeed before anything is decoded, and close stops the
 * thread before it releases the decoder.
 */
package com.ixtavik.bjcastsdk.googlecast;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.ixtavik.bjcastsdk.event.MouseEvent;
import com.ixtavik.bjcastsdk.event.VideoRotateEvent;
import com.ixtavik.bjcastsdk.event.VideoSizeEvent;
import com.ixtavik.bjcastsdk.util.UtilTool;
import com.ixtavik.cbox.module.ComBuffer;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.cbox.module.Util;
import com.ixtavik.cbox.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.greenrobot.eventbus.EventBus;

public class GeneralScreenRenderChannelNoAudio extends MediaChannelWrapper {
    private static final String TAG = "GeneralChannel";
    private MediaCodec videoDecoder = null;
    private Handler videoDecodeHandler = null;  //video decode & ui render
    /**
     * The single worker instance; it re-posts itself every 10 ms, and the surface handler casts it
     * to reset its key-frame gate after rebuilding the decoder.
     */
    private Runnable videoDecoderWorker = null;


    /**
     * Last cursor bitmap decoded by updateCursorShape, reused by updateCursorPos so move events
     * carry the current shape.
     */
    private Bitmap bmp;

    public GeneralScreenRenderChannelNoAudio(MediaChannelInfo info) {
        super(info);
    }


    /**
     * Reused for every dequeueOutputBuffer call; it is created in openMediaCodecDecoder, so
     * decoding can only run after open.
     */
    private MediaCodec.BufferInfo info = null;
    private HandlerThread videoDecodeThread = null;
    private static final int[] samplingFreq = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000};
    /**
     * Filled by onVideoFrame and drained only by the worker on the decode thread; its size also
     * sets the frame-drop rate in decodeVideoAndRender.
     */
    private ConcurrentLinkedQueue<ComBuffer> bufferedVideoQueue = new ConcurrentLinkedQueue<>();
    /**
     * Counters updated on both threads as frames enter, are queued to the decoder and are rendered
     * or dropped.
     */
    private VideoStatInfo videoStat = new VideoStatInfo();
    private int aacprofile = 2;
    private int aacsample_rate = 3;
    private int aacchannel = 2;
    private int opussample_rate = 48000;
    private int opuschannel = 2;//channel num
    private MediaFormat format = null;
    /**
     * Seeded from the clock; used only to pick which output frames to drop under backlog.
     */
    private Random random = new Random(System.currentTimeMillis());
    private int[] gapSizeStateArray = new int[MAX_GAP_STATE_ROUND_NUM];
    private int gapCount = 0;

    private static final int MAX_GAP_STATE_ROUND_NUM = 5;
    private static final int MAX_GAP_STATE_ROUND_SIZE_LIMIT = 9600;
    /**
     * MIME type chosen in openMediaCodecDecoder and reused whenever the surface handler recreates
     * the decoder.
     */
    private String VIDEO_DECODER_TYPE = "";
    /**
     * Written on the decode thread by the surface handler and read by onVideoFrame, which discards
     * incoming frames while it is true.
     */
    private boolean isSufaceDestory = false;
    /**
     * Stays -1 until the decoder first reports an output format change.
     */
    private int videoWidth = -1;
    private int videoHeight = -1;
    private boolean firstDecodeOut = true;
    private static final int MAX_AVSYNC_LIMIT_SIZE = 38400;
    private java.util.Timer timer = null;

    private int videoRotate = 0;
    private boolean hasHead = false;

    /**
     * Posts a rotate event only when the angle differs from the stored one, so repeated calls with
     * the same angle stay silent.
     */
    @Override
    public void rotate(int angle) {
        if (getVideoRotate() != angle) {
            Log.i(TAG, "set rotate: angle:" + angle);
            videoRotate = angle;
            VideoRotateEvent videoRotateEvent = new VideoRotateEvent(channelId,angle);
            EventBus.getDefault().post(videoRotateEvent);
        }
    }

    /**
     * Below KITKAT this returns true without creating a decoder or thread, so the channel reports
     * success but never decodes.
     */
    public boolean openMediaCodecDecoder() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return true;
        }
        int videoCodecType = getMediaInfo().getVideoTrack().getVideoCodecType();
        // Track codec type 2 selects VP8 and type 1 selects AVC.
        if (videoCodecType == 2) {
            VIDEO_DECODER_TYPE = "video/x-vnd.on2.vp8";
        } else if (videoCodecType == 1) {
            VIDEO_DECODER_TYPE = "video/avc";
        }
        try {
            videoDecoder = MediaCodec.createDecoderByType(VIDEO_DECODER_TYPE);
        } catch (IOException e) {
            Log.e(TAG, "createDecoder failed" + e.getMessage());
            return false;
        }

        if (videoDecoder == null) {
            Log.e(TAG, "Can't find video info!");
            return false;
        }

        // 1920x1080 is only the configure-time size; the real frame size is read from the output
        // format in decodeVideoAndRender.
        format = MediaFormat.createVideoFormat(VIDEO_DECODER_TYPE, 1920, 1080);
        try {
            // surface may still be null here; the scaling mode is applied only when a surface
            // exists.
            videoDecoder.configure(format, surface, null, 0);
            Log.d(TAG, "videoDecoder.configure");
            if (null != surface) {
                videoDecoder.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                Log.d(TAG, "videoDecoder.setVideoScalingMode");
            }
            videoDecoder.start();

            info = new MediaCodec.BufferInfo();

            // The thread and handler are created only after the decoder has started, so the worker
            // never sees an unstarted codec; surface messages use the same looper and so run
            // serially with it.
            videoDecodeThread = new HandlerThread("ScreenRender_" + getChannelId());
            videoDecodeThread.start();
            videoDecodeHandler = new ScreenRenderChannelHandler(videoDecodeThread.getLooper());
            videoDecoderWorker = new VideoDecoderWorker();
            videoDecodeHandler.post(videoDecoderWorker);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    void closeMediaCodecDecoder() {
        if (Util.getApiLevel() < Build.VERSION_CODES.KITKAT) {
            return;
        }

        if (null != videoDecodeThread) {
            videoDecodeHandler.post(videoDecoderWorker);
            // quit then join waits for the decode thread to end, so the worker and surface handler
            // cannot touch the codec while it is flushed and released below.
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
            // flush and stop can throw IllegalStateException when the codec is not executing;
            // release still runs either way.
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

    @Override
    public boolean open() {
        return openMediaCodecDecoder();
    }

    @Override
    public void close() {
        super.close();
        Log.i(TAG, "GLScreenRenderChannel close: start");
        // MC_DEAD is set before teardown so any later worker run returns at once and setSurface
        // stops sending messages.
        setState(MCState.MC_DEAD);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        closeMediaCodecDecoder();
        Log.i(TAG, "GLScreenRenderChannel close: end");
    }


    @Override
    public void setMute() {
        super.setMute();
    }

    @Override
    public void setUnmute() {
        super.setUnmute();
    }

    /**
     * Crop bounds are inclusive, so width is right + 1 - left; left 0 and right 1919 give 1920.
     * Without crop keys it falls back to KEY_WIDTH, and to 0 if neither is present.
     */
    private int getWidthFromMediaFormat(MediaFormat mediaFormat) {
        int width = 0;
        if (mediaFormat.containsKey("crop-right") && mediaFormat.containsKey("crop-left")) {
            width = mediaFormat.getInteger("crop-right") + 1 - mediaFormat.getInteger("crop-left");
        }
        // Use the width, if the crop infomation are not set.
        else if (mediaFormat.containsKey(MediaFormat.KEY_WIDTH)) {
            width = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
            Log.d(TAG, "onOutputFormatChanged format width = " + width +" format:"+mediaFormat.toString());
        }

        return width;
    }

    /**
     * Same rule for height: top 0 and bottom 1079 give 1080; falls back to KEY_HEIGHT, else 0.
     */
    private int getHeightFromMediaFormat(MediaFormat mediaFormat) {
        int height = 0;
        if (mediaFormat.containsKey("crop-top") && mediaFormat.containsKey("crop-bottom")) {
            height = mediaFormat.getInteger("crop-bottom") + 1 - mediaFormat.getInteger("crop-top");
        }
        // Use the height, if the crop infomation are not set.
        else if (mediaFormat.containsKey(MediaFormat.KEY_HEIGHT)) {
            height = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
            Log.d(TAG, "onOutputFormatChanged format width = " + height +" format:"+mediaFormat.toString());
        }

        return height;
    }

    /**
     * One pass that handles at most one output buffer; every call here passes timeout 0, so it
     * never blocks the decode thread.
     */
    private void decodeVideoAndRender(long timeout) {
        ByteBuffer[] outBuffers = null;
        try {
            outBuffers = videoDecoder.getOutputBuffers();
        } catch (Exception e) {
            e.printStackTrace();
        }

        int outputIndex = 0;
        try {
            // IllegalStateException here ends the pass quietly.
            outputIndex = videoDecoder.dequeueOutputBuffer(info, timeout);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return;
        }

        switch (outputIndex) {
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED: {
                Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                try {
                    videoDecoder.getOutputBuffers();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
                Log.d(TAG, "New format " + videoDecoder.getOutputFormat());
                MediaFormat mediaFormat = videoDecoder.getOutputFormat();
                videoWidth = getWidthFromMediaFormat(mediaFormat);
                videoHeight = getHeightFromMediaFormat(mediaFormat);
                // In full-screen mode the reported size becomes the screen size when video and
                // screen share orientation: 1280x720 on a 1920x1080 screen reports 1920x1080,
                // while 720x1280 on that screen keeps its own size. A ratio of exactly 1 matches
                // neither test.
                if (BJCastSdk.getInstance().getConfigurations().isFullScreenEnable()) {
                    int[] widthandHight = UtilTool.getInstance().getScreenResolutionWidthandHight();
                    if ((videoWidth / (float)videoHeight > 1 && widthandHight[0] / (float) widthandHight[1] > 1) || (videoWidth / (float)videoHeight <1 && widthandHight[0] / (float) widthandHight[1] < 1)){
                        videoWidth = widthandHight[0];
                        videoHeight = widthandHight[1];
                    }
                }
                // Listeners get the size on every format change, not just the first.
                VideoSizeEvent event = new VideoSizeEvent(channelId, videoWidth, videoHeight);
                EventBus.getDefault().post(event);
                break;
            }
            case MediaCodec.INFO_TRY_AGAIN_LATER: {
                break;
            }
            default: {
                if (outBuffers == null) {
                    break;
                }
                ByteBuffer buffer = outBuffers[outputIndex];
                if (firstDecodeOut) {
                    firstDecodeOut = false;
                    Log.i(TAG, "decodeVideoAndRender first out frame input num:" + videoStat.totalVideoFramesInput);
                }
                // The backlog is undecoded input, so the drop rate rises with it. nextInt can be
                // negative, so x % n spans -(n-1)..n-1 and each "== 1" test holds about 1 time in
                // 2n. Over 30 only about 1 in 8 frames is rendered; 25 to 30 drops about 1 in 4;
                // 12 to 24 drops about 1 in 6; 6 to 11 drops about 1 in 8; under 6 renders all.
                int queueSize = bufferedVideoQueue.size();
                if (queueSize > 30) {
                    //system busy , drop frame
                    if (random.nextInt() % 4 == 1) {
                        // maybe need to sync to audio play pos
                        videoStat.videoFramesRenderThisRound++;
                        // Even a kept frame is drawn only when the state is MC_RUN_FRONT;
                        // otherwise the buffer is just returned to the codec.
                        videoDecoder.releaseOutputBuffer(outputIndex, MCState.MC_RUN_FRONT == state);
                    } else {
                        videoStat.videoFramesRenderFailedThisRound++;
                        videoDecoder.releaseOutputBuffer(outputIndex, false);
                    }
                } else if (queueSize >= 25) {
                    //system busy , drop frame
                    if (random.nextInt() % 2 == 1) {
                        videoStat.videoFramesRenderFailedThisRound++;
                        videoDecoder.releaseOutputBuffer(outputIndex, false);
                    } else {
                        // maybe need to sync to audio play pos
                        videoStat.videoFramesRenderThisRound++;
                        videoDecoder.releaseOutputBuffer(outputIndex, MCState.MC_RUN_FRONT == state);
                    }
                } else if (queueSize >= 12) {
                    //system busy , drop frame
                    if (random.nextInt() % 3 == 1) {
                        videoStat.videoFramesRenderFailedThisRound++;
                        videoDecoder.releaseOutputBuffer(outputIndex, false);
                    } else {
                        // maybe need to sync to audio play pos
                        videoStat.videoFramesRenderThisRound++;
                        videoDecoder.releaseOutputBuffer(outputIndex, MCState.MC_RUN_FRONT == state);
                    }
                } else if (queueSize >= 6) {
                    //system busy , drop frame
                    if (random.nextInt() % 4 == 1) {
                        videoStat.videoFramesRenderFailedThisRound++;
                        videoDecoder.releaseOutputBuffer(outputIndex, false);
                    } else {
                        // maybe need to sync to audio play pos
                        videoStat.videoFramesRenderThisRound++;
                        videoDecoder.releaseOutputBuffer(outputIndex, MCState.MC_RUN_FRONT == state);
                    }
                } else {
                    // maybe need to sync to audio play pos
                    videoStat.videoFramesRenderThisRound++;
                    videoDecoder.releaseOutputBuffer(outputIndex, MCState.MC_RUN_FRONT == state);
                }
                // Counts every released buffer, rendered or dropped.
                videoStat.videoFramesOutThisRound++;
                videoStat.totalVideoFramesOut++;
                break;
            }
        }
    }

    @Override
    public void setSurface(Surface surface) {
        Log.i(TAG, "setSurface surface:" + surface);
        // The surface is stored before the state check, so a later openMediaCodecDecoder
        // configures with it even if no message is sent now.
        this.surface = surface;
        if (MCState.MC_DEAD == state) {
            return;
        }
        Message msg = new Message();
        // A null surface means destroyed and any other value means created; before open runs the
        // handler is null and nothing is sent.
        msg.what = this.surface == null ? MediaChannelDefine.MSG_UI_SURFACE_DESTROYED : MediaChannelDefine.MSG_UI_SURFACE_CREATED;
        if (null != videoDecodeHandler) {
            videoDecodeHandler.sendMessage(msg);
        }
    }

    public int getVideoRotate() {
        return videoRotate;
    }


    /**
     * Both messages tear down the decoder and recreate it bound to the current surface, then make
     * the worker skip to the next AVC key frame, since a fresh decoder cannot decode predicted
     * frames without one.
     */
    private class ScreenRenderChannelHandler extends Handler {
        public ScreenRenderChannelHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MediaChannelDefine.MSG_UI_SURFACE_CREATED) {
                // Cleared first so onVideoFrame resumes queuing frames.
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
                    } catch (IOException e) {
                        Log.e(TAG, "createDecoder failed" + e.getMessage());
                        // On failure it returns with videoDecoder null and the state unchanged.
                        return;
                    }
                    videoDecoder.configure(format, GeneralScreenRenderChannelNoAudio.this.surface, null, 0);
                    videoDecoder.start();
                    ((VideoDecoderWorker) videoDecoderWorker).isWaitIFrame = true;
                    Log.i(TAG, "handleMessage MSG_UI_SURFACE_CREATED: over");
                }
                // MC_RUN_FRONT lets the worker drain the queue and lets released output buffers
                // render.
                setState(MCState.MC_RUN_FRONT);
            } else if (msg.what == MediaChannelDefine.MSG_UI_SURFACE_DESTROYED) {
                // Set first so onVideoFrame stops queuing; frames already queued stay until the
                // state returns to front.
                isSufaceDestory = true;
                if (null != videoDecoder) {
                    videoDecoder.flush();
                    videoDecoder.stop();
                    videoDecoder.release();
                    videoDecoder = null;

                    try {
                        videoDecoder = MediaCodec.createDecoderByType(VIDEO_DECODER_TYPE);
                    } catch (IOException e) {
                        Log.e(TAG, "createDecoder failed" + e.getMessage());
                        return;
                    }
                    videoDecoder.configure(format, GeneralScreenRenderChannelNoAudio.this.surface, null, 0);
                    videoDecoder.start();
                    ((VideoDecoderWorker) videoDecoderWorker).isWaitIFrame = true;
                }
                // In MC_RUN_BACK the worker only re-polls every 10 ms and leaves the queue
                // untouched.
                setState(MCState.MC_RUN_BACK);
            }
        }
    }

    /**
     * Each run drains the whole queue into the decoder, pulling one output after each input, then
     * re-posts itself after 10 ms; only MC_DEAD stops the cycle.
     */
    private class VideoDecoderWorker implements Runnable {
        /**
         * True at start and after every decoder rebuild; only AVC streams check it.
         */
        private boolean isWaitIFrame = true;
        private long firstTs = 0;
        private boolean firstInFrame = true;

        @Override
        public void run() {
            videoStat.videoLoopCountThisRound++;
            if (MCState.MC_DEAD == state) {
                Log.d(TAG, "GLScreenRenderChannel.run() state = MC_DEAD id:" + getChannelId());
                return;
            }
            // Any state other than MC_RUN_FRONT polls again later without feeding the decoder.
            if (state != MCState.MC_RUN_FRONT) {
                videoDecodeHandler.postDelayed(this, 10);
                return;
            }
            ByteBuffer[] inputbuffers;
            while (!bufferedVideoQueue.isEmpty() && state != MCState.MC_DEAD) {
                if (VIDEO_DECODER_TYPE == "video/avc") {
                    if (isWaitIFrame) {
                        // Leading frames that Util.isAvcKeyFrame rejects are discarded until one
                        // key frame arrives; VP8 frames skip this gate.
                        if (!Util.isAvcKeyFrame(bufferedVideoQueue.peek())) {
                            bufferedVideoQueue.poll();
                            Log.i(TAG, "run: drop a video when wait IFrame");
                            continue;
                        } else {
                            isWaitIFrame = false;
                            Log.i(TAG, "run: get IFrame now");
                        }
                    }
                }

                //queue to decoder
                inputbuffers = videoDecoder.getInputBuffers();
                // Timeout 0 makes this non-blocking; a negative index means no input buffer is
                // free.
                int index = videoDecoder.dequeueInputBuffer(0);

                if (index < 0) {
                    // no free input buffer: drain output and retry later
                    videoStat.videoFramesQueneToDecodeThisRoundFailed++;
                    decodeVideoAndRender(0);
                    videoDecodeHandler.postDelayed(this, 10);
                    return;
                }

                ByteBuffer buffer = inputbuffers[index];
                // clear, put, then flip leave position 0 and limit equal to the frame length; a
                // 5000-byte frame is queued with size 5000.
                buffer.clear();
                ComBuffer comBuffer = bufferedVideoQueue.poll();

                buffer.put(comBuffer.buffer, 0, comBuffer.getLen());
                // The timestamp is relative to the first frame (see onVideoFrame) and is passed as
                // the presentation time.
                long ts = comBuffer.getTs();

                buffer.flip();
                videoStat.videoFramesQueneToDecodeThisRound++;
                videoDecoder.queueInputBuffer(index,
                        0,
                        buffer.limit(),
                        ts,
                        0);

                //decode here
                decodeVideoAndRender(0);
            }
            // Drains one more output even with an empty queue, so frames still inside the decoder
            // keep coming out.
            decodeVideoAndRender(0);
            videoDecodeHandler.postDelayed(this, 10);
        }
    }


    /**
     * Per-round counters plus running totals; reset zeroes the input, output, queue, loop and
     * render counters for a new round while the totals keep growing.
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

        public VideoStatInfo() {
            videoFramesInputThisRound = 0;
            totalVideoFramesInput = 0;

            videoFramesOutThisRound = 0;
            totalVideoFramesOut = 0;

            videoFramesQueneToDecodeThisRound = 0;
            videoFramesDecodeOutThisRound = 0;

            videoLoopCountThisRound = 0;
            videoFramesRenderThisRound = 0;
            videoFramesRenderFailedThisRound = 0;
        }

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
                    '}';
        }
    }

    @Override
    public void hindCursor() {
        Log.d(TAG, "hindCursor channel:" + getChannelId());
        MouseEvent event = new MouseEvent(false, getChannelId(), MouseEvent.MOUSEISSHOW);
        EventBus.getDefault().post(event);
    }

    @Override
    public void updateCursorShape(byte[] buffer) {
        // An empty buffer is ignored and the last bitmap stays; decodeByteArray yields null for
        // data it cannot decode, and that null is then posted and kept.
        if (buffer.length == 0) return;

        bmp = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);

        MouseEvent event = new MouseEvent(bmp, getChannelId(), MouseEvent.MOUSEBITMAP);
        EventBus.getDefault().post(event);
    }

    @Override
    public void updateCursorPos(short x, short y) {
        // Position events carry the last decoded bitmap, which is null until a shape has arrived.
        MouseEvent event = new MouseEvent(bmp, x, y, getChannelId(), MouseEvent.MOUSEISMOVE);
        EventBus.getDefault().post(event);
    }

    @Override
    public void setVolume(int progress) {
        super.setVolume(progress);
    }

    /**
     * Time of the first frame, so queued timestamps start at 0.
     */
    long firsttime = 0;

    @Override
    public void onVideoFrame(byte[] buffer, int size, long now) {
        if (isSufaceDestory) {
            return;
        }
        if (firsttime == 0) {
            firsttime = now;
        }

        ComBuffer subBuffer = new ComBuffer(buffer, size, now - firsttime);
        bufferedVideoQueue.offer(subBuffer);
        videoStat.videoFramesInputThisRound++;
        videoStat.totalVideoFramesInput++;
    }

    /**
     * Adding 0x100 forces nine binary digits, and dropping the first gives eight zero-padded bits:
     * 5 becomes 100000101 and then 00000101, and -1 gives 11111111.
     */
    private String getbitString(byte b) {
        String ret;

        ret = Integer.toBinaryString((b & 0xFF) + 0x100).substring(1);

        return ret;
    }

}
