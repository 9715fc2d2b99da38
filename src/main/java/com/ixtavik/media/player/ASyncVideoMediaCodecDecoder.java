/*
 * Decodes a channel's incoming video frames with an Android MediaCodec in asynchronous callback
 * mode, using a dedicated handler thread. Frames from onVideoFrame go into a concurrent queue, and
 * codec callbacks put free input-buffer indices into a second queue. A worker that reposts itself
 * on the handler thread pairs the two, feeding frames only while the channel is running. Surface
 * changes, the first codec parameter set and resolution changes arrive as messages on the same
 * handler, which stops, releases and rebuilds the codec there, so message-driven rebuilds never
 * run during a feeding pass. Codec parameter sets get ascending ids, and each frame records the
 * latest id so old sets can be dropped as frames are consumed.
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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Relies on inherited state used below: surface, codecCreateStrategy, renderStrategy,
 * videoDecoderListener, dump, dumpPath, videoWidth and videoHeight.
 */
public class ASyncVideoMediaCodecDecoder extends MediaCodecVideoDecodeWrapper {

    private static final String TAG = ASyncVideoMediaCodecDecoder.class.getSimpleName();
    
    /**
     * Set to null each time the codec is released; the worker reads null as "no codec yet" and
     * leaves frames queued.
     */
    private MediaCodec videoDecoder = null;
    /**
     * Bound to videoDecodeThread's looper and also passed to setCallback, so both worker passes
     * and codec callbacks are delivered on that thread.
     */
    private Handler videoDecodeHandler = null;

    /**
     * The single worker instance, reposted after every pass; the surface-created handler casts it
     * back to reset isWaitIFrame.
     */
    private Runnable videoDecoderWorker = null;
    private MediaCodec.BufferInfo info = null;
    private MediaCodec.Callback callback;
    private HandlerThread  videoDecodeThread = null;

    /**
     * Parameter sets in arrival order, so ids ascend from head to tail; the head is the set for
     * frames currently being fed and sizes each new codec.
     */
    private ConcurrentLinkedQueue<VideoCodecPara> videoCodecParaList = new ConcurrentLinkedQueue<>();
    /**
     * Id of the most recent parameter set, -1 until the first arrives; stamped on every incoming
     * frame.
     */
    private int videoCodecParaIdx = -1;
    private ReentrantLock videoLock = new ReentrantLock();
    /**
     * Used only to wake the worker from its 10 ms wait; signalled by onVideoFrame,
     * onInputBufferAvailable and closeMediaCodecDecoder.
     */
    private Condition videoCond = videoLock.newCondition();
    /**
     * Input indices belong to one codec instance, so this queue is cleared whenever a codec is
     * released.
     */
    private ConcurrentLinkedQueue<Integer> avaIndexQuene = new ConcurrentLinkedQueue<>();
    /**
     * Frames waiting to be fed; set to null by closeMediaCodecDecoder.
     */
    private ConcurrentLinkedQueue<ComBuffer> bufferedVideoQueue = new ConcurrentLinkedQueue<>();


    /**
     * Counters updated by the worker, the codec callback and onVideoFrame.
     */
    private VideoStatInfo videoStat =new VideoStatInfo();
    /**
     * Defaults to creating the codec once a surface is set.
     */
    public ASyncVideoMediaCodecDecoder(MediaChannel chan, String mime) {
        super(chan);
        this.mime = mime;
        codecCreateStrategy = CONST_CREATE_CODEC_SURFCAE_READY;
    }

    /**
     * strategy is one of the CONST_CREATE_CODEC_* values and decides which events create the
     * codec.
     */
    public ASyncVideoMediaCodecDecoder(MediaChannel chan, String mime, int strategy) {
        super(chan);
        this.mime = mime;
        codecCreateStrategy = strategy;
    }

    /**
     * Returns the head without removing it, or null when no parameter set has arrived.
     */
    private VideoCodecPara getCurVideoCodecPara() {
        if(!videoCodecParaList.isEmpty()){
            return videoCodecParaList.peek();
        } else {
            return null;
        }
    }

    /**
     * Linear search by id; synchronized on this, as is the add in onNotifyMirrorVideoCodecPara.
     */
    private  VideoCodecPara getVideoCodecParaById(int codecParaIdx) {
        synchronized (this) {
            for (VideoCodecPara videoCodecPara : videoCodecParaList) {
                if (videoCodecPara.getId() == codecParaIdx) {
                    return videoCodecPara;
                }
            }
        }
        return null;
    }

