/*
 * Plays raw PCM audio for one media channel on its own worker thread. open starts the thread and
 * posts a task that builds and starts an AudioTrack, then posts a render task. onAudioFrame
 * appends buffers to a concurrent queue, adds their bytes to audioStat.audioSizeInBuffer and
 * signals a condition. The render task waits on that condition, writes the queue into the track,
 * optionally discards old audio when too many bytes are buffered, and reposts itself until the
 * channel reaches MC_DEAD.
 */
package com.ixtavik.media.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.ixtavik.cbox.module.ComBuffer;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.WorkHandler;
import com.ixtavik.cbox.module.WorkThread;
import com.ixtavik.media.stat.AudioPlayerStatInfo;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import static com.ixtavik.cbox.module.MediaChannel.MCState.MC_DEAD;

public class PCMAudioPlayer {

    private static final String TAG = "PCMAudioPlayer";

    protected MediaChannel mediaChannel;

    private AudioTrack audioPlayer = null;

    /**
     * onAudioFrame and close signal audioCond under this lock, and each render run awaits it once
     * before draining.
     */
    private ReentrantLock audioLock = new ReentrantLock();
    private Condition audioCond = audioLock.newCondition();
    /**
     * Volatile because close writes it on the caller's thread while the render task reads it on
     * the worker thread; open sets it back to false.
     */
    private volatile boolean closing = false;
    /**
     * Filled on the caller's thread and drained only on the worker thread; the byte total lives in
     * audioStat.audioSizeInBuffer, not in the queue.
     */
    private ConcurrentLinkedQueue<ComBuffer> bufferedAudioQueue = new ConcurrentLinkedQueue<>();

    private WorkHandler audioHandler = null;
    private WorkThread audioThread = null;
    private AudioRenderWorker audioWorker = null;

    /**
     * Every element is set to 8821 after any drop, and canDropSomeAudio is cleared after each
     * drop.
     */
    private int[] gapSizeStateArray = new int[5];
    private boolean canDropSomeAudio = false;

    private AudioPlayerStatInfo audioStat = new AudioPlayerStatInfo();

    private boolean enableDropAudio = false;

    public PCMAudioPlayer(MediaChannel mediaChannel) {
        this.mediaChannel = mediaChannel;
        this.enableDropAudio = false;
    }

    public PCMAudioPlayer(MediaChannel mediaChannel,boolean enable) {
        this.mediaChannel = mediaChannel;
        this.enableDropAudio = enable;
    }

