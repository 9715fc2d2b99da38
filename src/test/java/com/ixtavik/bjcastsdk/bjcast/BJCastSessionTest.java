/*
 * Drives one whole cast session in Robolectric: the engine connects a sender and feeds it codec
 * data, frames and controls. ProgramStart.run is called between steps before the screen is
 * checked. The test then checks the video view's size, cursor, rotation, trial countdown, the
 * touch reports sent back to the sender, muting and leaving. The same sender reconnects and
 * scrolls first, and its touches must still be reported. Last, an Android phone that rotates
 * before its view exists must get a rotated SurfaceView. The three static helpers search the view
 * tree, inject touches and look for a byte run.
 */
package com.ixtavik.bjcastsdk.bjcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtavik.bjcast.activity.MainActivity;
import com.ixtavik.bjcastsdk.R;
import com.ixtavik.bjcastsdk.activity.CastDisplayActivity;
import com.ixtavik.bjcastsdk.view.textureview.BJCastTextureView;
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

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import engine.BJCastEngine;
import host.ProgramStart;

/**
 * The qualifiers give a 960x540 dp landscape screen at xhdpi, which is 1920x1080 pixels at the
 * density's factor of two.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class BJCastSessionTest {

    /**
     * Walks the tree depth first, adding each view before its children, so index 0 is the first
     * match in tree order. The same list is filled and returned, which lets callers pass a fresh
     * ArrayList inline.
     */
    @SuppressWarnings("unchecked")
    static <T extends View> List<T> find(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) {
            out.add((T) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
        return out;
    }

    /**
     * Down time and event time are both now and meta state is 0. The touchscreen source makes the
     * event count as a finger touch, and dispatching through the activity sends it down the
     * window's normal touch path.
     */
    static void touch(Activity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        activity.dispatchTouchEvent(event);
    }

    /**
     * Tries each start index where part still fits and compares forward until a byte differs. For
     * example, with data {1,2,3} and part {2,3}, index 0 fails at once and index 1 matches. An
     * empty part returns true even for empty data, because index 0 passes the bound 0 <= 0.
     */
    static boolean contains(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void senderSessionFromConnectToLeave() throws Exception {
        ProgramStart.addDecoders();
        AtomicInteger pcmBytes = new AtomicInteger();
        // Counts the PCM bytes written to any AudioTrack. A later count above zero shows audio
        // reached playback, and an unchanged count shows the mute worked.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcmBytes.addAndGet(data.length));
        ProgramStart.launch();
        ProgramStart.run(2);

        // an iPad (device type 14) with AAC audio connects
        MediaChannelInfo info = new MediaChannelInfo(1);
        info.setAudioTrack(new AudioTrackInfo(16, 48000, 2, 101, 128000));
        MediaChannel ch = BJCastEngine.connect(new VideoTrackInfo[]{new VideoTrackInfo(1440, 1080, 1, 30, 4000000)},
                info, new UserInfo(UserInfo.CALL_DEVICE_IOS_APP_V2, "iPad", "127.0.0.2"));
        // A sender with this user info gets a GLScreenRenderChannel.
        assertTrue(ch instanceof GLScreenRenderChannel);
        ProgramStart.run(1.5);
        Activity cast = ProgramStart.front();
        assertTrue(cast instanceof CastDisplayActivity);
        // The cast screen holds one BJCastTextureView. It is given its surfaces so that decoding
        // has somewhere to draw.
        BJCastTextureView view = find(cast.getWindow().getDecorView(), BJCastTextureView.class, new ArrayList<>()).get(0);
        ProgramStart.giveSurfaces(view);

        // SPS/PPS, a key frame and more: decoded to the view's surface, which takes the video's size
        byte[] sps = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1f, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c};
        BJCastEngine.codecPara(ch, 1440, 1080, sps, sps.length);
        byte[] key = {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x21};
        BJCastEngine.videoFrame(ch, key, key.length, 0);
        for (int i = 1; i < 5; i++) {
            byte[] frame = {0, 0, 0, 1, 0x41, (byte) 0x9a, (byte) i, 0x21};
            BJCastEngine.videoFrame(ch, frame, frame.length, i * 33);
            BJCastEngine.audioFrame(ch, new byte[320], 320, i * 21);
        }
        ProgramStart.run(1);
        TextureView texture = find(view, TextureView.class, new ArrayList<>()).get(0);
        // The inner TextureView's layout params equal the 1440x1080 passed to codecPara.
        assertEquals(1440, texture.getLayoutParams().width);
        assertEquals(1080, texture.getLayoutParams().height);
        assertTrue(pcmBytes.get() > 0);

        // the sender's controls: cursor shown and moved, screen turned, trial countdown
        Bitmap arrow = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        arrow.compress(Bitmap.CompressFormat.PNG, 100, png);
        // After control 8 the cursor must be VISIBLE, and after control 7 further down it must be
        // GONE.
        BJCastEngine.ctrl(ch, 8);
        BJCastEngine.cursorShape(ch, png.toByteArray());
        BJCastEngine.cursorPos(ch, (short) 720, (short) 540);
        BJCastEngine.rotate(ch, 90);
        // After half a second the countdown text must start with the trial label, two spaces and
        // 9:5.
        BJCastEngine.channelEvent(ch, 10000, "{\"limit_duation\":600}");
        ProgramStart.run(0.5);
        ImageView cursor = null;
        for (ImageView image : find(view, ImageView.class, new ArrayList<>())) {
            // The cursor is a direct child of the view that has a drawable. If several match, the
            // last one found is kept.
            if (image.getParent() == view && image.getDrawable() != null) {
                cursor = image;
            }
        }
        assertNotNull(cursor);
        assertEquals(View.VISIBLE, cursor.getVisibility());
        assertEquals(90f, texture.getRotation(), 0f);
        String trial = cast.getString(R.string.remaining_trail_time);
        boolean shown = false;
        for (TextView text : find(view, TextView.class, new ArrayList<>())) {
            // OR-ing over all text views means any one of them may show the countdown.
            shown |= text.getText().toString().startsWith(trial + "  9:5");
        }
        assertTrue(shown);
        BJCastEngine.ctrl(ch, 7);
        ProgramStart.run(0.2);
        assertEquals(View.GONE, cursor.getVisibility());

        // a touch on the view goes back to the sender as a UIBC touch-down report
        BJCastEngine.rotate(ch, 0);
        touch(cast, MotionEvent.ACTION_DOWN, 500, 300);
        touch(cast, MotionEvent.ACTION_UP, 500, 300);
        ProgramStart.run(1);
        // The report can appear anywhere in the reverse input, so contains is used rather than an
        // exact comparison.
        assertTrue(contains(BJCastEngine.getReverseInput(ch), new byte[]{0, 1, 0, 14, 1, 1, 0, 0, 5, 1}));
        // a mouse over the view (the view gets its HOVER_EXIT when the session ends)
        long now = SystemClock.uptimeMillis();
        MotionEvent hover = MotionEvent.obtain(now, now, MotionEvent.ACTION_HOVER_MOVE, 500, 300, 0);
        hover.setSource(InputDevice.SOURCE_MOUSE);
        cast.dispatchGenericMotionEvent(hover);

        // mute on the touch bar silences the channel
        LinearLayout touchBar = find(view, LinearLayout.class, new ArrayList<>()).get(0);
        // The mute control is the first child of the first LinearLayout in the view, which is the
        // touch bar.
        touchBar.getChildAt(0).performClick();
        int before = pcmBytes.get();
        BJCastEngine.audioFrame(ch, new byte[320], 320, 200);
        ProgramStart.run(0.5);
        // The count must not move after an audio frame is sent while muted.
        assertEquals(before, pcmBytes.get());

        // the sender leaves, told from the engine's thread: the view goes and the cast screen closes
        Thread leave = new Thread(() -> BJCastEngine.disconnect(ch));
        // Calling disconnect on a separate thread and joining it means the call has returned
        // before the clock advances. The test then checks the effects on the main thread.
        leave.start();
        leave.join();
        ProgramStart.run(1.5);
        assertFalse(view.isAttachedToWindow());
        assertTrue(ProgramStart.front() instanceof MainActivity);

        // the same sender casts again and scrolls first: its touches go back to it as on its first
        // session, after the mouse descriptor that follows the wheel's
        MediaChannel again = BJCastEngine.connect(new VideoTrackInfo[]{new VideoTrackInfo(1440, 1080, 1, 30, 4000000)},
                info, new UserInfo(UserInfo.CALL_DEVICE_IOS_APP_V2, "iPad", "127.0.0.2"));
        ProgramStart.run(1.5);
        // The reconnected session has a new view, so surfaces are handed to the whole decor view
        // of the new front screen.
        ProgramStart.giveSurfaces(ProgramStart.front().getWindow().getDecorView());
        // This reuses the earlier now as both down time and event time; only the action, position
        // and mouse source are relevant here.
        MotionEvent scroll = MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 500, 300, 0);
        scroll.setSource(InputDevice.SOURCE_MOUSE);
        ProgramStart.front().dispatchGenericMotionEvent(scroll);
        touch(ProgramStart.front(), MotionEvent.ACTION_DOWN, 500, 300);
        touch(ProgramStart.front(), MotionEvent.ACTION_UP, 500, 300);
        ProgramStart.run(1);
        assertTrue(contains(BJCastEngine.getReverseInput(again), new byte[]{0, 1, 0, 14, 1, 1, 0, 0, 5, 1}));
        // A second byte run must also be present in the reverse input alongside the touch report.
        assertTrue(contains(BJCastEngine.getReverseInput(again), new byte[]{0, 1, 2, 45, 1, 3, 1, 2, 36}));

        // an Android phone casts and turns its screen before its view is built: its surface turns too
        BJCastEngine.disconnect(again);
        ProgramStart.run(1.5);
        MediaChannel phone = BJCastEngine.connect(new VideoTrackInfo[]{new VideoTrackInfo(1080, 1920, 1, 30, 4000000)},
                info, new UserInfo(UserInfo.CALL_DEVICE_ANDROID_APP, "Phone", "127.0.0.3"));
        // The rotation is sent before any run, so it reaches the view only when the view registers
        // on EventBus. BaseSurfaceView registers last so that a sticky rotation finds its surface
        // already built.
        BJCastEngine.rotate(phone, 90);
        ProgramStart.run(1.5);
        // This channel renders into a SurfaceView. Its rotation must be 90 even though the view
        // was built after rotate was called.
        SurfaceView surface = find(ProgramStart.front().getWindow().getDecorView(), SurfaceView.class, new ArrayList<>()).get(0);
        assertEquals(90f, surface.getRotation(), 0f);
    }
}
