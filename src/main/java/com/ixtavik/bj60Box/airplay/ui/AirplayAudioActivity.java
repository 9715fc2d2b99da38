/*
 * Shows a full-screen, title-less audio playback screen for an AirPlay channel, keeps the display
 * on, and finishes itself when a CloseChannelEvent names its channel.
 */
package com.ixtavik.bj60Box.airplay.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ixtavik.bj60Box.base.BJBaseActivity;
import com.ixtavik.bj60Box.event.CloseChannelEvent;
import com.ixtavik.bjcastsdk.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AirplayAudioActivity extends BJBaseActivity {

    private static final String TAG = AirplayAudioActivity.class.getSimpleName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws. The
        // keep-screen-on flag stops the device from sleeping while this screen is shown.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_airplay_audio);

        final int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        final View  decoeView = getWindow().getDecorView();
        decoeView.setSystemUiVisibility(uiOptions);
    }

    @Subscribe(threadMode = ThreadMode.MAIN )
    public void onCloseEvent(CloseChannelEvent messageEvent) {
        Log.i(TAG,"onCloseEvent channel:"+messageEvent.getChannelID());
        // channelId is inherited from BJBaseActivity. Events carrying any other channel ID are
        // logged and otherwise ignored.
        if (channelId == messageEvent.getChannelID()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "AirplayAudioActivity onDestroy");
        super.onDestroy();
    }
}