    /**
     * Returns true once the setup task is posted, before the track exists. The minimum size is
     * computed from the caller's channelConfig and audioFormat, but the track itself is always
     * stereo 16-bit PCM on the music stream.
     */
    public boolean open(final int sampleRateInHz, final int channelConfig, final int audioFormat) {
// Android会自动获取AudioTrack最小范围，这边用AudioTrack.getMinBufferSize的两倍
        Log.i(TAG, "=*= audioPlayer open channel:" + mediaChannel.getChannelId() + " start");
        closing = false;
        audioThread = new WorkThread("PCMAudioPlayer_audio_" + mediaChannel.getChannelId());
        audioThread.start();
        audioHandler = new WorkHandler(audioThread.getLooper());
        audioWorker = new AudioRenderWorker();

        audioHandler.post(new Runnable() {
            @Override
            public void run() {
                // The channel may already be dead when the worker runs this; then no track is
                // built and no render task is posted.
                if (mediaChannel.getState() == MC_DEAD) {
                    return;
                }
                if(audioPlayer == null) {
                    final int minBufferSize = AudioTrack.getMinBufferSize(sampleRateInHz,
                            channelConfig,
                            audioFormat);
                    try {
                        Log.i(TAG, "=*= run: audioPlayer channel:" + mediaChannel.getChannelId() + " start");
                        audioPlayer = new AudioTrack(AudioManager.STREAM_MUSIC,
                                sampleRateInHz,
                                AudioFormat.CHANNEL_IN_STEREO,
                                AudioFormat.ENCODING_PCM_16BIT,
                                minBufferSize * 2,
                                AudioTrack.MODE_STREAM);

                        audioPlayer.play();
                        Log.i(TAG, "=*= run: audioPlayer channel:" + mediaChannel.getChannelId() + " done");

                        //准备完成,就Post一个Runnable给音频工作线程.
                        if (mediaChannel.getState() != MC_DEAD && audioHandler != null) {
                            // This first run uses a fresh AudioRenderWorker; later runs repost
                            // audioWorker.
                            audioHandler.post(new AudioRenderWorker());
                        }
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "run: audioPlayer IllegalArgumentException:" + e.toString() + " channel:" + mediaChannel.getChannelId());
                        // On failure the track stays null, so onAudioFrame keeps discarding frames
                        // and no render task starts.
                        if (audioPlayer != null) {
                            audioPlayer.release();
                            audioPlayer = null;
                        }
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "run: audioPlayer IllegalStateException:" + e.toString() + " channel:" + mediaChannel.getChannelId());
                        if (audioPlayer != null) {
                            audioPlayer.release();
                            audioPlayer = null;
                        }
                    }
                }
            }
        });
        Log.i(TAG, "=*= audioPlayer open channel:" + mediaChannel.getChannelId() + " done");
        return true;
    }

    /**
     * closing is set and signalled first so a render run blocked in await returns; the looper is
     * then quit and the thread joined, and only after the worker has ended is the track stopped
     * and released.
     */
    public void close() {
        if (audioThread != null) {
            try {
                audioLock.lock();
                closing = true;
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
        }

        if(audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
            Log.d(TAG, "audioPlayer release " + mediaChannel.getChannelId());
        }

        // Only the queue is cleared; audioStat counters, including audioSizeInBuffer, keep their
        // values.
        bufferedAudioQueue.clear();
    }

    /**
     * Discards from the head until at least 8820 bytes are gone or the queue is empty, so it can
     * overshoot: with 3528-byte buffers it drops three buffers, 10584 bytes.
     */
    private void dropSomeTooOldAudio() {
        int cur_drop_size = 0;
        int dropNum = 0;
        while (!bufferedAudioQueue.isEmpty() && cur_drop_size < 8820) {
            ComBuffer android_audio_buffer = bufferedAudioQueue.poll();
            audioStat.totalAudioFramesOut++;
            audioStat.audioFramesDropThisRound++;
            audioStat.dropAudioSizeThisRound += android_audio_buffer.getLen();
            audioStat.audioSizeInBuffer.addAndGet((-1) * android_audio_buffer.getLen());
            cur_drop_size += android_audio_buffer.getLen();
            dropNum++;
        }
        Log.w("PCMAudioPlayer" , "dropSomeTooOldAudio: dropAudio num:" + dropNum + " channel:" + mediaChannel.getChannelId());
    }

    /**
     * Discards from the head until the tracked byte count is at most 44100 or the queue is empty;
     * 90000 bytes in 4000-byte buffers loses twelve buffers, leaving 42000.
     */
    private void dropTooOldAudio() {
        int dropNum = 0;
        while (!bufferedAudioQueue.isEmpty() && audioStat.audioSizeInBuffer.get() > 44100) {
            ComBuffer android_audio_buffer = bufferedAudioQueue.poll();
            audioStat.totalAudioFramesOut++;
            audioStat.audioFramesDropThisRound++;
            audioStat.dropAudioSizeThisRound += android_audio_buffer.getLen();
            audioStat.audioSizeInBuffer.addAndGet((-1) * android_audio_buffer.getLen());
            dropNum++;
        }
        Log.w(TAG , "dropTooOldAudio: dropAudio num:" + dropNum + " channel:" + mediaChannel.getChannelId());
    }

    public void onAudioFrame(byte[] buffer , int size , long dts) {
        ComBuffer comBuffer = new ComBuffer(buffer , size , dts);
        onAudioFrame(comBuffer);
    }
    /**
     * Frames arriving while no track exists, before setup, after a failed open or after close, are
     * only counted as dropped.
     */
    public void onAudioFrame(ComBuffer android_audio_buffer) {
        if(audioPlayer == null){
            audioStat.audioFramesDropThisRound++;
            return;
        }

        bufferedAudioQueue.add(android_audio_buffer);
        audioStat.audioFramesInputThisRound++;
        audioStat.audioSizeInThisRound += android_audio_buffer.getLen();
        audioStat.audioSizeInBuffer.addAndGet(android_audio_buffer.getLen());
        audioStat.totalAudioFramesInput++;

        try {
            audioLock.lock();
            audioCond.signal();
        } finally {
            audioLock.unlock();
        }
    }

    /**
     * Maps 0..100 to a gain, e.g. 50 gives 0.5 on both channels; ignored when no track exists.
     */
    public void setVolume(int volume) {
        float scale = volume / 100.0F;
        if(audioPlayer != null) {
            audioPlayer.setStereoVolume(scale, scale);
        }
    }

    /**
     * Each run blocks once on audioCond, writes queued buffers until the queue is empty or the
     * channel is dead, then reposts audioWorker so the handler keeps calling it.
     */
    private class AudioRenderWorker implements Runnable{

        @Override
        public void run() {
            if (mediaChannel.getState() == MC_DEAD) {
                return ;
            }

            try {
                audioLock.lock();
                // Skipped when closing so a run after close does not block; an interrupt is only
                // printed and the run goes on to drain.
                if (!closing) audioCond.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                audioLock.unlock();
            }

            while (!bufferedAudioQueue.isEmpty() && mediaChannel.getState() != MC_DEAD) {
                // Above 88200 buffered bytes the backlog is cut to at most 44100, and the loop
                // re-checks before writing anything.
                if (audioStat.audioSizeInBuffer.get() >= 88200 && enableDropAudio) {
                    dropTooOldAudio();

                    canDropSomeAudio = false;
                    for (int i = 0 ; i < 5 ; i++) {
                        gapSizeStateArray[i] = 8821;
                    }
                    continue;
                }

                // The partial drop runs only between 25281 and 88199 buffered bytes and only while
                // canDropSomeAudio is true.
                if(audioStat.audioSizeInBuffer.get() > 25280 && canDropSomeAudio && enableDropAudio){
                    dropSomeTooOldAudio();

                    canDropSomeAudio = false;
                    for (int i = 0 ; i < 5 ; i++) {
                        gapSizeStateArray[i] = 8821;
                    }
                    continue;
                }

                ComBuffer android_audio_buffer = bufferedAudioQueue.poll();
                // In stream mode this byte-array write blocks until the track accepts the data,
                // which paces the loop to playback.
                audioPlayer.write(android_audio_buffer.buffer, 0, android_audio_buffer.getLen());

                audioStat.totalAudioFramesOut++;
                audioStat.audioFramesOutThisRound++;
                audioStat.audioSizeOutThisRound += android_audio_buffer.getLen();
                audioStat.audioSizeInBuffer.addAndGet((-1) * android_audio_buffer.getLen());
            }

            //当mediachannel未关闭,且audioHandler不为空,那么就再次Post到队列.
            if (mediaChannel.getState() != MC_DEAD && audioHandler != null) {
                audioHandler.post(audioWorker);
            }
        }
    }

    /**
     * Returns the live object this player keeps updating.
     */
    public AudioPlayerStatInfo getAudioStat() {
        return audioStat;
    }

    /**
     * Only audioFramesInBuffer is refreshed here, from the current queue length.
     */
    public void stat() {
        audioStat.audioFramesInBuffer = bufferedAudioQueue.size();
    }

}
