/*
 * Holds the format of one audio stream: sample bit depth, sample rate, channel count, codec code
 * and bitrate. It is filled either all at once by the five-argument constructor or one field at a
 * time through the setters. toString lists every field for logging.
 */
package com.ixtavik.cbox.module;

/**
 * One audio stream's format. audioCodecType: 100 PCM, 101 AAC, 102 Opus.
 */
public class AudioTrackInfo {
    private int sampleBits;
    private int sampleRate;
    private int channels;
    private int audioCodecType;
    private int bitrate;

    /**
     * Every field starts at 0, and 0 is none of the codec codes 100 to 102, so an empty track can
     * be told apart from a configured one by its codec type.
     */
    public AudioTrackInfo() {
        this.sampleBits = 0;
        this.sampleRate = 0;
        this.channels = 0;
        this.audioCodecType = 0;
        this.bitrate = 0;
    }

    /**
     * All five arguments are ints, so their order matters: bits, rate, channels, codec, bitrate.
     * For example, sampleBits 16, channels 2 and codec 101 describe 16-bit stereo AAC.
     */
    public AudioTrackInfo(int sampleBits, int sampleRate, int channels, int audioCodecType, int bitrate) {
        this.sampleBits = sampleBits;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.audioCodecType = audioCodecType;
        this.bitrate = bitrate;
    }

    public int getSampleBits() {
        return sampleBits;
    }

    public void setSampleBits(int sampleBits) {
        this.sampleBits = sampleBits;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public int getAudioCodecType() {
        return audioCodecType;
    }

    /**
     * No check is made that the value is one of the listed codec codes.
     */
    public void setAudioCodecType(int audioCodecType) {
        this.audioCodecType = audioCodecType;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    @Override
    public String toString() {
        return "AudioTrackInfo{" +
                "sampleBits=" + sampleBits +
                ", sampleRate=" + sampleRate +
                ", channels=" + channels +
                ", audioCodecType=" + audioCodecType +
                ", bitrate=" + bitrate +
                '}';
    }
}
