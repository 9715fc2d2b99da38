/*
 * Handles the module-level requests for cast media channels: it opens new channels, releases them
 * and negotiates the video track. reqMediaChannel refuses a request when casting is disabled in
 * the configuration or the cast manager reports no free channel, and each refusal is reported to
 * the configured listener. Otherwise it builds a GLScreenRenderChannel, registers and opens it
 * with CastManager, stores it with the caller's UserInfo and posts a BJCastSurfaceEvent.
 * relMediaChannel undoes this and announces the closure by id. mediaNegotiation asks
 * MediaNegotiationStrategy for a track and caps its resolution.
 */
package com.ixtavik.bjcastsdk.bjcast;

import android.os.Build;

import com.ixtavik.bjcastsdk.BJCastSdk;
import com.ixtavik.bjcastsdk.core.CastManager;
import com.ixtavik.bjcastsdk.event.BJCastSurfaceEvent;
import com.ixtavik.bjcastsdk.event.CloseChannelEvent;
import com.ixtavik.bjcastsdk.listener.EventCode;
import com.ixtavik.bjcastsdk.util.MediaNegotiationStrategy;
import com.ixtavik.bjcastsdk.util.Resolution;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.cbox.module.ModuleImpItf;
import com.ixtavik.cbox.module.UserInfo;
import com.ixtavik.cbox.module.Util;
import com.ixtavik.cbox.module.VideoTrackInfo;
import com.ixtavik.cbox.util.Log;

import org.greenrobot.eventbus.EventBus;

public class BJCastModuleImp extends ModuleImpItf {
    private final static String TAG = BJCastModuleImp.class.getSimpleName();

    /**
     * Delegates to CastManager; reqMediaChannel checks the screen-able setting first, so a full
     * screen is reported only when casting is allowed.
     */
    boolean channelAvailable() {
        return CastManager.getMgr().isChannelAvailable();
    }

    /**
     * The channel is registered before open is called. If open fails, it is closed and
     * unregistered so the manager keeps nothing of it, and the result is false.
     */
    protected boolean openAndStartChannel(MediaChannel ch) {
        boolean ok = true;
        CastManager.getMgr().registerChannel(ch);
        if (ch.open()) {
            Log.i(TAG, " reqMediaChannel open success id:" + ch.getChannelId());
        } else {
            ch.close();
            CastManager.getMgr().unregisterChannel(ch);
            Log.i(TAG, " reqMediaChannel open failed");
            ok = false;
        }
        return ok;
    }

    @Override
    public MediaChannel reqMediaChannel(MediaChannelInfo channelInfo, UserInfo userInfo) {
        // Each refusal notifies the configured listener with its own event code and returns null
        // instead of a channel.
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
        // userInfo is dereferenced here and its device name is compared below, so both must be
        // non-null.
        Log.i(TAG, "reqMediaChannel userInfo:" + userInfo.toString());
        GLScreenRenderChannel ch = new GLScreenRenderChannel(channelInfo);
        if (!openAndStartChannel(ch)) {
            Log.e(TAG, "reqMediaChannel failed,because openAndStartChannel failed.");
            return null;
        }
        // The WCB flag is set only on a channel that has already opened.
        if (userInfo.getDeviceName().equals("wcb06_agent")) {
            ch.setIsWCB(true);
        }
        // At every API level and for every device type, the channel is put in the manager with its
        // user info before the surface event is posted.
        if (Util.getApiLevel() < Build.VERSION_CODES.KITKAT) {
            CastManager.getMgr().putChannel(ch, userInfo);
            EventBus.getDefault().post(new BJCastSurfaceEvent(ch, userInfo));
        } else {
            CastManager.getMgr().putChannel(ch, userInfo);
            if (userInfo.deviceType == UserInfo.CALL_DEVICE_IOS_APP || userInfo.deviceType == UserInfo.CALL_DEVICE_ANDROID_APP) {
                EventBus.getDefault().post(new BJCastSurfaceEvent(ch, userInfo));
            } else {
                EventBus.getDefault().post(new BJCastSurfaceEvent(ch, userInfo));
            }
        }
        BJCastSdk.getInstance().getViewHelper().onReqChannel();
        return ch;
    }

    @Override
    public void relMediaChannel(MediaChannel channel) {
        // Order: removed from the manager, closed, then the closure is posted by id; the flag
        // update that follows takes only the id.
        CastManager.getMgr().removeChannel(channel.getChannelId());
        channel.close();
        // 发出关闭投屏渠道的事件
        CloseChannelEvent closeChannelEvent = new CloseChannelEvent(channel.getChannelId());
        EventBus.getDefault().post(closeChannelEvent);
        CastManager.getMgr().updateChannelFlag(channel.getChannelId(), 2);
    }

    @Override
    public VideoTrackInfo mediaNegotiation(VideoTrackInfo[] videoTracks, UserInfo userInfo) {
        // A null or empty offer yields a new default VideoTrackInfo, not null.
        if (videoTracks == null) {
            return new VideoTrackInfo();
        }
        if (videoTracks.length == 0) {
            return new VideoTrackInfo();
        }

        VideoTrackInfo videoTrackInfo = MediaNegotiationStrategy.getInstance().getVideoTrackInfoCodecType(videoTracks);
        // The width and height are changed on a clone, so the object returned by the strategy
        // keeps its values; if cloning throws, the original itself is changed.
        VideoTrackInfo cloneIfno = videoTrackInfo;
        try {
            cloneIfno = (VideoTrackInfo) videoTrackInfo.clone();
        } catch (CloneNotSupportedException e) {
            Log.e(TAG, "mediaNegotiation: CloneNotSupportedException:" + e.getLocalizedMessage());
        }
        Log.i(TAG, "mediaNegotiation: " + videoTrackInfo.toString());
        Log.i(TAG, "mediaNegotiation: cloneIfno:" + cloneIfno.toString());
        Resolution srcRes = new Resolution(cloneIfno.getWidth(), cloneIfno.getHeight());
        // The capped result's width and height replace those of the clone, which is what the peer
        // receives.
        Resolution maxRes = MediaNegotiationStrategy.getInstance().getResolution(1);

        Resolution newRes = MediaNegotiationStrategy.getInstance().maxLimitResolution(srcRes, maxRes);

        cloneIfno.setWidth(newRes.getWidth());
        cloneIfno.setHeight(newRes.getHeight());
        Log.i(TAG, "mediaNegotiation: ", "srcRes:", srcRes.toString(), "dstRes:", newRes.toString(), "maxRes:", maxRes);
        return cloneIfno;
    }

}
