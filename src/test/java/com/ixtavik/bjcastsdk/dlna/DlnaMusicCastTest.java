/*
 * Pushes an MP3 with DIDL metadata through the DLNA engine, with the cover served by a local
 * DlnaMediaServer. It checks the audio screen's text, cover and blurred background, the order of
 * the GENA state events, and the teardown from a touch. Media players are captured as they are
 * created so their state can be inspected. After the push the test waits for both the cover and
 * the duration event, since both arrive asynchronously.
 */
package com.ixtavik.bjcastsdk.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtavik.bjcast.activity.MainActivity;
import com.ixtavik.bjcastsdk.R;
import com.ixtavik.bjcastsdk.view.surfaceview.AudioView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import engine.DlnaEngine;
import engine.DlnaMediaServer;
import host.ProgramStart;

/** Music pushed by a DLNA controller: its track info and cover on screen, then a kick-out from the touch bar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class DlnaMusicCastTest {

    @Test
    public void musicShowsItsTrackAndCoverAndIsKickedOut() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(shadow));
        // A 300×300 cover served with no delay; the 300 is checked on screen and its tenth, 30, on
        // the background.
        DlnaMediaServer server = new DlnaMediaServer()
                .serve("/cover.png", DlnaCastScreens.png(Color.rgb(160, 40, 60), 300, 300), "image/png", 0);
        String song = server.url("/song.mp3");
        // 200_000 is the song's length, which the duration event reports as 00:03:20 (200 s = 3
        // min 20 s).
        ProgramStart.addMedia(song, 200_000);
        // the title's entities come escaped twice, as some controllers send them
        String meta = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item><dc:title>Caf&amp;eacute; &amp;amp; Bar</dc:title>"
                + "<upnp:artist>The Band</upnp:artist><upnp:album>First Disc</upnp:album><upnp:albumArtURI>"
                + server.url("/cover.png") + "</upnp:albumArtURI><upnp:class>object.item.audioItem.musicTrack</upnp:class>"
                + "<res protocolInfo=\"http-get:*:audio/mpeg:*\">" + song + "</res></item></DIDL-Lite>";
        ProgramStart.launch();
        ProgramStart.run(2);

        DlnaCastScreens.push(song, meta);
        Activity screen = ProgramStart.front();
        ImageView coverArt = screen.findViewById(R.id.audio_coverArt);
        // Waits up to 5 s for both the loaded cover and a duration event (cmd 0).
        assertTrue(DlnaCastScreens.runUntil(() -> coverArt.getDrawable() != null
                && DlnaEngine.getGenaEvents().stream().anyMatch(e -> e.cmd == 0), 5));
        // The first player created belongs to the pushed song and must be playing.
        assertTrue(players.get(0).isReallyPlaying());
        // "Caf&amp;eacute; &amp;amp; Bar" parses once to "Caf&eacute; &amp; Bar" and must be
        // unescaped a second time to give this text.
        assertEquals("Café & Bar", ((TextView) screen.findViewById(R.id.audio_title)).getText().toString());
        assertEquals("The Band", ((TextView) screen.findViewById(R.id.audio_artist)).getText().toString());
        assertEquals("First Disc", ((TextView) screen.findViewById(R.id.audio_album)).getText().toString());
        BitmapDrawable cover = (BitmapDrawable) coverArt.getDrawable();
        assertEquals(300, cover.getBitmap().getWidth());
        // behind it, the cover blurred at a tenth of its size
        BitmapDrawable behind = (BitmapDrawable) screen.findViewById(R.id.surfaceView).getBackground();
        assertEquals(30, behind.getBitmap().getWidth());
        List<String> states = new ArrayList<>();
        for (DlnaEngine.GenaEvent e : DlnaEngine.getGenaEvents()) {
            // Only state (cmd 2) and duration (cmd 0) events are kept, in the order sent; the
            // others are dropped.
            if (e.cmd == 2 || e.cmd == 0) {
                states.add(e.cmd + "=" + e.value);
            }
        }
        assertEquals(List.of("2=TRANSITIONING", "2=PLAYING", "0=00:03:20"), states);
        DlnaCastScreens.shot(screen, "dlna-music");

        // a touch shows the touch bar; its last item kicks the session out
        AudioView view = DlnaCastScreens.find(screen.getWindow().getDecorView(), AudioView.class);
        long now = SystemClock.uptimeMillis();
        // A down then an up at (400, 300), each marked as touchscreen input, form one tap.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent touch = MotionEvent.obtain(now, now, action, 400, 300, 0);
            touch.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            screen.dispatchTouchEvent(touch);
        }
        // Gives the touch bar time to show before it is searched for.
        ProgramStart.run(0.3);
        touchBarLastItem(view).performClick();
        assertTrue(DlnaCastScreens.runUntil(() -> ProgramStart.front() instanceof MainActivity, 5));
        // Kicking out releases the player, which ends in END, and the last GENA event sent is
        // STOPPED.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        DlnaEngine.GenaEvent last = DlnaEngine.getGenaEvents().get(DlnaEngine.getGenaEvents().size() - 1);
        assertEquals("STOPPED", last.value);
        server.stop();
    }

    /** The touch bar is the shown row of image buttons on top of the view; kick-out is its last item. */
    static View touchBarLastItem(ViewGroup view) {
        // Children are scanned from the last, drawn on top, to the first. The first shown
        // LinearLayout whose last child is an ImageView with a click listener gives the result.
        for (int i = view.getChildCount() - 1; i >= 0; i--) {
            View child = view.getChildAt(i);
            if (child instanceof LinearLayout && child.isShown()) {
                View last = ((LinearLayout) child).getChildAt(((LinearLayout) child).getChildCount() - 1);
                if (last instanceof ImageView && last.hasOnClickListeners()) {
                    return last;
                }
            }
        }
        // No matching row means the tap did not bring up the bar.
        throw new AssertionError("no touch bar shown");
    }
}
