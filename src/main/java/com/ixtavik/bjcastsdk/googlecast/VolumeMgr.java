/*
 * Reads and sets the device music stream volume through the system AudioManager obtained from the
 * application context.
 */
package com.ixtavik.bjcastsdk.googlecast;

import android.content.Context;
import android.media.AudioManager;

import com.ixtavik.cbox.util.Log;

public class VolumeMgr {
    /**
     * 上下文
     */
    private Context mContext;
    /**
     * AudioManager
     */
    private AudioManager mAudioManager;

    public VolumeMgr(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) mContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * 获得当前音量
     *
     */
    public int getCurrentMusicVolume() {
        return mAudioManager != null ? mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) : -1;
    }

    /**
     * 获得最大音量
     *
     */
    public int getMaxMusicVolume() {
        // Without an AudioManager a maximum of 15 is assumed, so callers scaling against it still
        // get a usable range.
        return mAudioManager != null ? mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) : 15;
    }

    /**
     * 设置音量
     *
     * @param volume
     */
    public void setMusicVolume(int volume) {
        if (mAudioManager != null) {
            Log.i("VolumeMgr", "setMusicVolume: " + volume);
            // Flags of 0 set the level without showing the system volume UI or playing a sound.
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }
    }
}
