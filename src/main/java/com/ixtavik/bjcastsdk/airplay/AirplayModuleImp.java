package com.ixtavik.bjcastsdk.airplay;

import com.ixtavik.bjcastsdk.BJCastSdk;
import com.ixtavik.bjcastsdk.core.CastManager;
import com.ixtavik.bjcastsdk.event.AirAudioEvent;
import com.ixtavik.bjcastsdk.event.AirSurfaceEvent;
import com.ixtavik.bjcastsdk.event.AirUrlEvent;
import com.ixtavik.bjcastsdk.event.CloseChannelEvent;
import com.ixtavik.bjcastsdk.event.DlnaPicChannelEvent;
import com.ixtavik.bjcastsdk.listener.EventCode;
import com.ixtavik.bjcastsdk.util.BjtpUtil;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.cbox.module.ModuleImpItf;
import com.ixtavik.cbox.module.UserInfo;
import com.ixtavik.cbox.util.Log;

import org.greenrobot.eventbus.EventBus;

/**
 * Turns the AirPlay engine's channel requests into channels and views: screen mirroring, a video
 * URL, audio or photos, told apart by the request's play type.
 */
public class AirplayModuleImp extends ModuleImpItf {
    private static final String TAG = "AirplayModuleImp";

    /**
     * Play types of an AirPlay channel request (MediaChannelInfo.getChannelPlayType()); the media
     * types use the same numbers as DLNA's.
     */
    public static final int PLAY_TYPE_MIRROR = 1;
    /** a video URL to play; MediaChannelInfo.getUrlPath() holds it */
    public static final int PLAY_TYPE_URL = 4;
    /** audio: PCM frames, track info and cover art follow through the channel */
    public static final int PLAY_TYPE_AUDIO = 5;
    /** photos: each one arrives through the channel's showPicture */
    public static final int PLAY_TYPE_PHOTO = 6;

    /**
     * True when CastManager allows one more channel.
     */
    boolean channelAvailable() {
        return CastManager.getMgr().isChannelAvailable();
    }

    /**
     * Registers the channel before opening it; on failure it is closed and unregistered again, so
     * nothing stays registered.
     */
    protected boolean openAndStartChannel(MediaChannel ch) {
        CastManager.getMgr().registerChannel(ch);
        if (ch.open()) {
            Log.i(TAG, " reqMediaChannel open success id:" + ch.getChannelId());
        } else {
            // close() is called even though open failed, and the channel is unregistered after it.
            ch.close();
            CastManager.getMgr().unregisterChannel(ch);
            Log.i(TAG, " reqMediaChannel open failed");
            return false;
        }
        return true;
    }

    /**
     * Returns null when casting is disabled, when no channel is free, for an unknown play type, or
     * when opening fails; the listener is told NOT_ALLOW_CAST or SCREEN_IS_FULL.
     */
    @Override
    public MediaChannel reqMediaChannel(MediaChannelInfo info, UserInfo userInfo) {
        // Checked first, so a disabled screen reports NOT_ALLOW_CAST even when no channel is free.
        if (!BJCastSdk.getInstance().getConfigurations().isScreenAble()) {
            Log.e(TAG, "reqMediaChannel channelAvailable false, not allow cast");
            BJCastSdk.getInstance().getConfigurations().getListener().invoke(EventCode.NOT_ALLOW_CAST, null);
            return null;
        }
        if (!channelAvailable()) {
            Log.e(TAG, "reqMediaChannel channelAvailable false, screen is full");
            // The listener gets no data, only the code.
            BJCastSdk.getInstance().getConfigurations().getListener().invoke(EventCode.SCREEN_IS_FULL, null);
            return null;
        }
        Log.i(TAG, "reqMediaChannel userInfo:" + userInfo + " info:" + info);

        MediaChannel ch;
        switch (info.getChannelPlayType()) {
            case PLAY_TYPE_MIRROR:
                AirplayMirrorChannel mirror = new AirplayMirrorChannel(info);
                // Only the mirror channel gets the user info set on it. The other types receive it
                // through their posted event.
                mirror.setUserInfo(userInfo);
                ch = mirror;
                break;
            case PLAY_TYPE_URL:
                ch = new AirplayUrlPlayChannel(info);
                break;
            case PLAY_TYPE_AUDIO:
                ch = new AirplayAudioChannel(info);
                break;
            case PLAY_TYPE_PHOTO:
                ch = new AirplayPicViewChannel(info);
                break;
            default:
                // Returns before anything is registered, and the listener is not told.
                Log.e(TAG, "reqMediaChannel failed,because info.getChannelPlayType() invalid:" + info.getChannelPlayType());
                return null;
        }

        // On failure openAndStartChannel has already unregistered the channel, and no event is
        // posted.
        if (!openAndStartChannel(ch)) {
            Log.e(TAG, "reqMediaChannel failed,because openAndStartChannel failed.");
            return null;
        }

        // Mirroring counts as a screen (mode 1), the media types as media (mode 0).
        BjtpUtil.getInstance().setBjtp(1,
                info.getChannelPlayType() == PLAY_TYPE_MIRROR ? 1 : 0,
                "0x0",
                userInfo != null ? userInfo.model : "");
        // Called once per opened channel, before it is stored and its event posted.
        BJCastSdk.getInstance().getViewHelper().onReqChannel();
        // Stored before the event is posted, so its handlers can already find the channel by ip.
        CastManager.getMgr().putChannel(ch, userInfo);
        // Same types as the first switch. No default is needed, because unknown types returned
        // above.
        switch (info.getChannelPlayType()) {
            case PLAY_TYPE_MIRROR:
                // The mirror is shown in AirplaySurfaceVideoView, as this version shows its other
                // streams in surface views (BJCast, Google Cast, DLNA video).
                EventBus.getDefault().post(new AirSurfaceEvent(ch, userInfo));
                break;
            case PLAY_TYPE_URL:
                EventBus.getDefault().post(new AirUrlEvent(ch, userInfo));
                break;
            case PLAY_TYPE_AUDIO:
                EventBus.getDefault().post(new AirAudioEvent(ch, userInfo));
                break;
            case PLAY_TYPE_PHOTO:
                // Photos go through the DLNA picture event.
                EventBus.getDefault().post(new DlnaPicChannelEvent(ch, userInfo));
                break;
        }
        Log.i(TAG, "reqMediaChannel: sucess  " + ch.getChannelId());
        return ch;
    }

    @Override
    public void relMediaChannel(MediaChannel channel) {
        // channel must not be null; its id is read before anything else.
        Log.i(TAG, "relMediaChannel: " + channel.getChannelId());
        // Removed from the manager before close; flag 2 is set once it is closed.
        CastManager.getMgr().removeChannel(channel.getChannelId());
        channel.close();
        // Posted after close(), so subscribers see a channel that is already closed.
        EventBus.getDefault().post(new CloseChannelEvent(channel.getChannelId()));
        // Cleared for every released channel, whatever its play type.
        BjtpUtil.getInstance().clearBjtp();
        CastManager.getMgr().updateChannelFlag(channel.getChannelId(), 2);
    }
}
