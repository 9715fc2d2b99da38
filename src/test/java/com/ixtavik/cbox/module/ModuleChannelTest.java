/*
 * Checks the module layer with a stub implementation in place of the player. BJCastModule hands
 * each engine connect to the implementation: the implementation's negotiation picks the video
 * track stored in the channel info, and the channel it returns is tagged with the user and its ip.
 * kickOut releases the channel through the implementation and removes the engine session, a
 * refused channel leaves no session, and an engine init error is returned by initModule. A last
 * test checks that the buffer pool reuses a released buffer.
 */
package com.ixtavik.cbox.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import engine.BJCastEngine;

@RunWith(RobolectricTestRunner.class)
public class ModuleChannelTest {

    static class TestChannel extends MediaChannel {
        TestChannel(MediaChannelInfo info) { super(info); }
        @Override public boolean open() { return true; }
        @Override public void close() { }
    }

    /**
     * refuse makes reqMediaChannel return null; released records each channel handed back, in
     * order.
     */
    static class TestImp extends ModuleImpItf {
        final List<MediaChannel> released = new ArrayList<>();
        boolean refuse;
        @Override public MediaChannel reqMediaChannel(MediaChannelInfo info, UserInfo user) {
            return refuse ? null : new TestChannel(info);
        }
        @Override public void relMediaChannel(MediaChannel channel) { released.add(channel); }
        @Override public VideoTrackInfo mediaNegotiation(VideoTrackInfo[] offered, UserInfo user) {
            // Picks the last offer, so with {small, big} the channel info ends up holding big.
            return offered[offered.length - 1];
        }
    }

    @Test
    public void senderSessionReachesImpAndIsTaggedThenKickedOut() {
        BJCastModule module = new BJCastModule();
        TestImp imp = new TestImp();
        module.setImp(imp);
        assertEquals(0, module.initModule(RuntimeEnvironment.getApplication(), new Properties()));

        UserInfo user = new UserInfo();
        user.ip = "10.0.0.7";
        VideoTrackInfo small = new VideoTrackInfo();
        VideoTrackInfo big = new VideoTrackInfo();
        MediaChannelInfo info = new MediaChannelInfo(1);
        MediaChannel ch = BJCastEngine.connect(new VideoTrackInfo[]{small, big}, info, user);

        assertSame(info, ch.getMediaInfo());
        assertSame(big, info.getVideoTrack());
        // The module tags the channel with the user object itself and its ip string.
        assertSame(user, ch.getProp("user"));
        assertEquals("10.0.0.7", ch.getProp("ip"));

        module.kickOut(ch);
        assertEquals(List.of(ch), imp.released);
        assertTrue(BJCastEngine.getSessions().isEmpty());
    }

    @Test
    public void refusedChannelIsNotTaggedAndInitErrorIsReturned() {
        BJCastModule module = new BJCastModule();
        TestImp imp = new TestImp();
        imp.refuse = true;
        module.setImp(imp);
        // initModule returns the engine's error, here -3; a second init with error 0 follows, so
        // the null connect below comes from the imp's refusal.
        BJCastEngine.setInitError(-3);
        assertEquals(-3, module.initModule(RuntimeEnvironment.getApplication(), new Properties()));
        BJCastEngine.setInitError(0);
        module.initModule(RuntimeEnvironment.getApplication(), new Properties());
        assertNull(BJCastEngine.connect(new VideoTrackInfo[]{new VideoTrackInfo()},
                new MediaChannelInfo(1), new UserInfo()));
        assertTrue(BJCastEngine.getSessions().isEmpty());
    }

    @Test
    public void comBufferPoolReusesReleasedBuffer() {
        ComBufferPool pool = new ComBufferPool();
        // A 1000-byte buffer used for 10 bytes and released is handed out again for an 800-byte
        // request: a released buffer at least as large is reused.
        ComBuffer first = pool.reqBuffer(1000);
        first.setLen(10);
        pool.relBuffer(first);
        ComBuffer again = pool.reqBuffer(800);
        assertSame(first, again);
        assertTrue(again.getCap() >= 800);
    }
}
