/*
 * Mutable holder for a video's width and height, a codec configuration byte array with its valid
 * length, and an id.
 */
package com.ixtavik.media;

import java.util.Arrays;

public class VideoCodecPara {
    private int width;

    private int height;

    /**
     * Stored by reference and not copied, so later changes to the caller's array show through
     * here.
     */
    private byte[] codecBuffer;

    /**
     * Tracked apart from codecBuffer.length, so the array can hold more bytes than this count
     * marks as valid.
     */
    private int codecBufferLen;

    private int id;

    /**
     * Sets id to -1, the value this class uses when no id is given.
     */
    public VideoCodecPara(int width, int height, byte[] codecBuffer, int codecBufferLen) {
        this.width = width;
        this.height = height;
        this.codecBuffer = codecBuffer;
        this.codecBufferLen = codecBufferLen;
        this.id = -1;
    }

    public VideoCodecPara(int width, int height, byte[] codecBuffer, int codecBufferLen, int id) {
        this.width = width;
        this.height = height;
        this.codecBuffer = codecBuffer;
        this.codecBufferLen = codecBufferLen;
        this.id = id;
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

    public byte[] getCodecBuffer() {
        return codecBuffer;
    }

    public void setCodecBuffer(byte[] codecBuffer) {
        this.codecBuffer = codecBuffer;
    }

    public int getCodecBufferLen() {
        return codecBufferLen;
    }

    public void setCodecBufferLen(int codecBufferLen) {
        this.codecBufferLen = codecBufferLen;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // Prints every byte of codecBuffer, including any bytes past codecBufferLen.
        return "VideoCodecPara{" +
                "width=" + width +
                ", height=" + height +
                ", codecBuffer=" + Arrays.toString(codecBuffer) +
                ", codecBufferLen=" + codecBufferLen +
                ", id=" + id +
                '}';
    }
}
