/*
 * Runs the home screen on a fixed 960x540dp landscape TV configuration and checks what it shows:
 * the stored device name, a non-empty IP, the cast QR code, the membership button text, and that
 * two cast engines are running. It then takes the rendered screen and cuts it at the right edge of
 * the cast QR layout. The QR code read from the left part must match the cast QR drawable, and the
 * code read from the right part must match the payment popup. The codes are compared as decoded
 * text, so on-screen scaling does not matter.
 */
package com.ixtavik.bjcast.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtavik.bjcast.R;
import com.ixtavik.bjcast.utils.SharedPreferenceHelper;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

import engine.BJCastEngine;
import engine.GooglecastEngine;
import host.ProgramStart;

/**
 * NATIVE graphics mode gives bitmaps real pixels, which decode needs. The qualifiers fix the
 * screen size, so the split position is the same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class MainActivityTest {

    @Test
    public void homeScreenShowsDeviceNetworkQrCodeAndMembership() throws Exception {
        Activity home = ProgramStart.launchOnTv();
        ProgramStart.run(2);
        assertTrue(home instanceof MainActivity);
        // The label must equal the value held in preferences, not a fixed string.
        assertEquals(SharedPreferenceHelper.getInstance().getDeviceName(),
                ((TextView) home.findViewById(R.id.device_name)).getText().toString());
        assertFalse(((TextView) home.findViewById(R.id.device_ip)).getText().toString().isEmpty());
        assertNotNull(((ImageView) home.findViewById(R.id.cast_qrcode)).getDrawable());
        assertEquals(home.getString(R.string.open_membership),
                ((TextView) home.findViewById(R.id.subscription_button)).getText().toString());
        assertTrue(BJCastEngine.isRunning());
        assertTrue(GooglecastEngine.isRunning());

        // on a TV box the payment popup shows beside the cast QR, each read from the screen
        Bitmap screen = ProgramStart.screen(home);
        // This is a pixel x coordinate on the screen bitmap. Everything left of it is treated as
        // the cast QR and everything right of it as the payment popup.
        int split = home.findViewById(R.id.cast_qrcode_layout).getRight();
        // The second window in the list is taken to be the payment popup shown above the
        // activity's own window.
        ImageView payment = ProgramStart.windows(home).get(1).findViewById(R.id.qr_code);
        assertEquals(decode(((BitmapDrawable) ((ImageView) home.findViewById(R.id.cast_qrcode)).getDrawable()).getBitmap()),
                decode(Bitmap.createBitmap(screen, 0, 0, split, screen.getHeight())));
        assertEquals(decode(((BitmapDrawable) payment.getDrawable()).getBitmap()),
                decode(Bitmap.createBitmap(screen, split, 0, screen.getWidth() - split, screen.getHeight())));
    }

    /**
     * Decodes the first QR code found in a bitmap and returns its text. If no code is found,
     * QRCodeReader throws and the test fails there.
     */
    private static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // The stride equals the width, so the rows are packed with no padding, which is the layout
        // RGBLuminanceSource expects.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // HybridBinarizer with TRY_HARDER is used because the screen crops contain other content
        // besides the code.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(
                bitmap.getWidth(), bitmap.getHeight(), pixels))), Map.of(DecodeHintType.TRY_HARDER, true)).getText();
    }
}
