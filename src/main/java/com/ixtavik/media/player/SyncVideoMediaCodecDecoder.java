/*
 * Decodes a queue of compressed video frames with a synchronous MediaCodec on its own
 * HandlerThread, and renders the output to a Surface when one is set. Frames arrive through
 * onVideoFrame, each tagged with the id of the newest codec parameters, while
 * onNotifyMirrorVideoCodecPara appends those parameters to a queue whose head describes the open
 * codec. A worker runnable re-posts itself every 10 ms, feeds frames only while the channel is in
 * MC_RUN_FRONT, and drains at most one output buffer after each input. Surface changes, the first
 * parameters and size changes reach the same thread as handler messages, which stop, release and
 * rebuild the codec, and codecCreateStrategy decides which of these events opens it. open must run
 * before anything is decoded, and close joins the thread before it releases the codec and drops
 * the frame queue.
 */
package com.ixtavik.media.player;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.ixtavik.cbox.module.ComBuffer;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.Util;
import com.ixtavik.media.MediaChannelDefine;
import com.ixtavik.media.VideoCodecPara;
import com.ixtavik.media.cast.ChannelRenderStrategyPara;
import com.ixtavik.media.stat.VideoStatInfo;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Each instance owns one decode thread and at most one MediaCodec at a time. The decode thread
 * replaces videoDecoder through handler messages; with the in-init strategy, the codec is first
 * created on the thread that calls open.
 */
public class SyncVideoMediaCodecDecoder extends MediaCodecVideoDecodeWrapper {
    private static final String TAG = SyncVideoMediaCodecDecoder.class.getSimpleName();
    private MediaCodec videoDecoder = null;
    private Handler videoDecodeHandler = null;
    private Runnable videoDecoderWorker = null;
    private HandlerThread videoDecodeThread = null;
    /**
     * Codec parameters in arrival order, with ids rising by one. removeOldVideoCodec trims it from
     * the head as frames are consumed but never below one entry, so the head is the parameter set
     * the open codec was sized from.
     */
    private ConcurrentLinkedQueue<VideoCodecPara> videoCodecParaList = new ConcurrentLinkedQueue<>();
    /**
     * Id of the newest parameters, -1 until the first set arrives; every incoming frame is stamped
     * with it, so frames received before any parameters carry -1.
     */
    private int videoCodecParaIdx = -1;
    /**
     * Frames waiting for a codec input buffer; onVideoFrame fills it, the worker drains it, and
     * closeMediaCodecDecoder clears it and sets it to null.
     */
    private ConcurrentLinkedQueue<ComBuffer> bufferedVideoQueue = new ConcurrentLinkedQueue<>();
    private VideoStatInfo videoStat = new VideoStatInfo();
    private String mime;
    /**
     * Format built by the latest doOpenMediaCodecDecoder call; MSG_UI_SURFACE_CREATED reuses it so
     * a codec rebuilt for a new surface keeps the same size.
     */
    private MediaFormat format = null;
    /**
     * Lets onVideoFrame try to open the dump file only once, on the first frame seen while dumping
     * is on; a failed open is not retried.
     */
    private boolean dumpPending = true;
    private FileOutputStream dumpFile = null;
    /**
     * Reused by every dequeueOutputBuffer call; a new one is created each time
     * doOpenMediaCodecDecoder succeeds.
     */
    private MediaCodec.BufferInfo info = null;
    private boolean firstRender = true;

    public SyncVideoMediaCodecDecoder(MediaChannel mediaChannel, String mime) {
        super(mediaChannel);
        this.mime = mime;
        //默认在Surface准备好的时候再打开MediaCodec
        codecCreateStrategy = CONST_CREATE_CODEC_SURFCAE_READY;
    }

    /**
     * Lets the caller choose when the codec is opened; open, the worker and the message handler
     * compare the value against the CONST_CREATE_CODEC_* constants.
     */
    public SyncVideoMediaCodecDecoder(MediaChannel mediaChannel, String mime, int codecCreateStrategy) {
        super(mediaChannel);
        this.mime = mime;
        this.codecCreateStrategy = codecCreateStrategy;
    }

