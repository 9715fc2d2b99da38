/*
 * Carries one chunk of bytes together with its used length, capacity, timestamp, level counter and
 * codec parameter index. All of these are public mutable fields that also have getters and
 * setters.
 */
package com.ixtavik.cbox.module;

public class ComBuffer {
    public byte[] buffer;
    public int len;
    public int cap;
    public long ts;
    public int level;//缓存层次
    public int codecParaIdx;//codec para 的idx

    /**
     * Allocates an array of cap bytes; len starts at 0 and codecParaIdx at -1.
     */
    public ComBuffer(int cap) {
        this.buffer = new byte[cap];
        this.len = 0;
        this.cap = cap;
        this.ts = 0;
        this.level = 0;
        this.codecParaIdx = -1;
    }

    /**
     * Holds the caller's array by reference, without copying, and treats it as full: cap is set to
     * len, not to buf.length.
     */
    public ComBuffer(byte[] buf, int len, long ts) {
        this.buffer = buf;
        this.len = len;
        this.cap = len;
        this.ts = ts;
        this.level = 0;
        this.codecParaIdx = -1;
    }

    /**
     * Clears length, timestamp and level for reuse, but keeps the array, its bytes and
     * codecParaIdx.
     */
    public void reset() {
        this.len = 0;
        this.ts = 0;
        this.level = 0;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    public int getLen() {
        return len;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public int getCap() {
        return cap;
    }

    /**
     * Changes only the recorded capacity; the array itself is not resized.
     */
    public void setCap(int cap) {
        this.cap = cap;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public int getLevel() {
        return this.level;
    }

    public void incLevel() {
        this.level++;
    }

    /**
     * Package-private, unlike setLevel.
     */
    void resetLevel() {
        this.level = 0;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getCodecParaIdx() {
        return codecParaIdx;
    }

    public void setCodecParaIdx(int codecParaIdx) {
        this.codecParaIdx = codecParaIdx;
    }

    @Override
    public String toString() {
        return "ComBuffer{" +
                ", len=" + len +
                ", cap=" + cap +
                ", ts=" + ts +
                ", codecParaIdx=" + codecParaIdx +
                '}';
    }
}
