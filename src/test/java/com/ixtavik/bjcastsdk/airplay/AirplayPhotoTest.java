/*
 * Checks that an AirPlay photo session shows a sent JPEG in the picture view bound to its channel.
 * A 640×480 solid-green bitmap is compressed and pushed through the engine after the session's
 * screen has had a second to open. The test then finds the view's ImageView and inspects the
 * decoded bitmap. Native graphics mode makes Bitmap compression and decoding produce real pixels.
 */
package com.ixtavik.bjcastsdk.airplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixtavik.bjcastsdk.R;
import com.ixtavik.bjcastsdk.view.surfaceview.DlnaPictureView;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.cbox.module.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

import engine.AirplayEngine;
import host.ProgramStart;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AirplayPhotoTest {

    @Test
    public void photoIsShownInThePictureView() throws Exception {
        ProgramStart.launch();
        ProgramStart.run(2);
        UserInfo sender = new UserInfo(UserInfo.CALL_DEVICE_AIRPLAY, "iPhone");
        sender.ip = "127.0.0.1";
        MediaChannel ch = AirplayEngine.connect(new MediaChannelInfo(AirplayModuleImp.PLAY_TYPE_PHOTO), sender);
        // A second of running lets the connect open the picture view before the photo is sent.
        ProgramStart.run(1);
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        AirplayEngine.photo(ch, jpeg.toByteArray());
        ProgramStart.run(0.5);

        Activity screen = ProgramStart.front();
        DlnaPictureView view = (DlnaPictureView) ((FrameLayout) screen.findViewById(R.id.parent)).getChildAt(0);
        assertSame(ch, view.getChannel());
        ImageView shown = null;
        // If there are several ImageView children, the last one is kept.
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof ImageView) {
                shown = (ImageView) view.getChildAt(i);
            }
        }
        assertTrue(shown.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        assertEquals(640, bitmap.getWidth());
        int pixel = bitmap.getPixel(320, 240);
        // JPEG is lossy, so the centre pixel at (320, 240) is checked against loose bounds rather
        // than exact Color.GREEN: green above 240, red and blue below 16.
        assertTrue(Color.green(pixel) > 240 && Color.red(pixel) < 16 && Color.blue(pixel) < 16);
    }
}