    /**
     * Returns the head of the parameter queue, or null before any parameters arrive; only
     * removeOldVideoCodec removes entries from the head.
     */
    private VideoCodecPara getCurVideoCodecPara() {
        if (!videoCodecParaList.isEmpty())
            return videoCodecParaList.peek();
        else
            return null;
    }

    /**
     * Linear scan by id, locked on this like the add in onNotifyMirrorVideoCodecPara; returns null
     * for an id of -1 or one already trimmed from the queue.
     */
    private VideoCodecPara getVideoCodecParaById(int id) {
        synchronized (this) {
            for (VideoCodecPara videoCodecPara : videoCodecParaList) {
                if (videoCodecPara.getId() == id)
                    return videoCodecPara;
            }
            return null;
        }
    }

    /**
     * Runs on the decode thread and reschedules itself, so one instance loops until the channel is
     * MC_DEAD or an error path returns without re-posting.
     */
    private class VideoDecoderWorker implements Runnable {
        /**
         * Starts true so decoding begins at a key frame; nothing in this class sets it back to
         * true once it is cleared.
         */
        private boolean isWaitIFrame = true;
        private long firstTs = 0;
        private boolean firstInFrame = true;

        /**
         * Makes timestamps relative to the first one passed in: with a first ts of 5000 and a
         * later one of 5033, it returns 0 and then 33.
         */
        long getRealTs(long ts) {
            if (firstInFrame) {
                firstInFrame = false;
                firstTs = ts;
            }
            return ts - firstTs;
        }

