/*
 * Holds width, height, receiverFrame, encodeFrame, lostPackage, format and kbps for a channel,
 * plus a queue size and a show flag. Lombok @Data adds accessors, equals, hashCode and toString
 * for every field, but it skips the four accessors written by hand below. There is no empty
 * constructor, so callers must pass the stream values up front.
 */
package com.ixtavik.bjcastsdk.event;

import lombok.Data;

/**
 * 获取码率、分辨率、丢包等信息的event事件
 *
 */
@Data
public class CastInfoEvent {
    private int channelId;
    private int width;
    private int height;
    private int receiverFrame;
    private int encodeFrame;
    private float lostPackage;
    private String format;
    private float kbps;
    private int queueSize;
    /**
     * Only setShow changes this flag, so both constructors leave it false and leave queueSize at
     * 0.
     */
    private boolean isShow;

    public CastInfoEvent(int channelId, int width, int height, int receiverFrame, int encodeFrame, float lostPackage, String format, float kbps) {
        this.channelId = channelId;
        this.width = width;
        this.height = height;
        this.receiverFrame = receiverFrame;
        this.encodeFrame = encodeFrame;
        this.lostPackage = lostPackage;
        this.format = format;
        this.kbps = kbps;
    }

    /**
     * Same as the first constructor without a channel id, so channelId stays 0 until setChannelId
     * is called.
     */
    public CastInfoEvent(int width, int height, int receiverFrame, int encodeFrame, float lostPackage, String format, float kbps) {
        this.width = width;
        this.height = height;
        this.receiverFrame = receiverFrame;
        this.encodeFrame = encodeFrame;
        this.lostPackage = lostPackage;
        this.format = format;
        this.kbps = kbps;
    }

    public int getQueueSize() {
        return queueSize;
    }

    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    public boolean isShow() {
        return isShow;
    }

    public void setShow(boolean show) {
        isShow = show;
    }
}