    private MediaFormat format = null;

    /**
     * Retries up to 10 attempts with a 10 ms sleep after each failure, stopping early once the
     * channel is MC_DEAD; below Lollipop it returns false at once, since the async callback API
     * needs API 21.
     */
    public boolean openMediaCodecDecoder() {
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
    		return false;
    	}
        int tryNums = 0;
        int maxTry = 10;
        while(!doOpenMediaCodecDecoder() ) {
            tryNums ++;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.e(TAG, "openMediaCodecDecoder failed retry times:" + tryNums +  " channel:" + mediaChannel.getChannelId());
            if(tryNums >= maxTry || mediaChannel.getState() == MediaChannel.MCState.MC_DEAD){
                Log.e(TAG, "openMediaCodecDecoder failed: "+ " tryNums:" + tryNums + " maxTry:" + maxTry + " channel:" + mediaChannel.getChannelId());
                return false;
            }
        }
        return true;
    }

    /**
     * Creates a new codec each call; a failed configure or start releases that codec and leaves
     * videoDecoder null before returning false.
     */
    private  boolean doOpenMediaCodecDecoder() {
        Log.i(TAG, "=*= doOpenMediaCodecDecoder start channel:" + getChannelId() );

        try {
            videoDecoder = MediaCodec.createDecoderByType(mime);
        } catch (IOException e) {
            Log.e(TAG, "createDecoder failed" + e.getMessage() +  " channel:" + getChannelId());
            return false;
        }
        if (videoDecoder == null) {
            Log.e(TAG, "Can't find video info! channel:"  + getChannelId());
            return false;
        }

        // Size falls back to 1920x1080 when either track dimension is not positive, then each
        // dimension is replaced by the head parameter set's value when that is positive; e.g.
        // track 0x0 with a set of 1280x0 gives 1280x1080.
        int codecW = 0;
        int codecH = 0;
        if(mediaChannel.getMediaInfo().getVideoTrack().getWidth() <= 0
                || mediaChannel.getMediaInfo().getVideoTrack().getHeight() <= 0) {
            codecW = 1920;
            codecH = 1080;
        } else {
            codecW = mediaChannel.getMediaInfo().getVideoTrack().getWidth();
            codecH = mediaChannel.getMediaInfo().getVideoTrack().getHeight();
        }
        VideoCodecPara codecPara = getCurVideoCodecPara();
        if(codecPara != null) {
            if(codecPara.getWidth() > 0) {
                codecW = codecPara.getWidth();
            }
            if(codecPara.getHeight() > 0) {
                codecH = codecPara.getHeight();
            }
        }

        format = MediaFormat.createVideoFormat(mime, codecW, codecH);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 60);
        Log.i(TAG, "=*= videoDecoder.configure codecW:" + codecW + " codecH:" + codecH +  " channel:" + getChannelId());

        try {
            // surface may be null after MSG_UI_SURFACE_DESTROYED, so the codec then decodes
            // without a display target.
            videoDecoder.configure(format, surface, null, 0);
        } catch (Exception e) {
            Log.e(TAG, "videoDecoder.configure Exception" + e.getMessage() + " format:" + format + " channel:" + getChannelId());
            e.printStackTrace();
            videoDecoder.release();
            videoDecoder = null;
            return false;

        }

        Log.d(TAG, "videoDecoder.configure codecW:" + codecW + " codecH:" + codecH +  " channel:" + mediaChannel.getChannelId());
        // Scaling mode only applies when output goes to a surface.
        if (surface != null) {
            videoDecoder.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            Log.d(TAG, "videoDecoder.setVideoScalingMode channel:" + mediaChannel.getChannelId() +  " channel:" + getChannelId());
        }
        // A new callback per codec, so its firstRender log fires again after each rebuild; events
        // go to videoDecodeHandler's thread.
        callback = new MyMediaCodecCallback();
        videoDecoder.setCallback(callback,videoDecodeHandler);
        try {
            videoDecoder.start();
        } catch (Exception e) {
            Log.d(TAG, "videoDecoder.configure Exception" + e.getMessage() + " format:" + format + " channel:" + getChannelId());
            videoDecoder.release();
            videoDecoder = null;
            return false;

        }
        info =new MediaCodec.BufferInfo();
        Log.i(TAG, "=*= doOpenMediaCodecDecoder  done codecW:" + codecW + " codecH:" + codecH +  " channel:" + getChannelId());
        return true;
    }



    /**
     * Starts the thread and posts the worker before any codec exists; only
     * CONST_CREATE_CODEC_IN_INIT builds the codec here, on the caller's thread, and other
     * strategies wait for handler messages. Returns true without a codec in those cases.
     */
    @Override
    public boolean open() {
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
    		return false;
    	}
        videoDecodeThread = new HandlerThread("AsyncVideoMediaCodecDecoder_" + mediaChannel.getChannelId());
        videoDecodeThread.start();
        videoDecodeHandler = new VideoDecodeHandler(videoDecodeThread.getLooper());
        videoDecoderWorker = new VideoDecoderWorker();
        videoDecodeHandler.post(videoDecoderWorker);


        if(codecCreateStrategy == CONST_CREATE_CODEC_IN_INIT) {
            return openMediaCodecDecoder();
        }

        return true;
    }

    @Override
    public void close() {
        closeMediaCodecDecoder();
        if(dumpFile != null) {
            try {
                dumpFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            dumpFile = null;
        }
    }

    /**
     * Order matters: quit stops the looper from taking new messages, the signal ends a pending
     * worker wait, and join waits for the thread to exit before the codec is flushed, stopped and
     * released, so no worker pass touches a released codec.
     */
    void closeMediaCodecDecoder()
    {
    	if(Util.getApiLevel() < Build.VERSION_CODES.LOLLIPOP) {
    		return;
    	}
        if(videoDecodeThread != null) {

            videoDecodeHandler.post(videoDecoderWorker);

            videoDecodeThread.quit();

            try {
                videoLock.lock();
                videoCond.signal();
            } finally {
                videoLock.unlock();
            }

            try {
                videoDecodeThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            videoDecodeThread = null;
            videoDecodeHandler = null;
        }
        Log.i(TAG, "channel videoDecodeThread: stop now  channel:" + mediaChannel.getChannelId());

        if(videoDecoder!= null) {
            videoDecoder.flush();
            videoDecoder.stop();
            videoDecoder.release();
            videoDecoder = null;
        }

        if(bufferedVideoQueue != null){
            bufferedVideoQueue.clear();
            bufferedVideoQueue = null;
        }
    }

    /**
     * Each pass feeds as many frames as there are free input indices, then waits up to 10 ms and
     * reposts itself unless the channel is MC_DEAD.
     */
    private class VideoDecoderWorker implements  Runnable{
        /**
         * Starts true on each worker instance and is set again when the codec is rebuilt for a new
         * surface. Decoding therefore always begins at an AVC key frame, and earlier frames are
         * thrown away.
         */
        private   boolean isWaitIFrame =true;
        @Override
        public void run() {
            if(mediaChannel.getState() == MediaChannel.MCState.MC_DEAD){
                return;
            }


            // Frames are fed only while the channel is MC_RUN_FRONT or MC_RUN_BACK. In any other
            // state they stay queued until the state changes.
            while (!bufferedVideoQueue.isEmpty() && (mediaChannel.getState() == MediaChannel.MCState.MC_RUN_FRONT
                    || mediaChannel.getState() == MediaChannel.MCState.MC_RUN_BACK)) {

                if(isWaitIFrame) {
                    ComBuffer fBuf = bufferedVideoQueue.peek();
                    // Only AVC is checked for key frames; for other mime types the first queued
                    // frame clears the wait at once.
                    if (mime.equals(MediaFormat.MIMETYPE_VIDEO_AVC) && (!Util.isAvcKeyFrame(fBuf))) {
                        ComBuffer buf = bufferedVideoQueue.poll();
                        // Dropped frames still advance the parameter list, so it tracks the stream
                        // position.
                        removeOldVideoCodec(buf.codecParaIdx);
                        Log.i(TAG, "run: drop a video when wait IFrame channel:" + mediaChannel.getChannelId());
                        continue;
                    } else {
                        isWaitIFrame = false;
                        Log.i(TAG, "=*= run: get IFrame now channel:" + mediaChannel.getChannelId());
                    }
                }

                // Without a codec frames stay queued until a handler message creates one.
                if(videoDecoder == null) {
                    break;
                }

                // Trace: head set id 0 is 1280x720 and the next frame carries id 1 at 1920x1080,
                // so id 0 is dropped, the codec released, MSG_RECREATE_VIDEO_CODEC queued and the
                // worker reposted after it. The message runs first and sizes the new codec from
                // the new head; the frame was only peeked, so it is fed afterwards.
                if(CONST_CREATE_CODEC_SURFCAE_AND_VIDEOCODEC_CHANGED == codecCreateStrategy) {
                    VideoCodecPara curCodecPara = getCurVideoCodecPara();
                    // 调用video变化的帧检查分辨率是否发生了改变， 改变则需要recreate codec
                    ComBuffer fBuf = bufferedVideoQueue.peek();
                    if(curCodecPara != null) {
                        VideoCodecPara bufCodecPara = getVideoCodecParaById(fBuf.codecParaIdx);

                        if (bufCodecPara != null && curCodecPara != null &&
                                (bufCodecPara.getWidth() != curCodecPara.getWidth() || bufCodecPara.getHeight() != curCodecPara.getHeight())) {
                            removeOldVideoCodec(fBuf.codecParaIdx);
                            try {
                                videoDecoder.stop();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                videoDecoder.release();
                            }

                            videoDecoder = null;
                            avaIndexQuene.clear();
                            Message message = new Message();
                            message.what = MediaChannelDefine.MSG_RECREATE_VIDEO_CODEC;
                            if(videoDecodeHandler != null) {
                                videoDecodeHandler.sendMessage(message);
                            }
                            videoDecodeHandler.post(this);
                            return;
                        }
                    }
                }

                // One frame per free input index; with none, the pass ends and waits for
                // onInputBufferAvailable.
                if (!avaIndexQuene.isEmpty()) {
                    int availableIndex = avaIndexQuene.poll();
                    ByteBuffer inputBuf;
                    try {
                        inputBuf = videoDecoder.getInputBuffer(availableIndex);
                        // clear, put of len bytes, then flip leaves position 0 and limit len, so
                        // limit() is the frame size handed to the codec.
                        inputBuf.clear();
                        ComBuffer tmpBuf = bufferedVideoQueue.poll();
                        removeOldVideoCodec(tmpBuf.codecParaIdx);
                        inputBuf.put(tmpBuf.buffer, 0, tmpBuf.getLen());

                        // The frame's timestamp is passed unchanged as the presentation time.
                        final long ts = tmpBuf.getTs();
                        inputBuf.flip();
                        videoStat.videoFramesQueneToDecodeThisRound++;
                        videoDecoder.queueInputBuffer(availableIndex, 0, inputBuf.limit(), ts, 0);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            }
            // pause actions.
            try {
                // Waits at most 10 ms; a signal from a new frame, a new input index or close ends
                // it early.
                videoLock.lock();
                videoCond.await(10, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                videoLock.unlock();
            }
            // Reposting keeps the worker alive; once the channel is MC_DEAD the chain stops.
            if(mediaChannel.getState() != MediaChannel.MCState.MC_DEAD) {
                videoDecodeHandler.post(this);
            }
        }
    }

    /**
     * Holds no codec reference; each event acts on the shared fields of the enclosing decoder.
     */
    private class MyMediaCodecCallback extends  MediaCodec.Callback {

        private boolean firstRender = true;
        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
            // Queued for the worker, which pairs it with the next buffered frame.
            avaIndexQuene.add(index);
            try {
                videoLock.lock();
                videoCond.signal();
            } finally {
                videoLock.unlock();
            }
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            if (firstRender) {
                Log.i(TAG, "=*= decodeVideoAndRender: first decode out and render channel:" +  getChannelId());
                firstRender = false;
            }
            // Displays only when the render strategy accepts the current backlog size and the
            // channel is in the foreground; otherwise the buffer is returned without rendering, so
            // background decoding keeps output flowing.
            boolean render =  renderStrategy.isRender(new ChannelRenderStrategyPara(bufferedVideoQueue.size())) && (MediaChannel.MCState.MC_RUN_FRONT == mediaChannel.getState());
            codec.releaseOutputBuffer(index, render);
            videoStat.videoFramesOutThisRound++;
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            Log.i(TAG, "onError: e;" + e.getMessage() +  " mediaChannel:" + getChannelId());
            if(videoDecoderListener != null){
                videoDecoderListener.OnCodecError();
            }
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            videoWidth = getWidthFromMediaFormat(format);
            videoHeight = getHeightFromMediaFormat(format);
            videoStat.width = videoWidth;
            videoStat.height = videoHeight;
            Log.d(TAG, "onOutputFormatChanged format videoWidth = " + videoWidth  +  " videoHeight:" + videoHeight + " channel:" + mediaChannel.getChannelId());
            if(videoDecoderListener != null) {
                videoDecoderListener.OnVideoSizeChanged(videoWidth, videoHeight);
            }
        }
    }
    /**
     * Handles four messages: surface created, surface destroyed, first parameter set and codec
     * recreate.
     */
    private class VideoDecodeHandler extends Handler {

        public VideoDecodeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            boolean needCreate = false;
            super.handleMessage(msg);
            if(msg.what == MediaChannelDefine.MSG_UI_SURFACE_CREATED) {
                // Create when the strategy only needs a surface, or when it also needs parameters,
                // one has arrived and no codec exists; e.g.
                // CONST_CREATE_CODEC_SURFCAE_AND_VIDEOCODEC_READY with idx -1 creates nothing here
                // and waits for MSG_FIRST_GET_VIDEO_CODEC.
                if((CONST_CREATE_CODEC_SURFCAE_READY == codecCreateStrategy) ||
                        ((CONST_CREATE_CODEC_SURFCAE_AND_VIDEOCODEC_READY == codecCreateStrategy || CONST_CREATE_CODEC_SURFCAE_AND_VIDEOCODEC_CHANGED == codecCreateStrategy) && (videoCodecParaIdx >= 0)   && (videoDecoder == null))) {
                    needCreate = true;
                }
                Log.i(TAG, "handleMessage MSG_UI_SURFACE_CREATED: start codecCreateStrategy:" + codecCreateStrategy + " needcreatcodec:" + needCreate + " channel:" + mediaChannel.getChannelId());
                if(videoDecoder != null) {  // 可能是外部调用了setSurface
                    // An existing codec is bound to the old surface, so it is rebuilt and the
                    // worker again waits for a key frame.
                    avaIndexQuene.clear();
                    ((VideoDecoderWorker) videoDecoderWorker).isWaitIFrame = true;
                    try {
                        videoDecoder.stop();
                    } catch (Exception e) {
                        Log.e(TAG, "handleMessage MSG_UI_SURFACE_CREATED videoDecoder flush stop exception" + e.getMessage() +  " channel:" + mediaChannel.getChannelId());
                    } finally {
                        videoDecoder.release();
                        videoDecoder = null;
                    }
                    avaIndexQuene.clear();
                    needCreate = true;
                }
                boolean isError = false;
                if(needCreate) {
                    if(!openMediaCodecDecoder()) {
                        Log.e(TAG, "handleMessage MSG_UI_SURFACE_CREATED openMediaCodecDecoder failed channel:" + mediaChannel.getChannelId());
                        isError = true;
                    } else {
                        Log.i(TAG, "handleMessage MSG_UI_SURFACE_CREATED: openMediaCodecDecoder over channel:" + mediaChannel.getChannelId());
                    }
                }
                // The state becomes MC_RUN_FRONT even when no codec was created, so frames are fed
                // once one exists.
                if(!isError) {
                    mediaChannel.setState(MediaChannel.MCState.MC_RUN_FRONT);
                } else if (videoDecoderListener != null){
                    videoDecoderListener.OnCodecError();
                }
            } else if(msg.what == MediaChannelDefine.MSG_UI_SURFACE_DESTROYED) {
                // Rebuilds the codec without a surface regardless of strategy, so decoding
                // continues in MC_RUN_BACK with output released unrendered.
                if(videoDecoder != null) {
                    try {
                        videoDecoder.stop();
                    } catch (Exception e) {
                        Log.e(TAG, "handleMessage MSG_UI_SURFACE_DESTROYED videoDecoder flush stop exception" + e.getMessage() + " channel:" + mediaChannel.getChannelId());
                    } finally {
                        videoDecoder.release();
                        videoDecoder = null;
                    }
                }
                avaIndexQuene.clear();
                boolean isError = false;
                if(!openMediaCodecDecoder()) {
                    Log.e(TAG, "handleMessage MSG_UI_SURFACE_DESTROYED openMediaCodecDecoder failed channel:" + mediaChannel.getChannelId());
                    isError = true;
                } else {
                    Log.i(TAG, "handleMessage MSG_UI_SURFACE_DESTROYED: openMediaCodecDecoder over channel:" + mediaChannel.getChannelId());
                }
                if(!isError) {
                    mediaChannel.setState(MediaChannel.MCState.MC_RUN_BACK);
                } else if (videoDecoderListener != null){
                    videoDecoderListener.OnCodecError();
                }
            } else if (msg.what == MediaChannelDefine.MSG_FIRST_GET_VIDEO_CODEC) {
                boolean isError = false;
                // Needs surface, foreground state, a parameter set and no codec; otherwise the
                // later MSG_UI_SURFACE_CREATED creates it.
                if((( surface != null) && (mediaChannel.getState() == MediaChannel.MCState.MC_RUN_FRONT) && (videoCodecParaIdx >= 0) && (videoDecoder == null))) {
                    if(!openMediaCodecDecoder()) {
                        Log.e(TAG, "handleMessage MSG_FIRST_GET_VIDEO_CODEC openMediaCodecDecoder failed channel:" + mediaChannel.getChannelId());
                        isError = true;
                    } else {
                        Log.i(TAG, "handleMessage MSG_FIRST_GET_VIDEO_CODEC: openMediaCodecDecoder over channel:" + mediaChannel.getChannelId());
                    }
                } else {
                    Log.i(TAG, "handleMessage MSG_FIRST_GET_VIDEO_CODEC: over Surface Not ready channel:" + mediaChannel.getChannelId());
                }

                if (isError && videoDecoderListener != null) {
                    videoDecoderListener.OnCodecError();
                }
            } else if (MediaChannelDefine.MSG_RECREATE_VIDEO_CODEC == msg.what) {
                // Sent by the worker after it releases the codec, so videoDecoder is usually
                // already null; the new codec is sized from the current head parameter set.
                if(videoDecoder != null) {
                    try {
                        videoDecoder.stop();
                    } catch (Exception e) {
                        Log.e(TAG, "handleMessage MSG_UI_SURFACE_DESTROYED videoDecoder flush stop exception" + e.getMessage() + " channel:" + mediaChannel.getChannelId());
                    } finally {
                        videoDecoder.release();
                        videoDecoder = null;
                    }
                }
                avaIndexQuene.clear();
                boolean isError = false;
                if(!openMediaCodecDecoder()) {
                    Log.e(TAG, "handleMessage MSG_RECREATE_VIDEO_CODEC openMediaCodecDecoder failed channel:" + mediaChannel.getChannelId());
                    isError = true;
                } else {
                    Log.i(TAG, "handleMessage MSG_RECREATE_VIDEO_CODEC: openMediaCodecDecoder over channel:" + mediaChannel.getChannelId());
                }
                if(isError && videoDecoderListener != null) {
                    videoDecoderListener.OnCodecError();
                }
            }
        }
    }

    @Override
    public void setSurface(Surface surface) {
        super.setSurface(surface);
        Message message = new Message();
        message.what = this.surface == null? MediaChannelDefine.MSG_UI_SURFACE_DESTROYED:MediaChannelDefine.MSG_UI_SURFACE_CREATED;
        if(videoDecodeHandler != null) {
            videoDecodeHandler.sendMessage(message);
        }
    }

    /**
     * Receives the raw bytes of every frame while dumping.
     */
    private FileOutputStream dumpFile = null;
    /**
     * Opening is tried once only; if it fails, dumpFile stays null and nothing is written.
     */
    private boolean dumpPending =true;
    @Override
    public void onVideoFrame(byte[] buffer, int len, long ts) {
        ComBuffer b = new ComBuffer(buffer, len, ts);
        b.setCodecParaIdx(videoCodecParaIdx);
        if(dump){
            if(dumpPending) {
                dumpPending = false;
                String filePath = dumpPath != null ? dumpPath :
                        "/sdcard/mirror_" + mediaChannel.getChannelId() + (mime.equals(MediaFormat.MIMETYPE_VIDEO_HEVC)?".h265":".h264");
                Log.i(TAG, "onVideoFrame: filePath:" + filePath + " channel:" + mediaChannel.getChannelId() );
                try {
                    dumpFile = new FileOutputStream(filePath);
                    Log.e(TAG,"open file: " + filePath);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Log.e(TAG, "open file:" + filePath  +" failed: " + e.getMessage() +  " channel:" + mediaChannel.getChannelId() );
                }
            }
        }

        if (dumpFile != null) {
            try {
                dumpFile.write(buffer, 0, len);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Queued before the signal so the woken worker sees the frame.
        bufferedVideoQueue.offer(b);
        videoStat.videobitInputThisRound += buffer.length * 8;
        videoStat.videoFramesInputThisRound++;
        videoStat.totalVideoFramesInput++;

        try {
            videoLock.lock();
            videoCond.signal();
        } finally {
            videoLock.unlock();
        }
    }

    /**
     * 删除此buffer之前的解码参数
     * @param codecParaIdx
     */
    private void removeOldVideoCodec(int codecParaIdx) {
        while(videoCodecParaList.size() > 1 &&
               videoCodecParaList.peek().getId() < codecParaIdx) {
            videoCodecParaList.poll();
        }
    }

    @Override
    public void onNotifyMirrorVideoCodecPara(int width, int height, byte[] codecPara, int codecParaLen) {
        // Pre-increment means the first set gets id 0.
        VideoCodecPara cp = new VideoCodecPara(width, height, codecPara, codecParaLen, ++videoCodecParaIdx);
        synchronized (this) {
            videoCodecParaList.add(cp);
        }

        Log.i(TAG, "onNotifyMirrorVideoCodecPara: videoCodecParaIdx:" + videoCodecParaIdx + " codecPara:" + cp + " channel:" + mediaChannel.getChannelId());

        // Only the first set (id 0) triggers a codec for the parameter-waiting strategies; later
        // sets are handled by the worker's resolution check under
        // CONST_CREATE_CODEC_SURFCAE_AND_VIDEOCODEC_CHANGED.
        if ((CONST_CREATE_CODEC_SURFCAE_AND_VIDEOCODEC_READY == codecCreateStrategy ||
                CONST_CREATE_CODEC_SURFCAE_AND_VIDEOCODEC_CHANGED == codecCreateStrategy) && videoCodecParaIdx == 0) {
                Message message = new Message();
                message.what = MediaChannelDefine.MSG_FIRST_GET_VIDEO_CODEC;
                if (videoDecodeHandler != null) {
                    videoDecodeHandler.sendMessage(message);
                }
        }

    }
    private String mime;
    /**
     * Crop edges are inclusive, so crop-left 0 and crop-right 1919 give 1920; returns 0 when
     * neither crop nor width is present.
     */
    private int getWidthFromMediaFormat(MediaFormat videoFormat)   {
        int width = 0;
        if(videoFormat.containsKey("crop-right") && videoFormat.containsKey("crop-left")){
            width = videoFormat.getInteger("crop-right") + 1 - videoFormat.getInteger("crop-left");
        } else if(videoFormat.containsKey(MediaFormat.KEY_WIDTH)){
            width = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
            Log.d(TAG, "onOutputFormatChanged format width = " + width +  " format:" + videoFormat.toString() + " channel:" + mediaChannel.getChannelId());
        }
        return width;
    }

    /**
     * Inclusive like width: crop-top 0 and crop-bottom 1079 give 1080; returns 0 when neither crop
     * nor height is present.
     */
    private int getHeightFromMediaFormat(MediaFormat videoFormat)   {
        int height = 0;
        if(videoFormat.containsKey("crop-top") && videoFormat.containsKey("crop-bottom")){
            height = videoFormat.getInteger("crop-bottom") + 1 - videoFormat.getInteger("crop-top");
        } else if(videoFormat.containsKey(MediaFormat.KEY_HEIGHT)){
            height = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
            Log.d(TAG, "onOutputFormatChanged format width = " + height +  " format:" + videoFormat.toString() +   " channel:" + mediaChannel.getChannelId());
        }
        return height;
    }


    @Override
    public VideoStatInfo getVideoStat() {
        return videoStat;
    }

    @Override
    public void setDumpPath(String path) {
        this.dumpPath = path;
    }

    @Override
    public void stat() {
        videoStat.videoFramesInBuffer =  bufferedVideoQueue.size();
    }
}
