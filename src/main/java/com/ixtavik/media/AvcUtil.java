/*
 * Detects whether an H.264 Annex B buffer starts with an SPS or PPS NAL unit, in one overload for
 * a ComBuffer and one for a plain byte array.
 */
package com.ixtavik.media;

import com.ixtavik.cbox.module.ComBuffer;

public class AvcUtil {
    public static boolean isSpsPpsFrame(ComBuffer buf) {
        // The length comes from getLen, not from the backing array's size.
        int len = buf.getLen();

        if (len < 8)
            return false;

        byte[] b = buf.getBuffer();

        int nalu_type = 0;

        // A 3-byte start code puts the NAL header at b[3], a 4-byte one at b[4]; its low five bits
        // are the unit type, 7 for SPS and 8 for PPS. Buffers under 8 bytes or without a start
        // code give false.
        if (b[0] == 0 && b[1] == 0 && b[2] == 1) {
            nalu_type = (b[3] & 0x1f);
        } else if (b[0] == 0 && b[1] == 0 && b[2] == 0 && b[3] == 1) {
            nalu_type = (b[4] & 0x1f);
        }

        if (nalu_type == 7 || nalu_type == 8) {
            return true;
        }

        return false;
    }
    
    public static boolean isSpsPpsFrame(byte[] b) {
        int len = b.length;

        if (len < 8)
            return false;

        int nalu_type = 0;

        if (b[0] == 0 && b[1] == 0 && b[2] == 1) {
            nalu_type = (b[3] & 0x1f);
        } else if (b[0] == 0 && b[1] == 0 && b[2] == 0 && b[3] == 1) {
            nalu_type = (b[4] & 0x1f);
        }

        if (nalu_type == 7 || nalu_type == 8) {
            return true;
        }
        return false;
    }
}
