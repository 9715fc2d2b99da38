/*
 * Amplifies 16-bit little-endian PCM samples in place by a gain factor, clamping any sample that
 * would overflow the short range. Each clamp lowers the factor to a little below the level that
 * would just have fit, so later samples clip less, and setFactor keeps the factor between 1.0 and
 * the starting value.
 */
package com.ixtavik.bjcastsdk.audio;

import com.ixtavik.cbox.util.Log;

public class AudioAgc {
    private static String TAG = AudioAgc.class.getSimpleName();
    public static int SAMPLE_MAX_VALUE = Short.MAX_VALUE;
    public static int SAMPLE_MIN_VALUE = Short.MIN_VALUE;
    private double factor;
    /**
     * Starting gain, kept as the upper bound that setFactor will not exceed.
     */
    private double srcFactor;

    public AudioAgc(double f) {
        factor = srcFactor = f;
    }

    /**
     * The low byte is masked to avoid sign extension; e.g. bytes 0x34, 0x12 give 0x1234.
     */
    public static short getShort(byte[] b, int offset) {
        return (short) ((b[offset + 1] << 8) | b[offset + 0] & 0xff);
    }

    /**
     * 自动增益
     */
    public void filter(byte[] b, int offset, int size) {
        // A gain below 1.01 counts as no gain, and the buffer is left unchanged.
        if (factor < 1.01) {
            return;
        }
        int sample = size;
        // An odd trailing byte is not a full sample and is left untouched.
        if ((size & 1) == 1) {
            sample--;
        }
        for (int i = offset; i < offset + sample; i += 2) {
            double scr = (double) getShort(b, i);
            int value = (int) (scr * factor);
            if (value > SAMPLE_MAX_VALUE) {
                // E.g. factor 2.0 and sample 20000: f is about 1.638, so the factor becomes about
                // 1.638 - 0.362/32, roughly 1.627.
                double f = SAMPLE_MAX_VALUE / scr;
                if (factor > f) {
                    setFactor(f - (factor - f) / 32, true);
                }
                value = SAMPLE_MAX_VALUE;
            } else if (value < SAMPLE_MIN_VALUE) {
                double f = SAMPLE_MIN_VALUE / scr;
                if (factor > f) {
                    setFactor(f - (factor - f) / 32, true);
                }
                value = SAMPLE_MIN_VALUE;
            }
            b[i + 1] = (byte) ((value >> 8) & 0xff);
            b[i] = (byte) (value & 0xff);
        }
    }

    public void filter(byte[] b) {
        if (factor < 1.01) {
            return;
        }
        for (int i = 0; i < b.length; i += 2) {
            double scr = (double) getShort(b, i);
            int value = (int) (scr * factor);
            if (value > SAMPLE_MAX_VALUE) {
                double f = SAMPLE_MAX_VALUE / scr;
                if (factor > f) {
                    setFactor(f - (factor - f) / 32, true);
                }
                value = SAMPLE_MAX_VALUE;
            } else if (value < SAMPLE_MIN_VALUE) {
                double f = SAMPLE_MIN_VALUE / scr;
                if (factor > f) {
                    setFactor(f - (factor - f) / 32, true);
                }
                value = SAMPLE_MIN_VALUE;
            }
            b[i + 1] = (byte) ((value >> 8) & 0xff);
            b[i] = (byte) (value & 0xff);
        }
    }

    /**
     * 设置自动增益系数
     */
    public void setFactor(double f, boolean adjust) {
        // Out-of-range values are ignored; adjust only appears in the log.
        if (f < 1.0 || f > srcFactor) {
            return;
        }
        Log.i(TAG, "channel setFactor: from " + factor + " to " + f + " isOverFlowAdjst:"+adjust);
        factor = f;
    }

}
