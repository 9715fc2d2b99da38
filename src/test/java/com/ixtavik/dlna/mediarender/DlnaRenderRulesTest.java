/*
 * Checks two rules of the renderer. parseSeekTarget reads a "unit=time" string into milliseconds,
 * with hours optional and seconds that may carry a decimal or a fraction, and rejects units that
 * are not times. Once ctl-1 has set a URI and played it, pause, play, stop, volume and mute from
 * ctl-2 reach no channel method and add no GENA event, while the same pause and stop from ctl-1 do
 * act.
 */
package com.ixtavik.dlna.mediarender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.cbox.module.ModuleImpItf;
import com.ixtavik.cbox.module.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import engine.DlnaEngine;

/** The rules the renderer rests on: seek targets read as times, and only the session's owner controls it. */
@RunWith(RobolectricTestRunner.class)
public class DlnaRenderRulesTest {

    @Test
    public void seekTargetsAreReadInTheirUnitsAndFractions() {
        // 1 h + 2 min + 3.5 s = 3,600,000 + 120,000 + 3,000 + 500 = 3,723,500 ms.
        assertEquals(3_723_500, DlnaMediaUtil.parseSeekTarget("REL_TIME=1:02:03.5"));
        // "1.1/4" reads as 1 second plus the fraction 1/4: 1 s + 0.25 s = 1,250 ms.
        assertEquals(1_250, DlnaMediaUtil.parseSeekTarget("ABS_TIME=0:00:01.1/4"));
        // An empty unit is still read as a time; two fields are minutes and seconds: 5 * 60 + 30 =
        // 330 s = 330,000 ms.
        assertEquals(330_000, DlnaMediaUtil.parseSeekTarget("=05:30"));
        assertThrows(IllegalArgumentException.class, () -> DlnaMediaUtil.parseSeekTarget("TRACK_NR=3"));
    }

    @Test
    public void aControllerOtherThanTheSessionsOwnerIsIgnored() {
        List<String> calls = new ArrayList<>();
        DlnaMediaRenderModule module = DlnaMediaRenderModule.getInstance();
        // The channel records each control call by name, and release adds "released", so the list
        // shows exactly what reached the player.
        module.setImp(new ModuleImpItf() {
            @Override public MediaChannel reqMediaChannel(MediaChannelInfo info, UserInfo user) {
                return new MediaChannel(info) {
                    @Override public boolean open() { return true; }
                    @Override public void close() { }
                    @Override public void play() { calls.add("play"); }
                    @Override public void pause() { calls.add("pause"); }
                    @Override public void setVolume(int percent) { calls.add("volume " + percent); }
                    @Override public void setMute() { calls.add("mute"); }
                    @Override public void setUnmute() { calls.add("unmute"); }
                };
            }
            @Override public void relMediaChannel(MediaChannel channel) { calls.add("released"); }
        });
        module.init(RuntimeEnvironment.getApplication(), new Properties());
        DlnaEngine.invokeAction(DlnaEngine.ACTION_SET_AV_TRANSPORT_URI, "http://127.0.0.1/a.mp3", "", "ctl-1");
        DlnaEngine.invokeAction(DlnaEngine.ACTION_PLAY, "1", "", "ctl-1");
        // Counted after ctl-1's play, so any event caused by ctl-2 below would change it.
        int events = DlnaEngine.getGenaEvents().size();

        for (int cmd : new int[]{DlnaEngine.ACTION_PAUSE, DlnaEngine.ACTION_PLAY, DlnaEngine.ACTION_STOP}) {
            DlnaEngine.invokeAction(cmd, "", "", "ctl-2");
        }
        DlnaEngine.invokeAction(DlnaEngine.ACTION_SET_VOLUME, "20", "", "ctl-2");
        DlnaEngine.invokeAction(DlnaEngine.ACTION_SET_MUTE, "0", "", "ctl-2");
        DlnaEngine.invokeAction(DlnaEngine.ACTION_SET_MUTE, "1", "", "ctl-2");
        // "volume 100" came with ctl-1's session start, not from ctl-2's volume 20; nothing from
        // ctl-2 was added.
        assertEquals(List.of("play", "volume 100"), calls);
        assertEquals(events, DlnaEngine.getGenaEvents().size());

        DlnaEngine.invokeAction(DlnaEngine.ACTION_PAUSE, "", "", "ctl-1");
        DlnaEngine.invokeAction(DlnaEngine.ACTION_STOP, "", "", "ctl-1");
        // The owner's pause reaches the channel, and its stop releases the channel through the
        // imp.
        assertEquals(List.of("play", "volume 100", "pause", "released"), calls);
    }
}
