/*
 * Runs one video session through a DLNA controller's actions and checks what the program reports
 * back as GENA events. The steps are play, the controller on screen, pause, seek with play, volume
 * and mute, replacement by a second URL, and stop. events and lastState read DlnaEngine's event
 * list; a mark taken before a group of actions limits the checks to the events that group caused.
 * The two media are registered with lengths of 600_000 and 90_000, which come back as durations
 * 00:10:00 and 00:01:30.
 */
package com.ixtavik.bjcastsdk.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.ixtavik.bjcast.activity.MainActivity;
import com.ixtavik.bjcastsdk.R;
import com.ixtavik.bjcastsdk.activity.CastDisplayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import engine.DlnaEngine;
import host.ProgramStart;

/** A video pushed by a DLNA controller, from the channel request through its actions to the state events. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class DlnaVideoCastTest {
    static final String CTL = DlnaCastScreens.CONTROLLER;

    /**
     * DIDL metadata for a video item with the given title and resource URL; the title reappears in
     * the controller.
     */
    static String didl(String title, String url) {
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item><dc:title>" + title + "</dc:title>"
                + "<upnp:class>object.item.videoItem</upnp:class><res protocolInfo=\"http-get:*:video/mp4:*\">" + url
                + "</res></item></DIDL-Lite>";
    }

    /** The GENA events sent since index from, as "cmd=value". */
    static List<String> events(int from) {
        List<String> out = new ArrayList<>();
        // The sublist runs from the mark to the current size, so only events added after the mark
        // are listed.
        for (DlnaEngine.GenaEvent e : DlnaEngine.getGenaEvents().subList(from, DlnaEngine.getGenaEvents().size())) {
            out.add(e.cmd + "=" + e.value);
        }
        return out;
    }

    static String lastState() {
        // Stays null when no state event (cmd 2) has been sent; otherwise the last one wins.
        String state = null;
        for (DlnaEngine.GenaEvent e : DlnaEngine.getGenaEvents()) {
            if (e.cmd == 2) {
                state = e.value;
            }
        }
        return state;
    }

    @Test
    public void videoPlaysUnderTheControllersActionsAndReportsItsStates() throws Exception {
        List<MediaPlayer> mediaPlayers = new ArrayList<>();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Both the MediaPlayer and its shadow are kept: the shadow gives play state and volume,
        // the player its current position.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            mediaPlayers.add(mediaPlayer);
            players.add(shadow);
        });
        String movie = "http://127.0.0.1:8200/movie.mp4";
        String trailer = "http://127.0.0.1:8200/trailer.mp4";
        ProgramStart.addMedia(movie, 600_000);
        ProgramStart.addMedia(trailer, 90_000);
        ProgramStart.launch();
        ProgramStart.run(2);

        DlnaCastScreens.push(movie, didl("Movie", movie));
        Activity screen = ProgramStart.front();
        assertTrue(screen instanceof CastDisplayActivity);
        // Waits for the first position event, 00:00:01, which comes after the opening events.
        assertTrue(DlnaCastScreens.runUntil(() -> events(0).contains("1=00:00:01"), 5));
        ShadowMediaPlayer player = players.get(0);
        assertTrue(player.isReallyPlaying());
        List<String> sent = events(0);
        // The opening sequence is TRANSITIONING, PLAYING, an empty cmd 3, the URL as cmd 4, and
        // the duration (600_000 ms is 00:10:00).
        assertEquals(List.of("2=TRANSITIONING", "2=PLAYING", "3=", "4=" + movie, "0=00:10:00"), sent.subList(0, 5));

        // the remote's key brings up the controller with the title and the times
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        ProgramStart.run(0.6);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.vc_video).getVisibility());
        assertEquals("Movie", ((TextView) screen.findViewById(R.id.video_title)).getText().toString());
        // The end time has no hours: 600 s shows as 10:00.
        assertEquals("10:00", ((TextView) screen.findViewById(R.id.tv_time_end)).getText().toString());
        DlnaCastScreens.shot(screen, "dlna-video");

        DlnaEngine.invokeAction(DlnaEngine.ACTION_PAUSE, "", "", CTL);
        assertTrue(DlnaCastScreens.runUntil(() -> "PAUSED_PLAYBACK".equals(lastState()), 3));
        assertFalse(player.isReallyPlaying());

        int mark = DlnaEngine.getGenaEvents().size();
        DlnaEngine.invokeAction(DlnaEngine.ACTION_SEEK, "00:05:00", "REL_TIME", CTL);
        DlnaEngine.invokeAction(DlnaEngine.ACTION_PLAY, "1", "", CTL);
        DlnaEngine.invokeAction(DlnaEngine.ACTION_SET_VOLUME, "40", "", CTL);
        DlnaEngine.invokeAction(DlnaEngine.ACTION_SET_MUTE, "1", "", CTL);
        // mark is assigned again later, so the lambda captures this final copy instead.
        int from = mark;
        assertTrue(DlnaCastScreens.runUntil(() -> events(from).contains("1=00:05:00"), 5));
        assertTrue(player.isReallyPlaying());
        assertTrue(mediaPlayers.get(0).getCurrentPosition() >= 300_000);
        // While muted, the left volume is 0 even though the volume was set to 40.
        assertEquals(0f, player.getLeftVolume(), 0f);
        sent = events(mark);
        // containsAll is used because these four events need not come in this order; the list
        // itself is the failure message.
        assertTrue(sent.toString(), sent.containsAll(List.of("2=PLAYING", "1000=40", "1001=1", "1=00:05:00")));
        DlnaEngine.invokeAction(DlnaEngine.ACTION_SET_MUTE, "0", "", CTL);
        // Unmuting restores 40 as 0.4 (40 / 100), checked without running the program first.
        assertEquals(0.4f, player.getLeftVolume(), 0.001f);

        // a new URL replaces the media: the old player is released and reported stopped, the new one plays
        mark = DlnaEngine.getGenaEvents().size();
        DlnaCastScreens.push(trailer, didl("Trailer", trailer));
        int since = mark;
        assertTrue(DlnaCastScreens.runUntil(() -> events(since).contains("0=00:01:30"), 5));
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertTrue(players.get(1).isReallyPlaying());
        // The new player keeps the 0.4 volume.
        assertEquals(0.4f, players.get(1).getLeftVolume(), 0.001f);
        // The old media ends first (STOPPED and mute 0), then the trailer goes through the same
        // opening sequence, its 90_000 ms being 00:01:30.
        assertEquals(List.of("2=STOPPED", "1001=0", "2=TRANSITIONING", "2=PLAYING", "3=", "4=" + trailer, "0=00:01:30"),
                events(mark).subList(0, 7));
        assertTrue(ProgramStart.front() instanceof CastDisplayActivity);

        // Stop releases the video after its 2 s grace; the screen goes back home
        DlnaEngine.invokeAction(DlnaEngine.ACTION_STOP, "", "", CTL);
        ProgramStart.run(1);
        // One second in, still within the 2 s grace, the video keeps playing.
        assertTrue(players.get(1).isReallyPlaying());
        assertTrue(DlnaCastScreens.runUntil(() -> ProgramStart.front() instanceof MainActivity, 5));
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
        assertEquals("STOPPED", lastState());
    }
}
