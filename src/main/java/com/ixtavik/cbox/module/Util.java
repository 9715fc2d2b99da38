package com.ixtavik.cbox.module;

import android.os.Build;

public class Util {
    public static final String TAG = "cbox";

    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * True when any NAL unit of the Annex B frame is an IDR slice (type 5); the frame is walked
     * by its 3- and 4-byte start codes, so SPS and PPS in front of the slice are passed over.
     */
    public static boolean isAvcKeyFrame(ComBuffer buf) {
        byte[] b = buf.getBuffer();
        int len = buf.getLen();
        // i + 3 < len keeps the NAL header byte b[i + 3] in range; a 4-byte start code 00 00 00 01
        // matches here one byte in, at its last 00 00 01.
        for (int i = 0; i + 3 < len; i++) {
            if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) {
                int naluType = b[i + 3] & 0x1f;
                if (naluType == 5) {
                    return true;
                }
                // With the loop's i++ this resumes at the header byte, so the same start code is
                // not matched twice.
                i += 2;
            }
        }
        return false;
    }
}
