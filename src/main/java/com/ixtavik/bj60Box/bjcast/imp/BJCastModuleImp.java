/*
 * Supplies the cast module's channel callbacks. On a request it checks CastManager for a free
 * screen slot, creates and opens a GLScreenRenderChannel, sets codec-specific audio data, records
 * the channel together with its client, and posts an EventBus event carrying both. On release it
 * removes the channel, closes it, posts a CloseChannelEvent and updates the channel's flag.
 */
package com.ixtavik.bj60Box.bjcast.imp;

import android.os.Build;
import android.util.Log;

import com.ixtavik.bj60Box.core.CastManager;
import com.ixtavik.bj60Box.event.BJCastEvent;
import com.ixtavik.bj60Box.event.BJCastSurfaceEvent;
import com.ixtavik.bj60Box.event.CloseChannelEvent;
import com.ixtavik.bj60Box.event.CreateChannelFailedEvent;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.cbox.module.ModuleImpItf;
import com.ixtavik.cbox.module.UserInfo;
import com.ixtavik.cbox.module.Util;

import org.greenrobot.eventbus.EventBus;

public class BJCastModuleImp extends ModuleImpItf {

    private static final String TAG = BJCastModuleImp.class.getSimpleName();
    boolean channelAvailable() {
        return CastManager.getMgr().isChannelAvailable();
    }

    @Override
    protected boolean openAndStartChannel(MediaChannel mediaChannel) {
        // The channel is registered before open() is tried, so a failed open must both close and
        // unregister it to leave CastManager as it was.
        boolean ret = false;
        CastManager.getMgr().registerChannel(mediaChannel);
        if(mediaChannel.open()){
            Log.i(TAG," reqMediaChannel open success id:" + mediaChannel.getChannelId());
            ret = true;
        }else{
            mediaChannel.close();
            CastManager.getMgr().unregisterChannel(mediaChannel);
            Log.i(TAG," reqMediaChannel open failed");
        }
        return ret;
    }

    @Override
    public MediaChannel reqMediaChannel(final MediaChannelInfo mInfo, final UserInfo client) {
        GLScreenRenderChannel mediaChannel = null;
        if(!channelAvailable()){
            Log.e(TAG,"reqMediaChannel channelAvailable false");
            // 屏幕已满时通知用户投屏接入失败
            CreateChannelFailedEvent event = new CreateChannelFailedEvent(client,"屏幕已满,投屏接入失败");
            EventBus.getDefault().post(event);
            return null;
        }
        Log.i(TAG,"reqMediaChannel userInfo:" + client.toString());
        mediaChannel = new GLScreenRenderChannel(mInfo);
        // Null is returned both when the screen is full and when opening fails; only the
        // full-screen case posts a CreateChannelFailedEvent.
        if (openAndStartChannel(mediaChannel)) {
            // deviceType 4 gets a four-byte csd-0 and every other type gets a two-byte one; either
            // is set only after the channel has opened.
            if(4 == client.deviceType) {
                //airplay 在mp4vd中需要csd数据.
                byte[] bytes_eld = new byte[] { (byte)0xf8, (byte)0xe8, 0x50, 0x00 };
                mediaChannel.setAudioTrackCodecInfo(bytes_eld,"csd-0");
            } else {
                byte[] bytes_audio = new byte[]{(byte) 0xb9, (byte) 0x91};
                mediaChannel.setAudioTrackCodecInfo(bytes_audio,"csd-0");
            }

        } else {
            Log.e(TAG,"reqMediaChannel failed,because openAndStartChannel failed.");

            return null;
        }

        // Below API level 19 (KITKAT) every client gets a BJCastSurfaceEvent. From KITKAT on,
        // device types 3 and 4 get a BJCastEvent and all others still get a BJCastSurfaceEvent. In
        // both cases putChannel runs before the post.
        if(Util.getApiLevel() < Build.VERSION_CODES.KITKAT) {
            CastManager.getMgr().putChannel(mediaChannel,client);
            EventBus.getDefault().post(new BJCastSurfaceEvent(mediaChannel,client));
        } else {
            CastManager.getMgr().putChannel(mediaChannel,client);
            if(4 == client.deviceType || 3 == client.deviceType )
            {
                EventBus.getDefault().post(new BJCastEvent(mediaChannel, client));
            }
            else {
                EventBus.getDefault().post(new BJCastSurfaceEvent(mediaChannel, client));
            }
        }

        return mediaChannel;
    }

    /**
     * Close the channel.
     */
    @Override
    public void relMediaChannel(MediaChannel mediaChannel) {
        // The channel leaves CastManager before close() is called, and the CloseChannelEvent is
        // posted before the flag update, so listeners receive the event before the flag changes.
        CastManager.getMgr().removeChannel(mediaChannel.getChannelId());
        mediaChannel.close();
        CloseChannelEvent event = new CloseChannelEvent(mediaChannel.getChannelId());
        EventBus.getDefault().post(event);
        // 更新通道的关闭标志
        CastManager.getMgr().updateChannelFlag(mediaChannel.getChannelId(),2);
    }
}
