/*
 * Web playback channel whose own behavior is mapping the cast volume onto the device music stream.
 * open creates the VolumeMgr and always reports success, so open must run before setVolume.
 */
package com.ixtavik.bjcastsdk.googlecast;

import com.ixtavik.bjcastsdk.BJCastSdk;
import com.ixtavik.bjcastsdk.base.MediaChannelWrapper;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.cbox.util.Log;

public class GoogleCastWebViewChannel extends MediaChannelWrapper {
    public GoogleCastWebViewChannel(MediaChannelInfo info) {
        super(info);

    }

    @Override
    public boolean open() {
        volumeMgr = new VolumeMgr(BJCastSdk.getInstance().getContext());
        return true;
    }

    @Override
    public void close() {
        super.close();
    }

    @Override
    public void setVolume(int volume) {
        super.setVolume(volume);
        Log.i("GoogleCastWebViewChannel", "setVolume: " + volume);
        // The volume is scaled to the stream range and truncated. With a maximum of 15, a cast
        // volume of 50 gives 7, while 100 is taken as the maximum directly.
        int musicVolume = 0;
        //cast volume is 0--100, unit is percent
        if (volume == 100)
            musicVolume = volumeMgr.getMaxMusicVolume();
        else
            musicVolume = (int)((float)volume / 100 * volumeMgr.getMaxMusicVolume());
        volumeMgr.setMusicVolume(musicVolume);

    }

    private VolumeMgr volumeMgr;
}
