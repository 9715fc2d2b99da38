/*
 * Decodes AAC audio frames for one media channel on its own handler thread and hands each decoded
 * PCM block to a listener. open() starts the thread and posts a worker that creates, configures
 * and starts a MediaCodec, and that worker then posts a decode loop that reposts itself. Frames
 * pushed through onAudioFrame go into a shared queue held to about 50 entries, and each pass of
 * the loop feeds at most one frame and drains at most one output block. The loop ends when the
 * channel reaches MC_DEAD or taking an input buffer throws. close() quits and joins the thread
 * before it clears the queue and releases the codec, and creation and decode failures are reported
 * through onAACDecodeError.
 */
package com.ixtavik.media.player;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.ixtavik.cbox.module.ComBuffer;
import com.ixtavik.cbox.module.MediaChannel;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * AAC解码器，主要是同步直接解码AAC数据
 */
public class BJCastSyncAacDecoder {
    private static final String TAG = BJCastSyncAacDecoder.class.getSimpleName();

    /**
     * Codes passed to onAACDecodeError: 1 when the codec cannot be created, configured or started,
     * and 2 when taking an input buffer throws.
     */
    private static final int AACDecodeError_SUCCESS = 0;
    private static final int AACDecodeError_CREATE_CODEC_ERR = 1;
    private static final int AACDecodeError_Decode_ERR = 2;

    protected MediaChannel mediaChannel;
    private int aacCodecStatus = AACDecodeError_SUCCESS;
    //缓存队列的最大帧数
    private final static int MAX_BUFF_VIDEO_QUEUE_SIZE = 50;

    private BJCastSyncAacDecoderListener aacDecoderListener;
    private MediaCodec audioDecoder = null;
    /**
     * Reused for every dequeueOutputBuffer call; its size field tells how many PCM bytes the last
     * output block holds.
     */
    private MediaCodec.BufferInfo audioInfo = null;

    private HandlerThread audioDecodeThread = null;
    /**
     * Bound to audioDecodeThread, so both workers and every codec call they make run on that one
     * thread.
     */
    private Handler audioDecodeHandler = null;

    /**
     * While nonzero, onAudioFrame discards every incoming frame.
     */
    private int aacDecodeErr = 0;

    /**
     * Filled by onAudioFrame on the caller's thread and drained by AudioDecoderAndRender on the
     * decode thread, hence a concurrent queue.
     */
    private ConcurrentLinkedQueue<ComBuffer> bufferedAudioQueue = new ConcurrentLinkedQueue<ComBuffer>();

    public BJCastSyncAacDecoder(MediaChannel mediaChannel, BJCastSyncAacDecoderListener aacDecoderListener) {

        this.mediaChannel = mediaChannel;
        this.aacDecoderListener = aacDecoderListener;
    }

    /**
     * Queues one AAC frame; frames that arrive before the prepare worker has assigned audioDecoder
     * are dropped rather than kept. Example: with 50 frames queued, the next one makes the size
     * 51, which is over the cap, so dropSome removes the oldest and 50 remain.
     */
    public void onAudioFrame(byte[] aacBuffer, int len, long ts) {
        if(aacDecodeErr!=0){
            //有问题不要处理
            return ;
        }
        if (audioDecoder != null) {
            // The decode loop later copies getLen() bytes of this frame into a codec input buffer
            // and passes getTs() as its presentation time.
            ComBuffer buff_ = new ComBuffer(aacBuffer, len, ts);
            bufferedAudioQueue.offer(buff_);
            //如果队列超了，那么就把队列的丢一点数据
            if (bufferedAudioQueue.size() > MAX_BUFF_VIDEO_QUEUE_SIZE) {
                dropSome();
            }
        }
    }

    /**
     * Removes only the single oldest frame, and only if the size is still over the cap, because
     * the decode thread may have taken frames since the check in onAudioFrame.
     */
    private void dropSome(){
        if (bufferedAudioQueue.size() > MAX_BUFF_VIDEO_QUEUE_SIZE) {
            bufferedAudioQueue.poll();
        }
    }

    public void stat() {
    }

    /**
     * Returns true once the thread is started and the prepare worker is posted; the codec is
     * created later on the decode thread, so a creation failure reaches the listener, not this
     * return value.
     */
    public boolean open() {
        Log.i(TAG, "=*= audioDecoder  channel:" + mediaChannel.getChannelId() + "open start");

        audioInfo = new MediaCodec.BufferInfo();

        audioDecodeThread = new HandlerThread("channel_audio_decode_" + mediaChannel.getChannelId());
        audioDecodeThread.start();
        audioDecodeHandler = new Handler(audioDecodeThread.getLooper());
        audioDecodeHandler.post(new AudioDecoderPrepareWorker());

        Log.i(TAG, "=*= audioDecoder  channel:" + mediaChannel.getChannelId() + "open done");
        return true;
    }

