/*
 * Plays a 20 s local AirPlay URL on the TV launch and drives it from the remote, the controller's
 * bar and the engine. Keys go through press, which sends a down and an up event as one remote
 * press. After each step ProgramStart.run lets the program act before the channel's pts
 * (milliseconds) or a view is checked. Reaching the media's end ends the session: the engine drops
 * it, the channel dies and the main activity returns.
 */
package com.ixtavik.bjcastsdk.airplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixtavik.bjcast.activity.MainActivity;
import com.ixtavik.bjcastsdk.R;
import com.ixtavik.bjcastsdk.view.surfaceview.AirUrlSurfaceView;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.cbox.module.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import engine.AirplayEngine;
import host.ProgramStart;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class AirplayUrlTest {

    private static void press(Activity screen, int key) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    @Test
    public void urlPlaysUnderTheControllerAndItsEndEndsTheSession() throws Exception {
        ProgramStart.launchOnTv();
        ProgramStart.run(2);
        String url = "/sdcard/Movies/trip.mp4";
        // 20_000 is the media's length; a tap in the middle of the bar later expects a pts near
        // 10_000.
        ProgramStart.addMedia(url, 20_000);
        MediaChannelInfo info = new MediaChannelInfo(AirplayModuleImp.PLAY_TYPE_URL);
        info.setUrlPath(url);
        UserInfo sender = new UserInfo(UserInfo.CALL_DEVICE_AIRPLAY, "iPhone");
        sender.ip = "127.0.0.1";
        MediaChannel ch = AirplayEngine.connect(info, sender);
        ProgramStart.run(1);
        Activity screen = ProgramStart.front();
        assertTrue(((FrameLayout) screen.findViewById(R.id.parent)).getChildAt(0) instanceof AirUrlSurfaceView);
        ProgramStart.giveSurfaces(screen.getWindow().getDecorView());
        View controller = screen.findViewById(R.id.vc_video);
        View pauseMark = screen.findViewById(R.id.center_pause);

        int before = ch.getPts();
        press(screen, KeyEvent.KEYCODE_DPAD_RIGHT);
        ProgramStart.run(0.3);
        assertEquals(View.VISIBLE, controller.getVisibility());
        // A right key shows the controller and jumps forward by at least 4_000.
        assertTrue(ch.getPts() >= before + 4_000);

        press(screen, KeyEvent.KEYCODE_DPAD_CENTER);
        ProgramStart.run(0.3);
        int paused = ch.getPts();
        assertEquals(View.VISIBLE, pauseMark.getVisibility());
        ProgramStart.run(0.5);
        // While paused, the pts stays the same across another half second.
        assertEquals(paused, ch.getPts());

        // played again from the remote, the controller's time follows the video past its first
        // refresh 5 s after open
        press(screen, KeyEvent.KEYCODE_DPAD_CENTER);
        ProgramStart.run(7);
        String[] time = ((TextView) screen.findViewById(R.id.tv_time_current)).getText().toString().split(":");
        // The shown time is "mm:ss". For example, "00:12" gives 0 × 60 + 12 = 12, which must be
        // within 1 of pts / 1000, so a pts of 12_400 passes.
        assertEquals(ch.getPts() / 1000, Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]), 1);
        // Pausing first keeps the pts still, so the tap's seek below is measured on its own.
        AirplayEngine.pause(ch);
        // a tap in the middle of the controller's bar seeks to the middle of the video
        View bar = screen.findViewById(R.id.pb_video_progress);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 1, 0));
        ProgramStart.run(0.3);
        // Half the bar's width maps to half of 20_000, allowing 1_000 either way.
        assertEquals(10_000, ch.getPts(), 1_000);

        AirplayEngine.seek(ch, 19);
        AirplayEngine.play(ch);
        // This is checked before any run, so playing hides the pause mark at once.
        assertEquals(View.GONE, pauseMark.getVisibility());
        // Seeking to 19 leaves about a second of media; two seconds of running reach its end.
        ProgramStart.run(2);
        assertTrue(AirplayEngine.getSessions().isEmpty());
        assertEquals(MediaChannel.MCState.MC_DEAD, ch.getState());
        assertTrue(ProgramStart.front() instanceof MainActivity);
    }
}