        @Override
        public void run() {
            // Counts every pass, including passes that only re-post because the channel is not in
            // front.
            videoStat.videoLoopCountThisRound++;
            if (MediaChannel.MCState.MC_DEAD == mediaChannel.getState()) {
                Log.d(TAG, "ScreenRenderChannel.run() state = MC_DEAD" + " channel:" + mediaChannel.getChannelId());
                return;
            } else {
                // While the channel is not in MC_RUN_FRONT nothing is fed to the codec; frames
                // keep piling up in bufferedVideoQueue and the check repeats every 10 ms.
                if (mediaChannel.getState() != MediaChannel.MCState.MC_RUN_FRONT) {
                    videoDecodeHandler.postDelayed(this, 10);
                    return;
                }
                // The loop also stops when no codec exists yet, so frames wait until a handler
                // message opens one.
                while (mediaChannel.getState() != MediaChannel.MCState.MC_DEAD &&
                        !bufferedVideoQueue.isEmpty() && videoDecoder != null) {
                    if (isWaitIFrame) {
                        ComBuffer videoFrame = bufferedVideoQueue.peek();
                        // Only AVC streams wait; for other MIME types this test never drops, so
                        // the first frame is accepted. Dropped frames still trim older parameters,
                        // so the list keeps following the stream.
                        if (!Util.isAvcKeyFrame(videoFrame) && mime.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                            bufferedVideoQueue.poll();
                            removeOldVideoCodec(videoFrame.codecParaIdx);
                            Log.i(TAG, "run: drop a video when wait IFrame" + " channel:" + mediaChannel.getChannelId());
                            continue;
                        }
                        isWaitIFrame = false;
                        Log.i(TAG, "=*= run: get IFrame now" + " channel:" + mediaChannel.getChannelId());
                    }
                    //先确定codec para这里是否可以继续解码，不一致的时候销毁并重建
                    if (CONST_CREATE_CODEC_SURFCAE_AND_VIDEOCODEC_CHANGED == codecCreateStrategy) {
                        // The list head is what the codec was opened with, and the head frame's id
                        // names the parameters it was encoded for. Example: codec at id 0 with
                        // 1920x1080 and frame stamped id 1 with 1280x720, so ids below 1 are
                        // dropped and the codec is reopened at 1280x720. A frame stamped -1 finds
                        // no parameters and causes no rebuild.
                        VideoCodecPara curCodecPara = getCurVideoCodecPara();
                        ComBuffer videoFrame = bufferedVideoQueue.peek();
                        if (curCodecPara != null) {
                            VideoCodecPara frontCodecPara = getVideoCodecParaById(videoFrame.codecParaIdx);
                            if (frontCodecPara != null && curCodecPara != null) {
                                if (frontCodecPara.getWidth() != curCodecPara.getWidth() ||
                                        frontCodecPara.getHeight() != curCodecPara.getHeight()) {
                                    // Trimming first makes getCurVideoCodecPara return the new
                                    // parameters, which openMediaCodecDecoder reads for the new
                                    // size.
                                    removeOldVideoCodec(videoFrame.codecParaIdx);
                                    try {
                                        videoDecoder.stop();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    } finally {
                                        videoDecoder.release();
                                    }
                                    videoDecoder = null;
                                    // The message is sent before the worker is re-posted, so the
                                    // handler rebuilds the codec before the next pass; meanwhile
                                    // videoDecoder is null and no frame is fed.
                                    Message msg = new Message();
                                    msg.what = MediaChannelDefine.MSG_RECREATE_VIDEO_CODEC;
                                    if (videoDecodeHandler != null)
                                        videoDecodeHandler.sendMessage(msg);
                                    videoDecodeHandler.post(this);
                                    return;
                                }
                            }
                        }
                    }
                    // Uses the array form of the buffer API; the index from dequeueInputBuffer
                    // selects an entry of this array.
                    ByteBuffer[] inputBuffers = videoDecoder.getInputBuffers();
                    int inputBufferIndex = -1;
                    try {
                        // A zero timeout makes this non-blocking; a negative index means no input
                        // buffer is free right now.
                        inputBufferIndex = videoDecoder.dequeueInputBuffer(0);
                    } catch (IllegalStateException ex) {
                        // On a codec error the listener is told, and the worker returns without
                        // re-posting itself, so decoding stops until something posts it again.
                        ex.printStackTrace();
                        if (videoDecoderListener != null)
                            videoDecoderListener.OnCodecError();
                        Log.e(TAG, "run: dequeueInputBuffer exception:" + ex.getMessage() + " channel:" + mediaChannel.getChannelId());
                        return;
                    }
                    if (inputBufferIndex >= 0) {
                        ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                        inputBuffer.clear();
                        ComBuffer videoFrame = null;
                        // The frame is removed only once a buffer is free, so a busy codec leaves
                        // it at the head for the next pass.
                        videoFrame = bufferedVideoQueue.poll();
                        removeOldVideoCodec(videoFrame.codecParaIdx);
                        // The frame must fit in the codec input buffer, or ByteBuffer.put throws
                        // BufferOverflowException; flip then sets the limit to the frame length,
                        // which becomes the queued size.
                        inputBuffer.put(videoFrame.buffer, 0, videoFrame.getLen());
                        long ts = videoFrame.getTs();
                        inputBuffer.flip();
                        videoStat.videoFramesQueneToDecodeThisRound++;
                        // A frame was queued, so the count of passes without input starts over.
                        videoStat.videoFramesNoQueneToDecodeRounds = 0;
                        try {
                            videoDecoder.queueInputBuffer(inputBufferIndex, 0, inputBuffer.limit(), ts, 0);
                        } catch (IllegalStateException ex) {
                            ex.printStackTrace();
                            if (videoDecoderListener != null)
                                videoDecoderListener.OnCodecError();
                            Log.e(TAG, "run: queueInputBuffer exception:" + ex.getMessage() + " channel:" + mediaChannel.getChannelId());
                            return;
                        }
                    } else {
                        // No input buffer is free: drain one output to free codec space, then
                        // retry in 10 ms instead of spinning.
                        videoStat.videoFramesQueneToDecodeThisRoundFailed++;
                        decodeVideoAndRender(0L);
                        if (MediaChannel.MCState.MC_DEAD != mediaChannel.getState())
                            videoDecodeHandler.postDelayed(this, 10);
                        return;
                    }
                    // One output is drained after every input, so output buffers go back to the
                    // codec as it fills them.
                    decodeVideoAndRender(0L);
                }
                // Also drains once when the queue is empty, so pending output still reaches the
                // surface between frames; with no codec it returns at once.
                decodeVideoAndRender(0L);
                if (MediaChannel.MCState.MC_DEAD != mediaChannel.getState())
                    videoDecodeHandler.postDelayed(this, 10);
            }
        }
    }

