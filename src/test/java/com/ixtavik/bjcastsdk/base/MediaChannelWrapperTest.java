/*
 * Checks that a trial limit sent as a channel event counts down. At zero it posts one
 * CloseChannelEvent carrying the channel's id and clears the trial timer. Closed subscribes on the
 * default EventBus and collects the ids it receives.
 */
package com.ixtavik.bjcastsdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixtavik.bjcastsdk.event.CloseChannelEvent;
import com.ixtavik.cbox.module.MediaChannelInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MediaChannelWrapperTest {

    public static class Closed {
        /**
         * Copy-on-write, so the test thread can read the list while events are added from whatever
         * thread posts them.
         */
        final List<Integer> ids = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onClose(CloseChannelEvent event) {
            ids.add(event.getChannelId());
        }
    }

    @Test
    public void trialCountdownEndsTheSessionAtZero() throws Exception {
        Closed closed = new Closed();
        EventBus.getDefault().register(closed);
        MediaChannelWrapper ch = new MediaChannelWrapper(new MediaChannelInfo(1));
        ch.setChannelId(7);
        ch.onChannelEvent(10000, "{\"limit_duation\":1}");
        // Polls every 100 ms for at most 40 rounds (4 s) and stops at the first close.
        for (int i = 0; i < 40 && closed.ids.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of(7), closed.ids);
        assertNull(ch.getTrailTimer());
        EventBus.getDefault().unregister(closed);
    }
}