    public void close() {

        Log.i(TAG, "BJCastSyncAacDecoder close: start channel:" + mediaChannel.getChannelId());

        // The thread is quit and joined first so that no worker is still using audioDecoder when
        // it is stopped and released below.
        if (audioDecodeThread != null) {
            audioDecodeThread.quit();
            try {
                audioDecodeThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            audioDecodeThread = null;
        }

        bufferedAudioQueue.clear();

        if (audioDecoder != null) {
            try {
                // Any exception from stop() is swallowed so that release() still runs.
                audioDecoder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            audioDecoder.release();
            audioDecoder = null;
        }
        Log.i(TAG, "BJCastSyncAacDecoder close: end channel:" + mediaChannel.getChannelId());
    }

    /**
     * Takes at most one output block from the codec; outtime is the dequeueOutputBuffer timeout in
     * microseconds, so 0 returns at once and 10000 waits up to 10 ms. Any exception from the codec
     * ends the call with nothing delivered.
     */
    private void decodeAudioAndPlay(long outtime) {
        ByteBuffer[] outputBuffers;
        int outIndex = -1;
        try {
            // The array is read before dequeuing so the returned index can be used with it
            // directly.
            outputBuffers = audioDecoder.getOutputBuffers();
            outIndex = audioDecoder.dequeueOutputBuffer(audioInfo, outtime);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        switch (outIndex) {
            // The refreshed array is not kept here; the next call reads it again at the top.
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                com.ixtavik.cbox.util.Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED channelId:" + mediaChannel.getChannelId());
                try {
                    audioDecoder.getOutputBuffers();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                try {
                    com.ixtavik.cbox.util.Log.d(TAG, "New format " + audioDecoder.getOutputFormat() + " channelId:" + mediaChannel.getChannelId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Nothing was ready within outtime; the caller's loop simply tries again on a later
            // pass.
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                break;
            default:
                //把解码后的PCM数据交给监听者
                if (audioInfo.size > 0) {
                    ByteBuffer buf = outputBuffers[outIndex];
                    ComBuffer pcmBuf = new ComBuffer(audioInfo.size);
                    buf.get(pcmBuf.getBuffer(), 0, audioInfo.size);
                    ((Buffer) buf).clear();

                    pcmBuf.setLen(audioInfo.size);
                    pcmBuf.setTs(0);

                    if (this.aacDecoderListener != null) {
                        aacDecoderListener.onDecodedPcmFrame(pcmBuf);
                    }
                }

                try {
                    // Runs even when size is 0, since every dequeued index must go back to the
                    // codec; false means nothing is rendered to a surface.
                    audioDecoder.releaseOutputBuffer(outIndex, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    //创建并配置音频解码器
    private class AudioDecoderPrepareWorker implements Runnable {

        /**
         * Runs once on the decode thread. Assigning audioDecoder also lets onAudioFrame start
         * queuing, so frames can pile up while configure and start run; they wait because the
         * decode loop is posted only after start succeeds.
         */
        public void run() {

            Log.i(TAG, "=*= audioDecoder  channel:" + mediaChannel.getChannelId() + " create codec start");

            try {
                audioDecoder = MediaCodec.createDecoderByType("audio/mp4a-latm");
            } catch (IOException e) {
                com.ixtavik.cbox.util.Log.e(TAG, "createaudioDecoder failed" + e.getMessage() + " channelId:" + mediaChannel.getChannelId());

                if (aacDecoderListener != null) {
                    aacDecoderListener.onAACDecodeError(AACDecodeError_CREATE_CODEC_ERR);
                    aacCodecStatus = AACDecodeError_CREATE_CODEC_ERR;
                }
                return;
            }

            if (audioDecoder == null) {
                com.ixtavik.cbox.util.Log.e(TAG, "Can't find audio info! channelId:" + mediaChannel.getChannelId());
                if (aacDecoderListener != null) {
                    aacDecoderListener.onAACDecodeError(AACDecodeError_CREATE_CODEC_ERR);
                }
                return;
            }

            //创建音频格式化
            MediaFormat audioformat = MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2);

            // Five bytes are allocated but three are written; flip() sets the limit to 3, so only
            // those three bytes are passed as csd-0, the codec-specific data read by configure.
            ByteBuffer byteBuffer = ByteBuffer.allocate(5);
            byte[] byte1 = new byte[]{(byte) 0xB9, (byte) 0x91};
            byteBuffer.put(byte1);
            byteBuffer.put((byte) 0x00);
            ((Buffer) byteBuffer).flip();

            audioformat.setByteBuffer("csd-0", byteBuffer);

            //设置输出
            try {
                // No surface, crypto or flags are given, so decoded PCM stays in output buffers
                // and decodeAudioAndPlay reads it back from there.
                audioDecoder.configure(audioformat, null, null, 0);// 音频解码 没有输出
                //启动解码器
                audioDecoder.start();

                //解码任务
                audioDecodeHandler.post(new AudioDecoderAndRender());
                Log.i(TAG, "=*= audioDecoder  channel:" + mediaChannel.getChannelId() + " create codec done");

            } catch (Exception e) {
                e.printStackTrace();
                if (aacDecoderListener != null) {
                    aacCodecStatus = AACDecodeError_CREATE_CODEC_ERR;
                    aacDecoderListener.onAACDecodeError(AACDecodeError_CREATE_CODEC_ERR);
                }
                // After a failed configure or start the codec is released and audioDecoder goes
                // back to null, which stops onAudioFrame from queuing more frames.
                audioDecoder.release();
                audioDecoder = null;
            }
        }
    }

    ///播放音频
    private class AudioDecoderAndRender implements Runnable {
        /**
         * One pass of a loop that reposts itself on audioDecodeHandler; each pass feeds at most
         * one queued frame and drains at most one output block.
         */
        public void run() {

            // Once the channel is MC_DEAD, this pass releases the codec, empties the queue and
            // returns without reposting, which ends decoding for the channel.
            if (MediaChannel.MCState.MC_DEAD == mediaChannel.getState()) {
                if (audioDecoder != null) {
                    try {
                        audioDecoder.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    audioDecoder.release();
                    audioDecoder = null;
                }

                //队列里清空
                bufferedAudioQueue.clear();
                com.ixtavik.cbox.util.Log.d(TAG, "AudioDecoderAndRender exit channel:" + mediaChannel.getChannelId());
                return;
            } else if (audioDecoder == null) {//MediaCodec对象未创建好就等待
                // Checks again every 10 ms until a codec exists.
                audioDecodeHandler.postDelayed(this, 10);
                return;
            }

            //从队列里取一帧数据进行解码，解码后播放
            synchronized (bufferedAudioQueue) {
                //真下解码数据
                if (!bufferedAudioQueue.isEmpty()) {
                    int inputBufferIndex = -1;
                    ByteBuffer[] inputBuffers = null;
                    try {
                        inputBuffers = audioDecoder.getInputBuffers();
                        // Waits up to 10000 µs (10 ms) for a free input buffer; a negative index
                        // means none became free in time.
                        inputBufferIndex = audioDecoder.dequeueInputBuffer(10000);// 等待10ms
                    } catch (Exception e) {
                        e.printStackTrace();

                        // This path returns without reposting, so after a decode error the loop
                        // does not run again.
                        if (aacDecoderListener != null) {
                            aacDecoderListener.onAACDecodeError(AACDecodeError_Decode_ERR);
                        }

                        return;
                    }

                    if (inputBufferIndex >= 0) {
                        ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                        ((Buffer) inputBuffer).clear();

                        // The frame is taken off the queue only after an input buffer has been
                        // secured, so a busy codec does not cost a frame here.
                        ComBuffer b = bufferedAudioQueue.poll();
                        inputBuffer.put(b.getBuffer(), 0, b.getLen());

                        ((Buffer) inputBuffer).flip();

                        try {
                            // A failure here is only logged, and the polled frame is not queued
                            // again.
                            audioDecoder.queueInputBuffer(inputBufferIndex, 0, b.getLen(), b.getTs(), 0);// 给队列输入需要解码的数据
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        //播放
                        decodeAudioAndPlay(0);

                        // Reposts at once while frames remain, otherwise waits 10 ms before the
                        // next pass.
                        if (bufferedAudioQueue.isEmpty()) {
                            //队列没有东西了，就等待
                            audioDecodeHandler.postDelayed(this, 10);
                        } else {
                            //队列还有东西，那么就继续执行解码
                            audioDecodeHandler.post(this);
                        }
                    } else {
                        // No input buffer was free, so this pass drains output instead, waiting up
                        // to 10 ms, and then tries again at once.
                        decodeAudioAndPlay(10000);
                        //继续执行
                        audioDecodeHandler.post(this);
                    }
                } else {
                    //队列没有数据，只取出解码输出
                    decodeAudioAndPlay(0);
                    //队列没有东西了，就等待
                    audioDecodeHandler.postDelayed(this, 10);
                }
            }
        }
    }


    public BJCastSyncAacDecoderListener getAacDecoderListener() {
        return aacDecoderListener;
    }

    public void setAacDecoderListener(BJCastSyncAacDecoderListener aacDecoderListener) {
        this.aacDecoderListener = aacDecoderListener;
    }

    /**
     * Both callbacks run on the decode thread; onAACDecodeError receives 1 or 2 from the codes
     * above.
     */
    public static abstract class BJCastSyncAacDecoderListener {
        public abstract void onDecodedPcmFrame(ComBuffer pcmBuf);

        ///解码器创建或解码出错
        public abstract void onAACDecodeError(int errCode);
    }
}
