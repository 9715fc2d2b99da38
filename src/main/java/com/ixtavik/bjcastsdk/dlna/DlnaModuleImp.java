/*
 * Builds, opens and tears down the DLNA playback channels that the cast framework asks for.
 * reqMediaChannel first checks that casting is allowed and that CastManager has room, and reports
 * any refusal to the configured listener before returning null. It then builds a video, music or
 * picture channel from the play type and opens it. A channel that opens is announced to the view
 * helper and by a type-specific EventBus event, then stored in CastManager with its user.
 * relMediaChannel closes a channel, posts a CloseChannelEvent, clears the Bjtp state and updates
 * the channel's flag in CastManager.
 */
package com.ixtavik.bjcastsdk.dlna;

import com.ixtavik.bjcastsdk.BJCastSdk;
import com.ixtavik.bjcastsdk.core.CastManager;
import com.ixtavik.bjcastsdk.event.CloseChannelEvent;
import com.ixtavik.bjcastsdk.event.DlnaMusicChannelEvent;
import com.ixtavik.bjcastsdk.event.DlnaPicChannelEvent;
import com.ixtavik.bjcastsdk.event.DlnaVideoChannelEvent;
import com.ixtavik.bjcastsdk.listener.EventCode;
import com.ixtavik.bjcastsdk.util.BjtpUtil;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.cbox.module.ModuleImpItf;
import com.ixtavik.cbox.module.UserInfo;
import com.ixtavik.cbox.util.Log;

import org.greenrobot.eventbus.EventBus;

public class DlnaModuleImp extends ModuleImpItf {
    private static final String TAG = "DlnaModuleImp";


    /**
     * Capacity is decided only by CastManager; this module keeps no count of its own.
     */
    boolean channelAvailable() {
        return CastManager.getMgr().isChannelAvailable();
    }

    // 打开cast通道
    protected boolean openAndStartChannel(MediaChannel ch) {
        boolean ret = true;
        // Registration comes before open, and a failed open undoes it, so a channel that never
        // opened does not hold a slot.
        CastManager.getMgr().registerChannel(ch);
        if (ch.open()) {
            Log.i(TAG, " reqMediaChannel open success id:" + ch.getChannelId());
        } else {
            // The channel is closed first so that its resources are released before CastManager
            // forgets it.
            ch.close();
            CastManager.getMgr().unregisterChannel(ch);
            ret = false;
            Log.i(TAG, " reqMediaChannel open failed");
        }
        return ret;
    }

    /**
     * 请求一个播放通道
     * 1.创建前先检测
     *
     * @param info the channel info for creating channel
     * @return 自己创建的Channel
     */
    @Override
    public MediaChannel reqMediaChannel(MediaChannelInfo info, UserInfo userInfo) {
        MediaChannel ch = null;
        // The checks, the channel creation and its registration in openAndStartChannel sit in one
        // lock, so two requests cannot both pass the capacity check before either registers.
        synchronized (this) {
            // Permission is checked before capacity, so a device that may not cast reports
            // NOT_ALLOW_CAST even when it is full.
            if (!BJCastSdk.getInstance().getConfigurations().isScreenAble()) {
                Log.e(TAG, "reqMediaChannel channelAvailable false, not allow cast");
                BJCastSdk.getInstance().getConfigurations().getListener().invoke(EventCode.NOT_ALLOW_CAST, null);
                return null;
            }
            if (!channelAvailable()) {
                Log.e(TAG, "reqMediaChannel channelAvailable false, screen is full");
                BJCastSdk.getInstance().getConfigurations().getListener().invoke(EventCode.SCREEN_IS_FULL, null);
                return null;
            }
            Log.d(TAG, "reqMediaChannel: " + info.getChannelPlayType());
            // Play type 4 gives a video channel, 5 a music channel and 6 a picture channel. Any
            // other value returns null before anything is registered.
            switch (info.getChannelPlayType()) {
                case 4:
                    ch = new DlnaVideoChannel(info);
                    break;
                case 5:
                    ch = new DlnaMusicChannel(info);
                    break;
                case 6:
                    ch = new DlnaPictureChannel(info);
                    break;
                default:
                    Log.e(TAG, "reqMediaChannel failed,because info.getChannelPlayType() invalid:" + info.getChannelPlayType());
                    return null;
            }

            // On failure openAndStartChannel has already closed and unregistered the channel, so
            // there is nothing left to clean up here.
            if (!openAndStartChannel(ch)) {
                Log.e(TAG, "reqMediaChannel failed,because openAndStartChannel failed.");
                return null;
            }
        }
        // This runs outside the lock, after the channel is open. A null userInfo is passed on as
        // an empty model.
        BjtpUtil.getInstance().setBjtp(2, 0, "0x0", userInfo == null ? "" : userInfo.model);
        // 通知上层创建了播放通道
        switch (info.getChannelPlayType()) {
            case 4:
                BJCastSdk.getInstance().getViewHelper().onReqChannel();
                EventBus.getDefault().post(new DlnaVideoChannelEvent(ch, userInfo));
                break;
            case 5:
                BJCastSdk.getInstance().getViewHelper().onReqChannel();
                EventBus.getDefault().post(new DlnaMusicChannelEvent(ch, userInfo));
                break;
            case 6:
                BJCastSdk.getInstance().getViewHelper().onReqChannel();
                EventBus.getDefault().post(new DlnaPicChannelEvent(ch, userInfo));
                break;
        }
        // The channel is stored with its user only after the view helper and subscribers have been
        // told about it.
        CastManager.getMgr().putChannel(ch, userInfo);
        Log.i(TAG, "reqMediaChannel: sucess  "+ch.getChannelId());
        return ch;
    }

    @Override
    public void relMediaChannel(MediaChannel mch) {
        // mch must not be null, because its id is read before anything else.
        Log.i(TAG, "relMediaChannel: " + mch.getChannelId());
        mch.close();
        CloseChannelEvent event = new CloseChannelEvent(mch.getChannelId());
        EventBus.getDefault().post(event);
        BjtpUtil.getInstance().clearBjtp();
        // The flag is set last, after close and the close event, with the value 2 for a released
        // channel.
        CastManager.getMgr().updateChannelFlag(mch.getChannelId(), 2);
    }

}
