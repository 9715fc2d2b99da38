/*
 * Connects the Mira proxy to the shared CastManager. For each session it opens a
 * MiraRenderChannel, registers it, records it with its user and posts EventBus events, so other
 * components learn of channel creation, failure and close. The session id is also used as the
 * channel id. That is how reqKeyFrame, hangup and noMediaNotify find the channel before sending a
 * JSON control message through the MiraProxyService. Each message is stamped with that service's
 * sequence number. Control requests for a session with no registered channel are dropped without
 * logging.
 */
package com.ixtavik.bj60Box.miracast.imp;

import android.util.Log;

import com.ixtavik.bj60Box.core.CastManager;
import com.ixtavik.bj60Box.event.BJCastSurfaceEvent;
import com.ixtavik.bj60Box.event.CloseChannelEvent;
import com.ixtavik.bj60Box.event.CreateChannelFailedEvent;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.cbox.module.UserInfo;
import com.ixtavik.mira.proxy.MiraProxyBaseImp;
import com.ixtavik.mira.proxy.MiraProxyService;
import com.ixtavik.mira.proxy.message.JsonEncoderHelper;
import com.ixtavik.mira.proxy.message.MiraHangupMsg;
import com.ixtavik.mira.proxy.message.MiraUpdateMsg;

import org.greenrobot.eventbus.EventBus;

public class MiraProxyModuleImp extends MiraProxyBaseImp {
    private static final String TAG = MiraProxyModuleImp.class.getSimpleName();

    boolean channelAvailable() {
        return CastManager.getMgr().isChannelAvailable();
    }

    /**
     * Registers the channel before opening it. If open fails, the channel is closed and
     * unregistered again, so a failed channel is not left in the manager. Returns the result of
     * open().
     */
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
    public void reqKeyFrame(int sessionId) {
        // Only a session that currently has a channel gets a key-frame request. Unknown ids are
        // ignored.
        MediaChannel render = CastManager.getMgr().getChannelById(sessionId);
        if (render != null) {
            Log.i(TAG, "reqKeyFrame: for sessionId id:" + sessionId);
            MiraProxyService mps = CastManager.getMgr().getMiraProxyService();
            MiraUpdateMsg msg = new MiraUpdateMsg("update", sessionId,
                    mps.getSeq(), MiraUpdateMsg.CTRL_UPDATE_TYPE_IFRAME_REQ);
            String strMsg = JsonEncoderHelper.encode(msg);
            mps.sendMessage(strMsg);
        }
    }

    @Override
    public void hangup(int sessionId) {
        MediaChannel render = CastManager.getMgr().getChannelById(sessionId);
        if (render != null) {
            Log.i(TAG, "hangup: for sessionId id:" + sessionId);
            MiraProxyService mps = CastManager.getMgr().getMiraProxyService();
            MiraHangupMsg msg = new MiraHangupMsg("hangup", mps.getSeq(), sessionId);
            String strMsg = JsonEncoderHelper.encode(msg);
            mps.sendMessage(strMsg);
        }

    }

    @Override
    public void noMediaNotify(int sessionId) {
        MediaChannel render = CastManager.getMgr().getChannelById(sessionId);
        if (render != null) {
            Log.i(TAG, "noMediaNotify: for sessionId id:" + sessionId);
            MiraProxyService mps = CastManager.getMgr().getMiraProxyService();
            MiraUpdateMsg msg = new MiraUpdateMsg("update", sessionId,
                    mps.getSeq(), MiraUpdateMsg.CTRL_UPDATE_TYPE_MEDIA_NODATA);
            String strMsg = JsonEncoderHelper.encode(msg);
            mps.sendMessage(strMsg);
        }
    }

    @Override
    public MediaChannel reqMediaChannel(MediaChannelInfo mediaChannelInfo, UserInfo userInfo) {

        return null;
    }

    @Override
    public void pause(int sessionId) {

    }

    @Override
    public void play(int sessionId) {

    }

    /**
     * The capacity check comes first. When CastManager reports no free channel, a
     * CreateChannelFailedEvent with the user's info is posted and null is returned, so no channel
     * object is built.
     */
    @Override
    public MediaChannel reqMediaChannel(MediaChannelInfo mediaChannelInfo, UserInfo userInfo, int sessionId) {

        MediaChannel mMediaChannel;

        if (!channelAvailable()) {
            Log.e(TAG, "reqMediaChannel channelAvailable false");
            CreateChannelFailedEvent createchannel = new CreateChannelFailedEvent(userInfo, "屏幕已满,投屏接入失败");
            EventBus.getDefault().post(createchannel);
            return null;
        }


        mMediaChannel = new MiraRenderChannel(mediaChannelInfo);

        // The session id becomes the channel id. This lets getChannelById(sessionId) in the
        // control methods find this channel later.
        mMediaChannel.setChannelId(sessionId);

        if (!openAndStartChannel(mMediaChannel)) {
            Log.e(TAG, "reqMediaChannel failed,because openAndStartChannel failed.");
            return null;
        } else {
            Log.i(TAG, "reqMediaChannel now,session:" + sessionId);

            // The channel is stored with its user and the surface event is posted only after a
            // successful open. On failure both steps are skipped.
            CastManager.getMgr().putChannel(mMediaChannel, userInfo);

            BJCastSurfaceEvent event = new BJCastSurfaceEvent(mMediaChannel, userInfo);
            EventBus.getDefault().post(event);

        }


        return mMediaChannel;
    }

    @Override
    public void relMediaChannel(MediaChannel mediaChannel) {


        // Release order is: remove the channel from the manager by id, close it, post
        // CloseChannelEvent with its id, then unregister it. This undoes the registration made in
        // openAndStartChannel.
        int channelId = mediaChannel.getChannelId();
        CastManager.getMgr().removeChannel(channelId);

        mediaChannel.close();
        CloseChannelEvent CloseChannel = new CloseChannelEvent(mediaChannel.getChannelId());
        EventBus.getDefault().post(CloseChannel);


        CastManager.getMgr().unregisterChannel(mediaChannel);

    }
}
