/*
 * Runs two cast sessions on a screen set to hold two and checks how the cast views are placed and
 * heard. The layout asserts read each view's FrameLayout margins and size in pixels, and plays()
 * measures audio by the bytes the shadow AudioTrack listener adds to pcmBytes. The steps follow in
 * order: two senders side by side, full screen on and off from the first sender, a third sender
 * evicting the oldest, a kick from a view's touch bar, and Back twice to end what is left.
 */
package com.ixtavik.bjcastsdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixtavik.bjcast.activity.MainActivity;
import com.ixtavik.bjcast.utils.SharedPreferenceHelper;
import com.ixtavik.bjcastsdk.activity.CastDisplayActivity;
import com.ixtavik.bjcastsdk.view.BaseView;
import com.ixtavik.cbox.module.AudioTrackInfo;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.cbox.module.UserInfo;
import com.ixtavik.cbox.module.VideoTrackInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import engine.BJCastEngine;
import host.ProgramStart;

/**
 * The qualifiers give a 960x540 dp landscape screen at xhdpi (2x density), which is 1920x1080
 * pixels, the numbers the layout asserts use.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class ViewHelperTest {
    /**
     * Sum of the bytes written to any AudioTrack; plays() compares it before and after sending
     * audio.
     */
    private final AtomicInteger pcmBytes = new AtomicInteger();

    /**
     * Offers a 1920x1080 video track and a 16-bit, 48000 Hz stereo audio track of codec type 100;
     * the ip string fills both text fields of UserInfo.
     */
    private static MediaChannel connect(int deviceType, String ip) {
        MediaChannelInfo info = new MediaChannelInfo(1);
        info.setAudioTrack(new AudioTrackInfo(16, 48000, 2, 100, 1536000));
        return BJCastEngine.connect(new VideoTrackInfo[]{new VideoTrackInfo(1920, 1080, 1, 30, 4000000)},
                info, new UserInfo(deviceType, ip, ip));
    }

    /** The cast views in screen order, as ViewHelper laid them out. */
    private static List<BaseView> views() {
        // Children of the parent layout in child order; children that are not BaseView are
        // skipped, so the indexes match only the cast views.
        ViewGroup parent = (ViewGroup) ProgramStart.front().findViewById(com.ixtavik.bjcastsdk.R.id.parent);
        List<BaseView> views = new ArrayList<>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof BaseView) {
                views.add((BaseView) parent.getChildAt(i));
            }
        }
        return views;
    }

    /**
     * Checks the channel, left margin, width and height; top margin is not checked, as every case
     * here starts at the top.
     */
    private static void assertPlace(BaseView view, MediaChannel ch, int left, int width, int height) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(ch, view.getChannel());
        assertEquals(left, lp.leftMargin);
        assertEquals(width, lp.width);
        assertEquals(height, lp.height);
    }

    /**
     * First LinearLayout child of the view, or null; the test clicks its child 1 to kick that
     * view's sender.
     */
    private static LinearLayout touchBar(BaseView view) {
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof LinearLayout) {
                return (LinearLayout) view.getChildAt(i);
            }
        }
        return null;
    }

    /** Whether audio sent to ch now reaches an AudioTrack. */
    private boolean plays(MediaChannel ch) throws Exception {
        // Three 1920-byte frames at timestamps 0, 10 and 20; true if any byte reached an
        // AudioTrack within half a second, false for a muted view.
        int before = pcmBytes.get();
        for (int i = 0; i < 3; i++) {
            BJCastEngine.audioFrame(ch, new byte[1920], 1920, i * 10);
        }
        ProgramStart.run(0.5);
        return pcmBytes.get() > before;
    }

    @Test
    public void twoScreensSideBySideFullScreenSwitchingAndCapacity() throws Exception {
        ProgramStart.addDecoders();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcmBytes.addAndGet(data.length));
        // Set before launch so the cast screen is laid out for two views.
        SharedPreferenceHelper.getInstance().setScreenCount(2);
        ProgramStart.launch();
        ProgramStart.run(2);

        MediaChannel a = connect(UserInfo.CALL_DEVICE_WINDOWS_APP, "127.0.0.2");
        ProgramStart.run(1.5);
        MediaChannel b = connect(UserInfo.CALL_DEVICE_ANDROID_APP, "127.0.0.3");
        ProgramStart.run(1.5);
        Activity cast = ProgramStart.front();
        assertTrue(cast instanceof CastDisplayActivity);
        ProgramStart.giveSurfaces(cast.getWindow().getDecorView());
        List<BaseView> views = views();
        assertEquals(2, views.size());
        // Two views split the 1920 px width: 960 each, both 1080 high, the second starting at left
        // margin 960.
        assertPlace(views.get(0), a, 0, 960, 1080);
        assertPlace(views.get(1), b, 960, 960, 1080);
        assertTrue(plays(b));

        // full screen on from the sender of a: a fills the screen, b is collapsed and muted
        BJCastEngine.ctrl(a, 0);
        ProgramStart.run(0.3);
        assertPlace(views.get(0), a, 0, 1920, 1080);
        assertPlace(views.get(1), b, 0, 0, 0);
        assertEquals(1, BJCastEngine.getCtrlStatus(a));
        assertEquals(0, BJCastEngine.getCtrlStatus(b));
        assertTrue(!plays(b));
        // and off again: side by side, both heard
        BJCastEngine.ctrl(a, 1);
        ProgramStart.run(0.3);
        assertPlace(views.get(0), a, 0, 960, 1080);
        assertPlace(views.get(1), b, 960, 960, 1080);
        assertEquals(0, BJCastEngine.getCtrlStatus(a));
        assertTrue(plays(b));

        // a third sender takes the place of the first
        MediaChannel c = connect(UserInfo.CALL_DEVICE_ANDROID_APP, "127.0.0.4");
        ProgramStart.run(1.5);
        assertEquals(List.of(a), BJCastEngine.getKickedOut());
        views = views();
        assertEquals(2, views.size());
        assertPlace(views.get(0), b, 0, 960, 1080);
        assertPlace(views.get(1), c, 960, 960, 1080);

        // b is kicked from its touch bar; c takes the whole screen
        LinearLayout touchBar = touchBar(views.get(0));
        // Child 1 of b's touch bar kicks b; c, now alone, grows to 1920x1080.
        touchBar.getChildAt(1).performClick();
        ProgramStart.run(1);
        assertEquals(List.of(a, b), BJCastEngine.getKickedOut());
        views = views();
        assertEquals(1, views.size());
        assertPlace(views.get(0), c, 0, 1920, 1080);

        // Back twice on the cast screen ends the rest, and the cast screen closes
        cast.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The second Back press kicks c as well, and the main activity returns to the front.
        cast.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ProgramStart.run(1.5);
        assertEquals(List.of(a, b, c), BJCastEngine.getKickedOut());
        assertTrue(ProgramStart.front() instanceof MainActivity);
    }
}
