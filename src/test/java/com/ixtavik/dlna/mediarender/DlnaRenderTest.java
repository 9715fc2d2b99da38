/*
 * Pushes a music item the way a DLNA controller does and follows it to the player channel. Init
 * with a device name returns 0 and gives the engine a uuid; SetAVTransportURI with DIDL-Lite
 * metadata, then Play from ctl-1, makes the module request one channel through the imp. The
 * channel's play reports back to the module, which raises the GENA PLAYING event. A seek time from
 * the owner reaches the channel in seconds, while a seek from another controller is dropped.
 */
package com.ixtavik.dlna.mediarender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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

@RunWith(RobolectricTestRunner.class)
public class DlnaRenderTest {
    /**
     * One music track whose resource is the same URL passed to SetAVTransportURI; its dc:title is
     * what the channel's media model must carry.
     */
    private static final String META = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
            + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
            + "<item><dc:title>Song</dc:title><upnp:artist>Band</upnp:artist><upnp:album>Disc</upnp:album>"
            + "<upnp:class>object.item.audioItem.musicTrack</upnp:class>"
            + "<res protocolInfo=\"http-get:*:audio/mpeg:*\">http://127.0.0.1/a.mp3</res></item></DIDL-Lite>";

    /** A player channel as the SDK's: it reports its state back to the renderer module. */
    static class PlayerChannel extends MediaChannel {
        final List<String> calls = new ArrayList<>();
        PlayerChannel(MediaChannelInfo info) { super(info); }
        @Override public boolean open() { return true; }
        @Override public void close() { }
        /**
         * Reporting back from play, as the SDK's player does, is what makes the last GENA event
         * read PLAYING.
         */
        @Override public void play() {
            calls.add("play");
            DlnaMediaRenderModule.getInstance().setPlayStateEvent(this);
        }
        @Override public void seek(int sec) { calls.add("seek " + sec); }
        @Override public void setVolume(int percent) { calls.add("volume " + percent); }
    }

    @Test
    public void musicPushedByControllerPlaysAndReportsState() {
        List<PlayerChannel> channels = new ArrayList<>();
        DlnaMediaRenderModule module = DlnaMediaRenderModule.getInstance();
        module.setImp(new ModuleImpItf() {
            @Override public MediaChannel reqMediaChannel(MediaChannelInfo info, UserInfo user) {
                PlayerChannel ch = new PlayerChannel(info);
                channels.add(ch);
                return ch;
            }
            @Override public void relMediaChannel(MediaChannel channel) { }
        });
        Properties config = new Properties();
        config.setProperty(DlnaMediaRenderModule.PARA_NAME_DEVICE_NAME, "Box");
        assertEquals(0, module.init(RuntimeEnvironment.getApplication(), config));
        assertNotNull(DlnaEngine.getProperty("uuid"));

        DlnaEngine.invokeAction(DlnaEngine.ACTION_SET_AV_TRANSPORT_URI, "http://127.0.0.1/a.mp3", META, "ctl-1");
        DlnaEngine.invokeAction(DlnaEngine.ACTION_PLAY, "1", "", "ctl-1");

        assertEquals(1, channels.size());
        PlayerChannel ch = channels.get(0);
        // The channel info carries play type 5 for this pushed audio item, and the title read from
        // META.
        assertEquals(5, ch.getMediaInfo().getChannelPlayType());
        assertEquals("Song", ch.getMediaInfo().getMediaModel().getTitle());
        // The controller id of the push is stored on the channel; it tells the owner's actions
        // from those of other controllers.
        assertEquals("ctl-1", ch.getProp(DlnaMediaRenderEgine.PROP_DLNA_CLIENT_ID));
        assertTrue(ch.calls.contains("play"));
        // Event command 2 with value PLAYING is the one raised by setPlayStateEvent during play.
        DlnaEngine.GenaEvent last = DlnaEngine.getGenaEvents().get(DlnaEngine.getGenaEvents().size() - 1);
        assertEquals(2, last.cmd);
        assertEquals("PLAYING", last.value);

        // seek time "unit=H:MM:SS" reaches the channel in seconds; another controller is ignored
        DlnaEngine.invokeAction(DlnaEngine.ACTION_SEEK, "0:01:30", "REL_TIME", "ctl-1");
        // "0:01:30" becomes 60 + 30 = 90 seconds for the owner; ctl-2's seek adds nothing after
        // "seek 90", and "volume 100" sits earlier, from session start.
        DlnaEngine.invokeAction(DlnaEngine.ACTION_SEEK, "0:00:10", "REL_TIME", "ctl-2");
        assertEquals(List.of("play", "volume 100", "seek 90"), ch.calls);
    }
}
