/*
 * Pushes PNG pictures through the DLNA engine from a local DlnaMediaServer, whose delays keep each
 * download in flight long enough to see the loading state. The first picture takes 6 s, so the
 * speed text and loading layout can be checked while it loads. The second takes 3 s and shows that
 * the old picture is hidden while the new one loads. A path the server does not serve brings the
 * fail toast, and "exit_all" as the URI returns to the main activity. Widths tell the pictures
 * apart: 800 for the first, 400 for the second.
 */
package com.ixtavik.bjcastsdk.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtavik.bjcast.activity.MainActivity;
import com.ixtavik.bjcastsdk.R;
import com.ixtavik.bjcastsdk.view.surfaceview.DlnaPictureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import engine.DlnaEngine;
import engine.DlnaMediaServer;
import host.ProgramStart;

/** Pictures pushed by a DLNA controller: loading with its speed, shown, the next one loading, a failing one, then "exit_all". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class DlnaPictureCastTest {

    /** The picture view's own image (the one it adds with no id). */
    static ImageView picture(Activity screen) {
        // The picture view is found by type in the whole window; its first ImageView child is
        // returned and any later one is ignored.
        DlnaPictureView view = DlnaCastScreens.find(screen.getWindow().getDecorView(), DlnaPictureView.class);
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof ImageView) {
                return (ImageView) view.getChildAt(i);
            }
        }
        throw new AssertionError("no picture");
    }

    @Test
    public void picturesAreDownloadedAndShownAndAFailureShowsTheFailImage() throws Exception {
        // a slow network: the photo comes 6 s after it is asked for
        DlnaMediaServer server = new DlnaMediaServer()
                .serve("/photo.png", DlnaCastScreens.png(Color.rgb(30, 90, 160), 800, 600), "image/png", 6000)
                .serve("/next.png", DlnaCastScreens.png(Color.rgb(160, 90, 30), 400, 300), "image/png", 3000);
        ProgramStart.launch();
        ProgramStart.run(2);

        DlnaCastScreens.push(server.url("/photo.png"), "");
        Activity screen = ProgramStart.front();
        TextView speed = screen.findViewById(R.id.net_speed);
        // The speed text must appear within 4 s, well before the 6 s photo arrives.
        assertTrue(DlnaCastScreens.runUntil(() -> speed.getText().length() > 0, 4));
        assertTrue(speed.getText().toString().endsWith("KB/S"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loading_layout).getVisibility());
        DlnaCastScreens.shot(screen, "dlna-picture-loading");
        // Up to 8 s covers the 6 s delay plus startup.
        assertTrue(DlnaCastScreens.runUntil(() -> screen.findViewById(R.id.loading_layout).getVisibility() == View.GONE, 8));
        assertEquals(800, ((BitmapDrawable) picture(screen).getDrawable()).getBitmap().getWidth());
        DlnaCastScreens.shot(screen, "dlna-picture");

        // a second picture on the same session: the loading state, not the old picture, until it comes
        DlnaCastScreens.push(server.url("/next.png"), "");
        // Within 1 s of the new push the old picture is hidden.
        assertTrue(DlnaCastScreens.runUntil(() -> picture(screen).getVisibility() == View.GONE, 1));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loading_layout).getVisibility());
        // 5 s covers the 3 s delay of next.png.
        assertTrue(DlnaCastScreens.runUntil(() -> screen.findViewById(R.id.loading_layout).getVisibility() == View.GONE, 5));
        assertEquals(400, ((BitmapDrawable) picture(screen).getDrawable()).getBitmap().getWidth());

        DlnaCastScreens.push(server.url("/missing.png"), "");
        String fail = screen.getString(R.string.download_picture_fail);
        assertTrue(DlnaCastScreens.runUntil(() -> fail.equals(ShadowToast.getTextOfLatestToast()), 5));
        // The shown image is no longer the 800-wide first photo.
        assertNotEquals(800, ((BitmapDrawable) picture(screen).getDrawable()).getBitmap().getWidth());
        DlnaCastScreens.shot(screen, "dlna-picture-fail");

        DlnaEngine.invokeAction(DlnaEngine.ACTION_SET_AV_TRANSPORT_URI, "exit_all", "", "127.0.0.1");
        assertTrue(DlnaCastScreens.runUntil(() -> ProgramStart.front() instanceof MainActivity, 5));
        server.stop();
    }
}
