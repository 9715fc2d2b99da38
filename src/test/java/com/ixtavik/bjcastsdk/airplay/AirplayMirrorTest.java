/*
 * Drives an AirPlay mirror session end to end on a simulated 1920×1080 landscape screen.
 * Connecting through the engine opens the cast screen with a surface view bound to the channel.
 * Once surfaces are handed over the channel runs in front, and five video and five audio frames
 * are fed. Disconnecting kills the channel and brings back the main activity. Decoded frames are
 * counted through the CastInfoEvent subscriber and played audio through Robolectric's audio-track
 * listener, both set up before launch so that no early event or write is missed.
 */
package com.ixtavik.bjcastsdk.airplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import com.ixtavik.bjcast.activity.MainActivity;
import com.ixtavik.bjcastsdk.R;
import com.ixtavik.bjcastsdk.activity.CastDisplayActivity;
import com.ixtavik.bjcastsdk.base.MediaConfHelper;
import com.ixtavik.bjcastsdk.event.CastInfoEvent;
import com.ixtavik.bjcastsdk.view.surfaceview.AirplaySurfaceVideoView;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.cbox.module.UserInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.atomic.AtomicInteger;

import engine.AirplayEngine;
import host.ProgramStart;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class AirplayMirrorTest {
    /**
     * Sum of getEncodeFrame over every CastInfoEvent received; after five video frames it must be
     * exactly 5.
     */
    private final AtomicInteger decoded = new AtomicInteger();

    @Subscribe
    public void onStat(CastInfoEvent event) {
        decoded.addAndGet(event.getEncodeFrame());
    }

    @Test
    public void mirrorIsDecodedOnItsSurfaceAndItsAudioPlaysInFront() throws Exception {
        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        MediaConfHelper.getInstance().setEnableChannelStat(true);
        EventBus.getDefault().register(this);
        ProgramStart.launch();
        ProgramStart.run(2);

        UserInfo sender = new UserInfo(UserInfo.CALL_DEVICE_AIRPLAY, "iPhone");
        sender.ip = "127.0.0.1";
        MediaChannel ch = AirplayEngine.connect(new MediaChannelInfo(AirplayModuleImp.PLAY_TYPE_MIRROR), sender);
        byte[] spsPps = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1f, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
        // Codec parameters for a 720-wide, 1280-high portrait picture; these two sizes drive the
        // layout check at the end.
        AirplayEngine.codecPara(ch, 720, 1280, spsPps, spsPps.length);
        ProgramStart.run(1);
        Activity screen = ProgramStart.front();
        assertTrue(screen instanceof CastDisplayActivity);
        AirplaySurfaceVideoView view = (AirplaySurfaceVideoView) ((FrameLayout) screen.findViewById(R.id.parent)).getChildAt(0);
        assertSame(ch, view.getChannel());

        // Surfaces are handed over before the state is checked; MC_RUN_FRONT is expected once they
        // exist.
        ProgramStart.giveSurfaces(screen.getWindow().getDecorView());
        ProgramStart.run(0.5);
        assertEquals(MediaChannel.MCState.MC_RUN_FRONT, ch.getState());
        byte[] idr = {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0, 0x33};
        for (int i = 0; i < 5; i++) {
            AirplayEngine.videoFrame(ch, idr, idr.length, i * 33_000L);
            AirplayEngine.audioFrame(ch, new byte[1408], 1408, i * 8_000L);
        }
        ProgramStart.run(1.5);
        assertEquals(5, decoded.get());
        // Five 1408-byte audio frames give at least 5 × 1408 = 7040 bytes written; more is
        // allowed.
        assertTrue(played.get() >= 5 * 1408);
        // the decoder's portrait picture is fitted into the landscape screen
        assertEquals(1080, view.getChildAt(0).getLayoutParams().height);
        // The 1280-high picture is scaled to 1080 high, so its width is 720 × 1080 / 1280 = 607.5,
        // kept as 607.
        assertEquals(607, view.getChildAt(0).getLayoutParams().width);

        AirplayEngine.disconnect(ch);
        ProgramStart.run(1);
        assertEquals(MediaChannel.MCState.MC_DEAD, ch.getState());
        assertTrue(ProgramStart.front() instanceof MainActivity);
    }
}
