/*
 * Decides whether an incoming DLNA cast request for video, music or a picture gets a media
 * channel, builds the matching channel class, opens it through CastManager and announces it over
 * EventBus. reqMediaChannel checks capacity and picks the class under a lock, then opens the
 * channel outside it via openAndStartChannel, which keeps CastManager's registry in step with
 * whether the open worked. relMediaChannel closes a channel, posts its id and updates its flag in
 * CastManager.
 */
package com.ixtavik.bj60Box.dlna;

import android.util.Log;

import com.ixtavik.bj60Box.core.CastManager;
import com.ixtavik.bj60Box.event.CloseChannelEvent;
import com.ixtavik.bj60Box.event.CreateChannelFailedEvent;
import com.ixtavik.bj60Box.event.DlnaMusicChannelEvent;
import com.ixtavik.bj60Box.event.DlnaPicChannelEvent;
import com.ixtavik.bj60Box.event.DlnaVideoChannelEvent;
import com.ixtavik.bj60Box.util.SharedPreferenceHelper;
import com.ixtavik.bjcastsdk.BJCastSdk;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.cbox.module.ModuleImpItf;
import com.ixtavik.cbox.module.UserInfo;

import org.greenrobot.eventbus.EventBus;

public class DlnaModuleImp extends ModuleImpItf {
    private static final String TAG = DlnaModuleImp.class.getSimpleName();


    /**
     * 返回一个该类型投屏是否能被接受的结果
     *
     * @return true 表示能接受
     * false 表示不能接受
     */
    boolean channelAvailable() {
        return CastManager.getMgr().isChannelAvailable();
    }


    /**
     * 是否打开成功
     */
    protected boolean openAndStartChannel(MediaChannel channel) {
        boolean ret = false;
        // The channel is registered before open is tried and, on failure, closed and unregistered
        // again, so CastManager keeps only channels that opened.
        CastManager.getMgr().registerChannel(channel);
        if (channel.open()) {
            Log.i(TAG, " reqMediaChannel open success id:" + channel.getChannelId());
            ret = true;

        } else {
            channel.close();
            CastManager.getMgr().unregisterChannel(channel);
            Log.i(TAG, " reqMediaChannel open failed");
        }

        return ret;
    }


    /**
     * 投射端请求投放一个视频、音乐或图片，
     *
     * @param mediaChannelInfo 请求属性
     * @return 返回一个媒体通道
     */
    @Override
    public MediaChannel reqMediaChannel(MediaChannelInfo mediaChannelInfo, UserInfo userInfo) {

        MediaChannel channel = null;

        MediaChannel newChannel = null;
        // The capacity check and the choice of class happen under this object's lock; opening and
        // event posting run after it is released.
        synchronized (this) {

            if (!channelAvailable()) {
                Log.e(TAG, "reqMediaChannel channelAvailable false");
                // When no channel is available the requester is told through
                // CreateChannelFailedEvent and null is returned.
                CreateChannelFailedEvent eVent = new CreateChannelFailedEvent(userInfo, "屏幕已满,投屏接入失败");
                EventBus.getDefault().post(eVent);
                return channel;
            }
            Log.d(TAG, "reqMediaChannel: " + mediaChannelInfo.getChannelPlayType());
            // Play type 4 is video, 5 music and 6 picture, matching the events posted below; any
            // other type returns null with no event.
            switch (mediaChannelInfo.getChannelPlayType()) {
                case 4:
                    int player = SharedPreferenceHelper.getInstance().getPlayer(BJCastSdk.getInstance().getContext());
                    // The saved player preference picks the video class: 0 gives DlnaVideoChannel,
                    // any other value DlnaVideoMediaChannel.
                    if(player == 0){
                        newChannel = new DlnaVideoChannel(mediaChannelInfo);
                    }else {
                        newChannel = new DlnaVideoMediaChannel(mediaChannelInfo);
                    }
                    break;
                case 5:
                    newChannel = new DlnaMusicChannel(mediaChannelInfo);
                    break;
                case 6:
                    newChannel = new DlnaPictureChannel(mediaChannelInfo);
                    break;
                default:
                    Log.e(TAG, "reqMediaChannel failed,because info.getChannelPlayType() invalid:" + mediaChannelInfo.getChannelPlayType());
                    return channel;
            }
        }


        // A failed open leaves channel null, so the caller gets null and no event is posted.
        if (!openAndStartChannel(newChannel)) {
            Log.e(TAG, "reqMediaChannel failed,because openAndStartChannel failed.");

        } else {

            // Only the video event carries the user info; the music and picture events carry the
            // channel alone.
            switch (mediaChannelInfo.getChannelPlayType()) {
                case 4:

                    DlnaVideoChannelEvent event = new DlnaVideoChannelEvent(newChannel, userInfo);
                    EventBus.getDefault().post(event);

                    break;

                case 5:
                    DlnaMusicChannelEvent dlnaMusicChannelEvent = new DlnaMusicChannelEvent(newChannel);
                    EventBus.getDefault().post(dlnaMusicChannelEvent);
                    break;
                case 6:
                    DlnaPicChannelEvent dlnaPicChannelEvent = new DlnaPicChannelEvent(newChannel);
                    EventBus.getDefault().post(dlnaPicChannelEvent);
                    break;
            }
            // This is the only path that returns a non-null channel.
            channel = newChannel;
        }

        return channel;
    }


    /**
     * 投放端请求关闭一个媒体通道
     *
     * @param channel 媒体通道实例
     */
    @Override
    public void relMediaChannel(MediaChannel channel) {

        // The channel is closed before listeners hear of it through CloseChannelEvent, and the
        // CastManager flag is set to 2 last.
        channel.close();
        CloseChannelEvent event = new CloseChannelEvent(channel.getChannelId());
        EventBus.getDefault().post(event);

        CastManager.getMgr().updateChannelFlag(channel.getChannelId(), 2);

    }


}
