/*
 * Turns a string into a QR code bitmap in caller-chosen foreground and background colours.
 * Optional charset, error-correction and margin hints reach ZXing's QRCodeWriter only when
 * non-empty. The resulting bit matrix is copied cell by cell into an int buffer, which then fills
 * a new ARGB_8888 bitmap. Returns null for empty content, a negative size or an encoding failure.
 */
package com.ixtavik.bjcast.utils;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.ixtavik.cbox.util.Log;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

public class ZxingUtil {
    private static final String TAG = "ZxingUtil";
    public static Bitmap createQrCodeBitmap(String content,int widthPix,
                                            int heightPix, String strCharSet, String ecc_level, String margin_width,
                                            int color_code, int background_color_code) {
        // Zero sizes pass this check; only negative ones are rejected.
        if (TextUtils.isEmpty(content)||widthPix<0||heightPix<0) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            // Empty arguments add no hint, so ZXing uses its own default for that setting.
            Hashtable<EncodeHintType, String> hst = new Hashtable<>();

            if (!TextUtils.isEmpty(strCharSet))
                hst.put(EncodeHintType.CHARACTER_SET, strCharSet);
            if (!TextUtils.isEmpty(ecc_level))
                hst.put(EncodeHintType.ERROR_CORRECTION, ecc_level);// 容错级别
            if (!TextUtils.isEmpty(margin_width))
                hst.put(EncodeHintType.MARGIN, margin_width);// 设置空白边距的宽度
            BitMatrix matrix = null;

            matrix = new QRCodeWriter().encode(content,
                    BarcodeFormat.QR_CODE, widthPix, heightPix, hst);


            // Row-major buffer: pixel (x, y) sits at y * widthPix + x, so with width 200 the pixel
            // (5, 2) lands at index 405.
            int[] pixels = new int[widthPix * heightPix];

            for (int y = 0; y < heightPix; y++) {

                for (int x = 0; x < widthPix; x++) {

                    if (matrix.get(x, y)) {

                        // 如果有黑块点，就按自定义的颜色给像素点上色

                        pixels[y * widthPix + x] = color_code;

                    } else {

                        pixels[y * widthPix + x] = background_color_code;

                    }

                }

            }
            bitmap = Bitmap.createBitmap(widthPix, heightPix,Bitmap.Config.ARGB_8888);

            // The stride equals widthPix because rows are packed with no padding.
            bitmap.setPixels(pixels, 0, widthPix, 0, 0, widthPix, heightPix);

        } catch (WriterException e) {
            // The failure is only logged, and null is returned because bitmap was never assigned.
            Log.i(TAG,e.toString());
        }

        return bitmap;

    }

}
