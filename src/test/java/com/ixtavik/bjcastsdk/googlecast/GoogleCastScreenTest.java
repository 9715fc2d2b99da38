/*
 * Drives a screen-mirroring session through the engine's entry points inside the launched program
 * and checks what the Android side does with it. The shadow AVC decoder copies each input buffer
 * into decoded, and a shadow AudioTrack listener adds each written buffer to played, so both lists
 * show what reached the platform and in what order. The first session carries AAC audio: frames
 * wait until the surface view has a surface, then the decoder gets them from the key frame on, and
 * cursor, rotation and disconnect act on the cast view. A second session with the PCM codec type
 * checks that samples reach the AudioTrack unchanged and with no decode thread.
 */
package com.ixtavik.bjcastsdk.googlecast;

import static com.ixtavik.bjcastsdk.googlecast.GoogleCastWebPageTest.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.ixtavik.bjcastsdk.activity.CastDisplayActivity;
import com.ixtavik.bjcastsdk.view.surfaceview.ChromeCastSurfaceView;
import com.ixtavik.cbox.module.AudioTrackInfo;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.cbox.module.UserInfo;
import com.ixtavik.cbox.module.VideoTrackInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import engine.GooglecastEngine;
import host.ProgramStart;

/** A Google Cast screen session in the running program, with AAC and then PCM audio. */
@RunWith(RobolectricTestRunner.class)
public class GoogleCastScreenTest {
    private static final byte[] P_FRAME = {0, 0, 0, 1, 0x41, 1, 2, 3};
    private static final byte[] KEY_FRAME = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1f, 0, 0, 0, 1, 0x68, (byte) 0xce,
            0x3c, (byte) 0x80, 0, 0, 0, 1, 0x65, (byte) 0x88, 0, 1};
    /** An ADTS header (AAC LC, 48000 Hz, stereo) and 3 bytes of payload. */
    private static final byte[] AAC_FRAME = {(byte) 0xff, (byte) 0xf1, 0x4c, (byte) 0x80, 0x01, 0x5f,
            (byte) 0xfc, 0x21, 0x10, 0x04};

    /**
     * The shadow callbacks add to these lists while the test thread reads them; copy-on-write
     * lists allow that without locking.
     */
    private final List<byte[]> decoded = new CopyOnWriteArrayList<>();
    private final List<byte[]> played = new CopyOnWriteArrayList<>();

    /**
     * Offers one 1280x720 video track and a 16-bit, 48000 Hz stereo audio track whose codec type
     * is the argument: 101 for the AAC session and 100 for the PCM one, as the test's comments
     * name them. The sender is a Chromecast call device at 127.0.0.1.
     */
    private static MediaChannel connect(int audioCodecType) {
        MediaChannelInfo info = new MediaChannelInfo(1);
        info.setAudioTrack(new AudioTrackInfo(16, 48000, 2, audioCodecType, 128000));
        return GooglecastEngine.connect(new VideoTrackInfo[]{new VideoTrackInfo(1280, 720, 1, 30, 4000000)}, info,
                new UserInfo(UserInfo.CALL_DEVICE_CHROMECAST, "Chrome", "127.0.0.1", "Chrome tab", "", ""));
    }

    /**
     * Looks for any live thread named with the audio decode prefix; after a disconnect, and in the
     * PCM session, there must be none.
     */
    private static boolean audioDecodeThreadRuns() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().startsWith("channel_audio_decode_"));
    }

    @Test
    public void screenSessionDecodesOnItsSurfacePlaysAudioAndFollowsTheSender() throws Exception {
        ProgramStart.addDecoders();
        // Registered after the program's own decoders; each queued input buffer's remaining bytes
        // become one entry in decoded.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 20, 0,
                (in, out) -> {
                    byte[] frame = new byte[in.remaining()];
                    in.get(frame);
                    decoded.add(frame);
                }));
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        ProgramStart.launch();
        ProgramStart.run(2);

        MediaChannel channel = connect(101);
        // One simulated second lets the engine open the channel and bring the cast activity to the
        // front before front() is read.
        ProgramStart.run(1);
        // Video tracks plus channel info of type 1 give the screen channel; the web page test
        // passes a URL instead.
        assertTrue(channel instanceof GeneralScreenRenderChannel);
        Activity cast = ProgramStart.front();
        assertTrue(cast instanceof CastDisplayActivity);
        ChromeCastSurfaceView view = find(cast.getWindow().getDecorView(), ChromeCastSurfaceView.class);
        SurfaceView surface = find(view, SurfaceView.class);

        // No frame reaches the decoder before the surface exists; then the stream starts at its key frame.
        GooglecastEngine.videoFrame(channel, KEY_FRAME, KEY_FRAME.length, 1000);
        // Half a second with no surface leaves decoded empty, yet the key frame sent here is still
        // the first decoded entry later, so it is held, not dropped.
        ProgramStart.run(0.5);
        assertTrue(decoded.isEmpty());
        ProgramStart.giveSurfaces(cast.getWindow().getDecorView());
        GooglecastEngine.videoFrame(channel, P_FRAME, P_FRAME.length, 1033);
        for (int i = 0; i < 3; i++) {
            // Timestamps 1000, 1021 and 1042; each frame yields one buffer in played, giving the
            // count of 3 below.
            GooglecastEngine.audioFrame(channel, AAC_FRAME, AAC_FRAME.length, 1000 + 21 * i);
        }
        ProgramStart.run(1);
        assertArrayEquals(KEY_FRAME, decoded.get(0));
        assertArrayEquals(P_FRAME, decoded.get(1));
        assertEquals(3, played.size());
        // The decoder's size (1920x1080) fits the surface to 16:9 in the view's space.
        assertEquals(view.getWidth() * 9 / 16, surface.getLayoutParams().height, 1);

        // A blank 16x16 image encoded as PNG serves as the cursor shape; its content does not
        // matter, only that the view shows it.
        Bitmap cursor = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        cursor.compress(Bitmap.CompressFormat.PNG, 100, png);
        GooglecastEngine.cursorShape(channel, png.toByteArray());
        GooglecastEngine.cursorPos(channel, (short) 960, (short) 540);
        GooglecastEngine.rotate(channel, 90);
        ProgramStart.run(0.5);
        // The cursor is the last child of the cast view: an ImageView that turns visible once
        // shape and position have arrived.
        View mouse = view.getChildAt(view.getChildCount() - 1);
        assertTrue(mouse instanceof ImageView && mouse.getVisibility() == View.VISIBLE);
        // The rotate call's 90 degrees lands on the SurfaceView's rotation property.
        assertEquals(90f, surface.getRotation(), 0f);
        GooglecastEngine.hideCursor(channel);
        ProgramStart.run(0.5);
        assertEquals(View.GONE, mouse.getVisibility());

        // The sender leaves: the view goes, and no audio decoding goes on.
        GooglecastEngine.disconnect(channel);
        ProgramStart.run(1);
        assertFalse(ProgramStart.front() instanceof CastDisplayActivity);
        assertFalse(audioDecodeThreadRuns());

        // PCM goes to the AudioTrack as it comes, with no decoder.
        played.clear();
        MediaChannel pcm = connect(100);
        ProgramStart.run(1);
        byte[] samples = {1, 2, 3, 4, 5, 6, 7, 8};
        // Timestamp 0 is enough; the eight bytes must come out of the AudioTrack as the first
        // played buffer, byte for byte.
        GooglecastEngine.audioFrame(pcm, samples, samples.length, 0);
        ProgramStart.run(0.5);
        assertArrayEquals(samples, played.get(0));
        assertFalse(audioDecodeThreadRuns());
        GooglecastEngine.disconnect(pcm);
    }
}
