/*
 * Device helpers: a random display name, a random hexadecimal device id, and a probe of whether
 * the first H.264 decoder found accepts 3840x2160 frames; the probe walks the platform codec list
 * through a private helper.
 */
package com.ixtavik.bjcast.utils;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

import java.util.Random;
import java.util.UUID;

public class DeviceUtil {

    private static final String TAG = "DeviceUtil";

    /**
     * 获取设备名称
     *
     * @return
     */
    public static String getDeviceName() {
        Random random = new Random();
        // nextInt(9999) gives 0 to 9998 with no zero padding, so names differ in length.
        final int i = random.nextInt(9999);
        return "必捷投屏_" + i;
    }


    public static String newRandomDeviceId() {
        // A random UUID without its four hyphens leaves 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }



    public static boolean is4KDecodingSupported()
    {
        MediaCodecInfo vtat_defcodec = selectCodec(MediaFormat.MIMETYPE_VIDEO_AVC);
        if(vtat_defcodec != null)
        {
            MediaCodecInfo.CodecCapabilities ed = vtat_defcodec.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
            MediaCodecInfo.VideoCapabilities sd =  ed.getVideoCapabilities();
            // Only the size is checked, not frame rate, and only for the first matching decoder.
            return sd.isSizeSupported(3840, 2160);
        }

        return false;
    }

    private static MediaCodecInfo selectCodec(String mime) {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder()) continue;
            String[] supportedTypes = codecInfo.getSupportedTypes();
            for (int j = 0; j < supportedTypes.length; ++j) {
                if (supportedTypes[j].equalsIgnoreCase(mime)) {
                    Log.d(TAG, "selectCodec: " + codecInfo.isEncoder() + " " + codecInfo.getName());
                    // First match in list order wins.
                    return codecInfo;
                }
            }
        }
        return null;
    }


}