    /**
     * Retries doOpenMediaCodecDecoder up to 10 times, sleeping 10 ms after each failure and
     * stopping early once the channel is MC_DEAD. The first attempt runs even for a dead channel,
     * and the calling thread blocks for the whole retry span.
     */
    public boolean openMediaCodecDecoder() {
        int tryNum = 0;
        final int maxTry = 10;
        do {
            if (doOpenMediaCodecDecoder()) {
                return true;
            } else {
                tryNum++;
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.e(TAG, "openMediaCodecDecoder failed retry times:" + tryNum + " channel:" + mediaChannel.getChannelId());
            }
        } while (tryNum < maxTry && mediaChannel.getState() != MediaChannel.MCState.MC_DEAD);
        Log.e(TAG, "openMediaCodecDecoder failed:  tryNums:" + tryNum + " maxTry:" + maxTry + " channel:" + mediaChannel.getChannelId());
        return false;
    }

    /**
     * Creates, configures and starts a decoder for mime; any failure leaves videoDecoder null, so
     * the next attempt starts fresh.
     */
    private boolean doOpenMediaCodecDecoder() {
        Log.i(TAG, "=*= doOpenMediaCodecDecoder start" + " channel:" + getChannelId());
        try {
            videoDecoder = MediaCodec.createDecoderByType(mime);
        } catch (IOException ex) {
            Log.e(TAG, "createDecoder failed" + ex.getMessage() + " channel:" + getChannelId());
            return false;
        }
        if (videoDecoder == null) {
            Log.e(TAG, "Can't find video info!" + " channel:" + getChannelId());
            return false;
        }
        // Size order: the track size, then 1920x1080 if the track gives none, then any positive
        // width or height from the current parameters. Example: track 0x0 with parameters 1280x720
        // gives 1280x720; track 0x0 with no parameters gives 1920x1080.
        int codecW = mediaChannel.getMediaInfo().getVideoTrack().getWidth();
        int codecH = mediaChannel.getMediaInfo().getVideoTrack().getHeight();
        if (codecW <= 0 || codecH <= 0) {
            codecW = 1920;
            codecH = 1080;
        }
        VideoCodecPara codecPara = getCurVideoCodecPara();
        if (codecPara != null) {
            if (codecPara.getWidth() > 0)
                codecW = codecPara.getWidth();
            if (codecPara.getHeight() > 0)
                codecH = codecPara.getHeight();
        }
        format = MediaFormat.createVideoFormat(mime, codecW, codecH);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 60);
        try {
            // surface is null after the surface has been destroyed; the codec is then configured
            // with no output surface.
            videoDecoder.configure(format, surface, null, 0);
        } catch (Exception ex) {
            Log.e(TAG, "videoDecoder.configure Exception" + ex.getMessage() + " format:" + format + " channel:" + getChannelId());
            ex.printStackTrace();
            videoDecoder.release();
            videoDecoder = null;
            return false;
        }
        Log.i(TAG, "=*= videoDecoder.configure codecW:" + codecW + " codecH:" + codecH + " channel:" + getChannelId());
        if (surface != null) {
            // Set only when a surface is attached, and only after configure has succeeded.
            videoDecoder.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            Log.d(TAG, "videoDecoder.setVideoScalingMode");
        }
        try {
            videoDecoder.start();
        } catch (Exception ex) {
            Log.e(TAG, "videoDecoder.start Exception" + ex.getMessage() + " format:" + format + " channel:" + getChannelId());
            ex.printStackTrace();
            videoDecoder.release();
            videoDecoder = null;
            return false;
        }
        Log.i(TAG, "=*= doOpenMediaCodecDecoder  done codecW:" + codecW + " codecH:" + codecH + " channel:" + getChannelId());
        // decodeVideoAndRender reuses this BufferInfo for each dequeue on this codec.
        info = new MediaCodec.BufferInfo();
        return true;
    }

    @Override
    public boolean open() {
        // Below Android 4.4 (KITKAT), open fails without starting a thread.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return false;
        }
        // setSurface and onNotifyMirrorVideoCodecPara drop their messages while videoDecodeHandler
        // is null, so the thread and handler must exist before those calls matter.
        videoDecodeThread = new HandlerThread("SyncVideoMediaCodecDecoder_" + mediaChannel.getChannelId());
        videoDecodeThread.start();
        videoDecodeHandler = new VideoDecodeHandler(videoDecodeThread.getLooper());
        videoDecoderWorker = new VideoDecoderWorker();
        // The worker starts looping at once; with no codec yet it only re-posts every 10 ms.
        videoDecodeHandler.post(videoDecoderWorker);
        // strategy 0 opens the codec right away
        if (CONST_CREATE_CODEC_IN_INIT == codecCreateStrategy) {
            return openMediaCodecDecoder();
        }
        // Other strategies return true with no codec; a later handler message opens it.
        return true;
    }

    @Override
    public void close() {
        // The dump file is closed after the codec; dumpPending stays false, so onVideoFrame does
        // not reopen it.
        closeMediaCodecDecoder();
        if (dumpFile != null) {
            try {
                dumpFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            dumpFile = null;
        }
    }

    /**
     * The thread is quit and joined before the codec is released, so no worker pass or handler
     * message can use videoDecoder while it is being stopped.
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
            // With the handler null, setSurface and onNotifyMirrorVideoCodecPara skip their
            // messages from now on.
            videoDecodeHandler = null;
            Log.i(TAG, "channel videoDecodeThread: exit now" + " channel:" + mediaChannel.getChannelId());
        }
        if (videoDecoder != null) {
            try {
                // release in the finally block runs even if flush or stop throws.
                videoDecoder.flush();
                videoDecoder.stop();
            } catch (Exception ex) {
                Log.e(TAG, "videoDecoder: stop :" + ex.getMessage() + " channel:" + mediaChannel.getChannelId());
            } finally {
                videoDecoder.release();
                videoDecoder = null;
            }
        }
        if (bufferedVideoQueue != null) {
            bufferedVideoQueue.clear();
            bufferedVideoQueue = null;
        }
    }

    @Override
    public void setSurface(Surface surface) {
        super.setSurface(surface);
        Message msg = new Message();
        if (this.surface == null)
            msg.what = MediaChannelDefine.MSG_UI_SURFACE_DESTROYED;
        else
            msg.what = MediaChannelDefine.MSG_UI_SURFACE_CREATED;
        if (videoDecodeHandler != null)
            videoDecodeHandler.sendMessage(msg);
    }

    @Override
    public void onVideoFrame(byte[] data, int len, long ts) {
        ComBuffer videoFrame = new ComBuffer(data, len, ts);
        videoFrame.setCodecParaIdx(videoCodecParaIdx);
        // Without dumpPath, the dump path depends on the MIME type: .h265 for HEVC and .h264 for
        // anything else, named after the channel id.
        if (dump && dumpPending) {
            dumpPending = false;
            String filePath = dumpPath;
            if (filePath == null) {
                if (mime.equals(MediaFormat.MIMETYPE_VIDEO_HEVC))
                    filePath = "/sdcard/mirror_" + mediaChannel.getChannelId() + ".h265";
                else
                    filePath = "/sdcard/mirror_" + mediaChannel.getChannelId() + ".h264";
            }
            Log.i(TAG, "onVideoFrame: filePath:" + filePath + " channel:" + mediaChannel.getChannelId());
            try {
                dumpFile = new FileOutputStream(filePath);
                Log.e(TAG, "open file: " + filePath);
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                Log.e(TAG, "open file:" + filePath + " failed: " + ex.getMessage() + " channel:" + mediaChannel.getChannelId());
            }
        }
        // Raw frame bytes are appended in arrival order, including frames the worker later drops
        // while it waits for a key frame.
        if (dumpFile != null) {
            try {
                dumpFile.write(data, 0, len);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        bufferedVideoQueue.offer(videoFrame);
        videoStat.videobitInputThisRound += data.length * 8;
        videoStat.videoFramesInputThisRound++;
        videoStat.totalVideoFramesInput++;
    }

    /**
     * Pops parameters with ids below minId from the head but never the last one left, so
     * getCurVideoCodecPara still has a size. Example: ids 0, 1, 2 with minId 2 leave only 2; minId
     * -1 removes nothing.
     */
    private void removeOldVideoCodec(int minId) {
        while (videoCodecParaList.size() > 1) {
            VideoCodecPara videoCodecPara = videoCodecParaList.peek();
            if (videoCodecPara.getId() < minId) {
                Log.i(TAG, "removeOldVideoCodec: videoCodecParaIdx:" + videoCodecPara.getId() + " channel:" + mediaChannel.getChannelId());
                videoCodecParaList.poll();
            } else {
                break;
            }
        }
    }

    @Override
    public void onNotifyMirrorVideoCodecPara(int width, int height, byte[] data, int len) {
        // The id is incremented on the caller's thread outside the lock; only the list add is
        // synchronized.
        VideoCodecPara videoCodecPara = new VideoCodecPara(width, height, data, len, ++videoCodecParaIdx);
        synchronized (this) {
            videoCodecParaList.add(videoCodecPara);
        }
        Log.i(TAG, "onNotifyMirrorVideoCodecPara: videoCodecParaIdx:" + videoCodecParaIdx + " codecPara:" + videoCodecPara + " channel:" + mediaChannel.getChannelId());
        if ((CONST_CREATE_CODEC_SURFCAE_AND_VIDEOCODEC_READY == codecCreateStrategy ||
                CONST_CREATE_CODEC_SURFCAE_AND_VIDEOCODEC_CHANGED == codecCreateStrategy
        ) && videoCodecParaIdx == 0) {
            Message msg = new Message();
            msg.what = MediaChannelDefine.MSG_FIRST_GET_VIDEO_CODEC;
            if (videoDecodeHandler != null)
                videoDecodeHandler.sendMessage(msg);
        }
    }


    /**
     * Prefers the crop rectangle, whose bounds are inclusive: crop-left 0 and crop-right 1919 give
     * 1920. It falls back to KEY_WIDTH and returns 0 when neither key is present.
     */
    private int getWidthFromMediaFormat(MediaFormat format) {
        int result = 0;
        if (format.containsKey(MediaFormat.KEY_CROP_RIGHT) && format.containsKey(MediaFormat.KEY_CROP_LEFT)) {
            result = format.getInteger(MediaFormat.KEY_CROP_RIGHT) + 1 - format.getInteger(MediaFormat.KEY_CROP_LEFT);
        } else if (format.containsKey(MediaFormat.KEY_WIDTH)) {
            result = format.getInteger(MediaFormat.KEY_WIDTH);
            Log.d(TAG, "onOutputFormatChanged format width = " + result + " format:" + format.toString() + " channel:" + mediaChannel.getChannelId());
        }
        return result;
    }

    /**
     * Same rule for height: crop-top 0 and crop-bottom 1079 give 1080; otherwise KEY_HEIGHT, else
     * 0.
     */
    private int getHeightFromMediaFormat(MediaFormat format) {
        int result = 0;
        if (format.containsKey(MediaFormat.KEY_CROP_TOP) && format.containsKey(MediaFormat.KEY_CROP_BOTTOM)) {
            result = format.getInteger(MediaFormat.KEY_CROP_BOTTOM) + 1 - format.getInteger(MediaFormat.KEY_CROP_TOP);
        } else if (format.containsKey(MediaFormat.KEY_HEIGHT)) {
            result = format.getInteger(MediaFormat.KEY_HEIGHT);
            Log.d(TAG, "onOutputFormatChanged format width = " + result + " format:" + format.toString() + " channel:" + mediaChannel.getChannelId());
        }
        return result;
    }

    @Override
    public VideoStatInfo getVideoStat() {
        return videoStat;
    }
    /**
     * Handles at most one dequeue per call; with the 0 timeout the worker passes, it never waits.
     */
    private void decodeVideoAndRender(long outPutTimeoutUs) {
        if (videoDecoder == null)
            return;
        ByteBuffer[] outputBuffersVideo = videoDecoder.getOutputBuffers();
        int outputBufferIndexVideo = -1;
        try {
            outputBufferIndexVideo = videoDecoder.dequeueOutputBuffer(info, outPutTimeoutUs);
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            if (videoDecoderListener != null)
                videoDecoderListener.OnCodecError();
            return;
        }
        // Refreshes only the local array; the next call fetches it again anyway.
        if (outputBufferIndexVideo == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED" + " channel:" + mediaChannel.getChannelId());
            outputBuffersVideo = videoDecoder.getOutputBuffers();
        } else if (outputBufferIndexVideo == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            Log.d(TAG, "New format " + videoDecoder.getOutputFormat() + " channel:" + mediaChannel.getChannelId());
            // The reported size comes from the output format, crop first, and goes to the stats
            // and the listener each time the format changes.
            MediaFormat newFormat = videoDecoder.getOutputFormat();
            videoWidth = getWidthFromMediaFormat(newFormat);
            videoHeight = getHeightFromMediaFormat(newFormat);
            videoStat.width = videoWidth;
            videoStat.height = videoHeight;
            if (videoDecoderListener != null)
                videoDecoderListener.OnVideoSizeChanged(videoWidth, videoHeight);
        } else if (outputBufferIndexVideo != MediaCodec.INFO_TRY_AGAIN_LATER) {
            ByteBuffer byteBuffer = outputBuffersVideo[outputBufferIndexVideo];
            if (firstRender) {
                Log.i(TAG, "=*= decodeVideoAndRender: first decode out and render" + " channel:" + getChannelId());
                firstRender = false;
            }
            // The render strategy sees the current backlog and may skip showing this frame. The
            // buffer is released either way so the codec can reuse it, and it is drawn only while
            // the channel is in MC_RUN_FRONT.
            boolean doRenderFlag = renderStrategy.isRender(new ChannelRenderStrategyPara(bufferedVideoQueue.size()));
            if (!doRenderFlag)
                videoStat.videoFramesRenderFailedThisRound++;
            try {
                videoDecoder.releaseOutputBuffer(outputBufferIndexVideo, doRenderFlag && MediaChannel.MCState.MC_RUN_FRONT == mediaChannel.getState());
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                if (videoDecoderListener != null)
                    videoDecoderListener.OnCodecError();
                return;
            }
            // Counts every released output, whether it was shown or not.
            videoStat.videoFramesOutThisRound++;
            videoStat.totalVideoFramesOut++;
        }
    }


    @Override
    public void stat() {
        videoStat.videoFramesInBuffer = bufferedVideoQueue.size();
    }

    /**
     * Runs on the decode thread's looper, so codec rebuilds here never overlap a worker pass.
     */
    private class VideoDecodeHandler extends Handler {
        public VideoDecodeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MediaChannelDefine.MSG_UI_SURFACE_CREATED) {
                Log.i(TAG, "handleMessage MSG_UI_SURFACE_CREATED: start" + " channel:" + mediaChannel.getChannelId());
                // Decides whether to open a codec that does not exist yet: always for the
                // surface-ready strategy, and for the two parameter strategies only once
                // parameters have arrived.
                boolean needOpenCodec = CONST_CREATE_CODEC_SURFCAE_READY == codecCreateStrategy ||
                        ((CONST_CREATE_CODEC_SURFCAE_AND_VIDEOCODEC_READY == codecCreateStrategy || CONST_CREATE_CODEC_SURFCAE_AND_VIDEOCODEC_CHANGED == codecCreateStrategy)
                                && videoCodecParaIdx >= 0 && videoDecoder == null);
                boolean failed = false;
                // An existing codec is rebuilt on the new surface from the saved format and keeps
                // its size; this path makes one attempt and does not retry.
                if (videoDecoder != null) {
                    try {
                        videoDecoder.stop();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        videoDecoder.release();
                    }
                    videoDecoder = null;
                    try {
                        videoDecoder = MediaCodec.createDecoderByType(mime);
                    } catch (IOException ex) {
                        Log.e(TAG, "createDecoder failed" + ex.getMessage() + " channel:" + mediaChannel.getChannelId());
                        if (videoDecoderListener != null)
                            videoDecoderListener.OnCodecError();
                        return;
                    }
                    try {
                        videoDecoder.configure(format, surface, null, 0);
                        videoDecoder.start();
                        Log.i(TAG, "handleMessage MSG_UI_SURFACE_CREATED: over" + " channel:" + mediaChannel.getChannelId());
                    } catch (Exception ex) {
                        Log.e(TAG, "handleMessage MSG_UI_SURFACE_CREATED videoDecoder exception:" + ex.getMessage() + " channel:" + mediaChannel.getChannelId());
                        videoDecoder.release();
                        videoDecoder = null;
                        failed = true;
                    }
                } else if (needOpenCodec) {
                    if (openMediaCodecDecoder()) {
                        Log.i(TAG, "handleMessage MSG_UI_SURFACE_CREATED: openMediaCodecDecoder over" + " channel:" + mediaChannel.getChannelId());
                    } else {
                        Log.e(TAG, "handleMessage MSG_UI_SURFACE_CREATED openMediaCodecDecoder failed" + " channel:" + mediaChannel.getChannelId());
                        failed = true;
                    }
                }
                // The channel moves to MC_RUN_FRONT even when no codec was needed yet, and
                // MSG_FIRST_GET_VIDEO_CODEC checks for that state before it opens one.
                if (!failed)
                    mediaChannel.setState(MediaChannel.MCState.MC_RUN_FRONT);
                else {
                    if (videoDecoderListener != null)
                        videoDecoderListener.OnCodecError();
                }
            } else if (msg.what == MediaChannelDefine.MSG_UI_SURFACE_DESTROYED) {
                // The codec is reopened with no surface, since surface is already null. The
                // channel then moves to MC_RUN_BACK, where the worker feeds no frames and no
                // output is rendered.
                boolean failed = false;
                if (videoDecoder != null) {
                    try {
                        videoDecoder.stop();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        videoDecoder.release();
                    }
                    videoDecoder = null;
                }
                if (!openMediaCodecDecoder()) {
                    Log.e(TAG, "handleMessage MSG_UI_SURFACE_DESTROYED openMediaCodecDecoder failed" + " channel:" + mediaChannel.getChannelId());
                    failed = true;
                } else {
                    Log.i(TAG, "handleMessage MSG_UI_SURFACE_DESTROYED: openMediaCodecDecoder over" + " channel:" + mediaChannel.getChannelId());
                }
                if (!failed)
                    mediaChannel.setState(MediaChannel.MCState.MC_RUN_BACK);
                else {
                    if (videoDecoderListener != null)
                        videoDecoderListener.OnCodecError();
                }

            } else if (msg.what == MediaChannelDefine.MSG_FIRST_GET_VIDEO_CODEC) {
                // Opens only when a surface is set, the channel is in front and no codec exists;
                // otherwise it waits for MSG_UI_SURFACE_CREATED, whose check covers this case.
                boolean needOpenCodec = (surface != null && mediaChannel.getState() == MediaChannel.MCState.MC_RUN_FRONT &&
                        videoCodecParaIdx >= 0 && videoDecoder == null);
                boolean failed = false;
                if (needOpenCodec) {
                    if (openMediaCodecDecoder()) {
                        Log.i(TAG, "handleMessage MSG_FIRST_GET_VIDEO_CODEC: openMediaCodecDecoder over" + " channel:" + mediaChannel.getChannelId());
                    } else {
                        Log.e(TAG, "handleMessage MSG_FIRST_GET_VIDEO_CODEC openMediaCodecDecoder failed" + " channel:" + mediaChannel.getChannelId());
                        failed = true;
                    }
                } else {
                    Log.i(TAG, "handleMessage MSG_FIRST_GET_VIDEO_CODEC: over Surface Not ready" + " channel:" + mediaChannel.getChannelId());
                }
                if (failed) {
                    if (videoDecoderListener != null)
                        videoDecoderListener.OnCodecError();
                }
            } else if (MediaChannelDefine.MSG_RECREATE_VIDEO_CODEC == msg.what) {
                // The worker sends this after a size change and has already released the codec, so
                // the null check usually skips the stop. openMediaCodecDecoder then reads the new
                // size from the trimmed parameter list.
                boolean failed = false;
                if (videoDecoder != null) {
                    try {
                        videoDecoder.stop();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        videoDecoder.release();
                    }
                    videoDecoder = null;
                }
                if (!openMediaCodecDecoder()) {
                    Log.e(TAG, "handleMessage MSG_RECREATE_VIDEO_CODEC openMediaCodecDecoder failed" + " channel:" + mediaChannel.getChannelId());
                    failed = true;
                } else {
                    Log.i(TAG, "handleMessage MSG_RECREATE_VIDEO_CODEC: openMediaCodecDecoder over" + " channel:" + mediaChannel.getChannelId());
                }
                if (failed) {
                    if (videoDecoderListener != null)
                        videoDecoderListener.OnCodecError();
                }
            }
        }
    }

}
