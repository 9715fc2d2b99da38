/*
 * Connects a web-page session, built from a URL with no video tracks, and checks the WebView that
 * the cast activity shows: the URL it loaded, its settings, the volume mapping and the end of the
 * session on two Back presses. Since the WebView renders nothing, each check reads the view's
 * state rather than page content. find is the depth-first view search that GoogleCastScreenTest
 * also imports.
 */
package com.ixtavik.bjcastsdk.googlecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ixtavik.bjcastsdk.activity.CastDisplayActivity;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.cbox.module.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import engine.GooglecastEngine;
import host.ProgramStart;

/**
 * A Google Cast web-page session in the running program. Robolectric's WebView renders no page:
 * what shows is the URL it was given and the settings applied to it.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleCastWebPageTest {

    /**
     * Depth-first, pre-order: the root itself counts, then each child subtree in child order;
     * returns the first match, or null when nothing in the tree matches.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void pageSessionLoadsTheUrlTakesTheVolumeAndEndsOnKickOut() throws Exception {
        ProgramStart.launch();
        ProgramStart.run(2);
        String url = "http://127.0.0.1:8008/receiver/index.html";
        // Null video tracks and MediaChannelInfo(url) select the web view channel; the last
        // UserInfo field, " CrKey/1.56", becomes the user-agent suffix checked below.
        MediaChannel channel = GooglecastEngine.connect(null, new MediaChannelInfo(url),
                new UserInfo(UserInfo.CALL_DEVICE_CHROMECAST, "Pixel 7", "127.0.0.1", "Pixel 7", "", " CrKey/1.56"));
        ProgramStart.run(1);

        assertTrue(channel instanceof GoogleCastWebViewChannel);
        Activity cast = ProgramStart.front();
        assertTrue(cast instanceof CastDisplayActivity);
        WebView web = find(cast.getWindow().getDecorView(), WebView.class);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        WebSettings settings = web.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        assertTrue(settings.getUserAgentString().endsWith(" CrKey/1.56"));
        // "ndroid" catches both "Android" and "android", so the platform name must be gone from
        // the user agent in either case.
        assertFalse(settings.getUserAgentString().contains("ndroid"));

        // The percent maps to the music stream with integer division: with a maximum of 15, 15 *
        // 60 / 100 = 9.
        GooglecastEngine.volume(channel, 60);
        AudioManager audio = (AudioManager) cast.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 60 / 100,
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Back twice on the cast screen kicks the sender out through the module and the engine.
        cast.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Two Back presses in a row; the kick-out then passes through the module to the engine,
        // which needs the 1.5 s run below before the session list is empty.
        cast.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ProgramStart.run(1.5);
        assertTrue(GooglecastEngine.getSessions().isEmpty());
        assertFalse(ProgramStart.front() instanceof CastDisplayActivity);
    }
}
