/*
 * Holds the format of one video stream as six int fields: size, codec type, frame rate, bitrate
 * and timestamp clock rate. Each constructor fills only some of the fields and sets the rest to 0,
 * so which constructor made an instance decides which values are meaningful. Because every field
 * is a primitive, clone() gives a fully independent copy.
 */
package com.ixtavik.cbox.module;

/**
 * One video stream's format, as offered by a sender or chosen by the receiver.
 * videoCodecType: 0 unknown, 1 H264, 2 H265. A new VideoTrackInfo() is the empty track that
 * negotiation falls back to.
 */
public class VideoTrackInfo implements Cloneable {
    private int width;
    private int height;
    private int videoCodecType;
    private int frameRate;
    private int bitrate;
    private int clockRate;

    /**
     * Sets every field to 0, which is the empty track.
     */
    public VideoTrackInfo() {
        this.width = 0;
        this.height = 0;
        this.videoCodecType = 0;
        this.frameRate = 0;
        this.bitrate = 0;
        this.clockRate = 0;
    }

    /**
     * @param clockRate timestamp clock of the stream in Hz, e.g. 90000 for RTP video
     */
    public VideoTrackInfo(int width, int height, int clockRate, int videoCodecType) {
        this.width = width;
        this.height = height;
        this.clockRate = clockRate;
        // This constructor takes clockRate third and the codec fourth, while the five-argument one
        // takes the codec third; a call with four ints lands here.
        this.videoCodecType = videoCodecType;
        // Frame rate and bitrate stay 0 here, just as clockRate stays 0 in the five-argument
        // constructor.
        this.frameRate = 0;
        this.bitrate = 0;
    }

    public VideoTrackInfo(int width, int height, int videoCodecType, int frameRate, int bitrate) {
        this.width = width;
        this.height = height;
        this.videoCodecType = videoCodecType;
        this.frameRate = frameRate;
        this.bitrate = bitrate;
        this.clockRate = 0;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getVideoCodecType() {
        return videoCodecType;
    }

    public void setVideoCodecType(int videoCodecType) {
        this.videoCodecType = videoCodecType;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getClockRate() {
        return clockRate;
    }

    public void setClockRate(int clockRate) {
        this.clockRate = clockRate;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies all six int fields. CloneNotSupportedException cannot occur because
        // the class implements Cloneable.
        return super.clone();
    }

    @Override
    public String toString() {
        return "VideoTrackInfo{" +
                "width=" + width +
                ", height=" + height +
                ", videoCodecType=" + videoCodecType +
                ", frameRate=" + frameRate +
                ", bitrate=" + bitrate +
                ", clockRate=" + clockRate +
                '}';
    }
}
