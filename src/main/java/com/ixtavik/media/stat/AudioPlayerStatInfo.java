/*
 * Plain record of one channel's audio frame and byte counts with public, directly written fields.
 * reset and toString are its only methods, so all counting and any bitrate or loss-rate arithmetic
 * happen outside this class. audioSizeInBuffer is the one counter held in an AtomicInteger; the
 * rest are plain ints and floats with no locking.
 */
package com.ixtavik.media.stat;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds per-channel audio counters. Fields named ThisRound cover one reporting interval and are
 * cleared by reset. The totals, buffer levels, bitrate and loss fields keep their values across
 * resets.
 */
public class AudioPlayerStatInfo {
    public int totalAudioFramesInput = 0;
    public int totalAudioFramesOut = 0;
    public int audioFramesInputThisRound = 0;
    public int audioFramesOutThisRound = 0;
    public int audioSizeInThisRound = 0;
    public int audioSizeOutThisRound = 0;
    public int audioFramesInBuffer = 0;
    /**
     * Unlike the other counters this one is atomic, so toString reads it with get() rather than
     * directly.
     */
    public AtomicInteger audioSizeInBuffer = new AtomicInteger(0);
    public int audioFramesDropThisRound = 0;
    public int dropAudioSizeThisRound = 0;

    /**
     * Kept across reset, like the loss rates below.
     */
    public float bitrate_kbps = 0; //码率kbps
    public float bitrate_kbps_this_round = 0; //本轮码率kbps
    public float lostrate_this_round = 0;
    public float lostrate = 0;

    /**
     * Zeroes only the six per-interval counters; bitrate_kbps_this_round and lostrate_this_round
     * are left untouched despite their names.
     */
    public void reset() {
        audioFramesInputThisRound = 0;
        audioFramesOutThisRound = 0;
        audioSizeInThisRound = 0;
        audioSizeOutThisRound = 0;
        dropAudioSizeThisRound = 0;
        audioFramesDropThisRound = 0;
    }

    @Override
    public String toString() {
        // Prints the per-round bitrate under the label audioBpsThisRound with "kbps" appended as
        // text, and leaves out bitrate_kbps and both loss-rate fields.
        return "AudioPlayerStatInfo{" +
                "audioBpsThisRound=" + bitrate_kbps_this_round +
                "kbps, totalAudioFramesInput=" + totalAudioFramesInput +
                ", totalAudioFramesOut=" + totalAudioFramesOut +
                ", audioFramesInputThisRound=" + audioFramesInputThisRound +
                ", audioFramesOutThisRound=" + audioFramesOutThisRound +
                ", audioFramesDropThisRound=" + audioFramesDropThisRound +
                ", audioSizeInThisRound=" + audioSizeInThisRound +
                ", audioSizeOutThisRound=" + audioSizeOutThisRound +
                ", audioFramesInBuffer=" + audioFramesInBuffer +
                ", audioSizeInBuffer=" + audioSizeInBuffer.get() +
                ", dropAudioSizeThisRound=" + dropAudioSizeThisRound +
                '}';
    }
}
