/*
 * Creates, opens and releases TpqChannel instances against the shared CastManager. It posts
 * EventBus events for created surfaces, refused requests and closed channels. fin and kickout are
 * passed through to the TpqSeivice that CastManager holds.
 */
package com.ixtavik.bj60Box.tpq;

import android.util.Log;

import com.ixtavik.bj60Box.core.CastManager;
import com.ixtavik.bj60Box.event.BJCastSurfaceEvent;
import com.ixtavik.bj60Box.event.CloseChannelEvent;
import com.ixtavik.bj60Box.event.CreateChannelFailedEvent;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.cbox.module.ModuleImpItf;
import com.ixtavik.cbox.module.UserInfo;

import org.greenrobot.eventbus.EventBus;

public class TpqModuleImp extends ModuleImpItf {
    private static final String TAG = "TpqModuleImp";

    boolean channelAvailable() {
        return CastManager.getMgr().isChannelAvailable();
    }

    protected boolean openAndStartChannel(MediaChannel renderChannel) {
        boolean bOpen = false;
        CastManager.getMgr().registerChannel(renderChannel);
        bOpen = renderChannel.open();
        if (bOpen) {
            Log.i(TAG, " reqMediaChannel open success id:" + renderChannel.getChannelId());
        } else {
            renderChannel.close();
            CastManager.getMgr().unregisterChannel(renderChannel);
            Log.i(TAG, " reqMediaChannel open failed");
        }
        return bOpen;
    }

    @Override
    public MediaChannel reqMediaChannel(MediaChannelInfo mediaChannelInfo, UserInfo userInfo) {
        MediaChannel mMediaChannel;
        if (!channelAvailable()) {
            Log.e(TAG, "reqMediaChannel channelAvailable false");

            CreateChannelFailedEvent createchannel = new CreateChannelFailedEvent(userInfo, "屏幕已满,投屏接入失败");
            EventBus.getDefault().post(createchannel);

            return null;
        }

        // Unlike the Mira path, no channel id is set here before the channel is opened.
        mMediaChannel = new TpqChannel(mediaChannelInfo);

        // On an open failure, openAndStartChannel has already closed and unregistered the channel,
        // so returning null leaves nothing to undo.
        if (!openAndStartChannel(mMediaChannel)) {
            Log.e(TAG, "reqMediaChannel failed,because openAndStartChannel failed.");
            return null;
        } else {

            CastManager.getMgr().putChannel(mMediaChannel, userInfo);

            BJCastSurfaceEvent event = new BJCastSurfaceEvent(mMediaChannel, userInfo);
            EventBus.getDefault().post(event);

        }
        return mMediaChannel;

    }

    @Override
    public void relMediaChannel(MediaChannel mediaChannel) {

        // Release order is: remove the channel from the manager, close it, announce the close,
        // then set flag 2 with updateChannelFlag. Here the channel is not unregistered.
        int channelId = mediaChannel.getChannelId();
        CastManager.getMgr().removeChannel(channelId);
        mediaChannel.close();
        CloseChannelEvent closechannel = new CloseChannelEvent(mediaChannel.getChannelId());
        EventBus.getDefault().post(closechannel);

        CastManager.getMgr().updateChannelFlag(mediaChannel.getChannelId(), 2);

    }

    public void fin() {
        CastManager.getMgr().getTpqSeivice().fin();
    }

    public void kickout(String ip){
        CastManager.getMgr().getTpqSeivice().kickout(ip);

    }
}
