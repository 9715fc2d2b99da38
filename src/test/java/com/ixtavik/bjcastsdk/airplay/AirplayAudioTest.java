/*
 * Plays an AirPlay audio session from an iPhone sender on loopback through the running app. The
 * test connects a channel, sends track metadata and a 300x300 blue PNG cover, and gives surfaces
 * to the screen that comes to the front. It then feeds five audio frames. It checks the title,
 * artist and album labels, the cover bitmap, and that at least the bytes sent reached
 * Robolectric's AudioTrack.
 */
package com.ixtavik.bjcastsdk.airplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtavik.bjcastsdk.R;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.cbox.module.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import engine.AirplayEngine;
import host.ProgramStart;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AirplayAudioTest {

    @Test
    public void audioShowsTrackInfoAndCoverAndPlays() throws Exception {
        AtomicInteger played = new AtomicInteger();
        // Counts the bytes of every AudioTrack write. AtomicInteger is used because the writes may
        // come from a playback thread.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        ProgramStart.launch();
        ProgramStart.run(2);

        UserInfo sender = new UserInfo(UserInfo.CALL_DEVICE_AIRPLAY, "iPhone");
        sender.ip = "127.0.0.1";
        MediaChannel ch = AirplayEngine.connect(new MediaChannelInfo(AirplayModuleImp.PLAY_TYPE_AUDIO), sender);
        // The arguments are album, artist, title in that order, as the assertions below show.
        AirplayEngine.trackInfo(ch, "Kind of Blue", "Miles Davis", "So What");
        Bitmap art = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        art.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the center pixel decodes to exactly Color.BLUE.
        art.compress(Bitmap.CompressFormat.PNG, 100, png);
        AirplayEngine.coverArt(ch, png.toByteArray(), 0);
        ProgramStart.run(1);
        Activity screen = ProgramStart.front();
        // Surfaces are given once the audio screen is in front and before any frames are sent.
        ProgramStart.giveSurfaces(screen.getWindow().getDecorView());
        for (int i = 0; i < 5; i++) {
            // Five 1408-byte frames with timestamps 0, 8000, 16000, 24000 and 32000.
            AirplayEngine.audioFrame(ch, new byte[1408], 1408, i * 8_000L);
        }
        ProgramStart.run(0.5);

        assertEquals("So What", ((TextView) screen.findViewById(R.id.audio_title)).getText().toString());
        assertEquals("Miles Davis", ((TextView) screen.findViewById(R.id.audio_artist)).getText().toString());
        assertEquals("Kind of Blue", ((TextView) screen.findViewById(R.id.audio_album)).getText().toString());
        Bitmap cover = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.audio_coverArt)).getDrawable()).getBitmap();
        assertEquals(300, cover.getWidth());
        assertEquals(Color.BLUE, cover.getPixel(150, 150));
        // 5 × 1408 = 7040 bytes is the least that must reach the audio track.
        assertTrue(played.get() >= 5 * 1408);
    }
}
