/*
 * Serves channel requests and releases for the cast module. reqMediaChannel refuses with a
 * listener event when casting is disabled or no channel slot is free. Otherwise it builds a
 * webview channel for play type 0 and a screen-render channel for every other type, then opens it.
 * For types 0 and 1 it records the channel with CastManager and posts a surface or webview event
 * on EventBus. relMediaChannel undoes this, and onEvent turns an expired-info event into a refresh
 * of the cast info.
 */
package com.ixtavik.bjcastsdk.googlecast;

import com.ixtavik.bjcastsdk.BJCastSdk;
import com.ixtavik.bjcastsdk.core.CastManager;
import com.ixtavik.bjcastsdk.event.CloseChannelEvent;
import com.ixtavik.bjcastsdk.event.GoogleCastSurfaceEvent;
import com.ixtavik.bjcastsdk.event.GoogleCastWebviewEvent;
import com.ixtavik.bjcastsdk.listener.EventCode;
import com.ixtavik.bjcastsdk.util.BjtpUtil;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.cbox.module.ModuleImpItf;
import com.ixtavik.cbox.module.UserInfo;
import com.ixtavik.cbox.util.Log;
import com.ixtavik.googlecast.BJGooglecastModule;

import org.greenrobot.eventbus.EventBus;

public class GoogleCastModuleImp extends ModuleImpItf {
    private static final String TAG = "GoogleCastModuleImp";

    boolean channelAvailable() {
        return CastManager.getMgr().isChannelAvailable();
    }

    /**
     * Registers with CastManager before opening, and a failed open closes and unregisters the
     * channel again, so a failed request leaves nothing registered.
     */
    protected boolean openAndStartChannel(final MediaChannel channel) {
        CastManager.getMgr().registerChannel(channel);

        if (channel.open()) {
            Log.i(TAG, " reqMediaChannel open success id:" + channel.getChannelId());
        } else {
            channel.close();
            CastManager.getMgr().unregisterChannel(channel);
            Log.i(TAG, " reqMediaChannel open failed");
            return false;
        }
        return true;
    }

    @Override
    public MediaChannel reqMediaChannel(final MediaChannelInfo mediaChannelInfo, final UserInfo userInfo) {

        // not allow cast
        if (!BJCastSdk.getInstance().getConfigurations().isScreenAble())
        {
            Log.e(TAG, "reqMediaChannel channelAvailable false, not allow cast" );
            BJCastSdk.getInstance().getConfigurations().getListener().invoke(EventCode.NOT_ALLOW_CAST, null);
            return null;
        }

        // screen full
        if(!channelAvailable()) {
            Log.e(TAG, "reqMediaChannel channelAvailable false, screen is full" );
            BJCastSdk.getInstance().getConfigurations().getListener().invoke(EventCode.SCREEN_IS_FULL, null);
            return null;
        }

        // userInfo must be non-null here, since its toString is called before any channel is
        // built.
        Log.i(TAG, "reqMediaChannel userInfo:" + userInfo.toString());
        mediaChannelInfo.getVideoTrack();

        int channelPlayType = mediaChannelInfo.getChannelPlayType();
        MediaChannel mediaChannel = null;
        switch (channelPlayType) {
            case 0: { // web surface
                mediaChannel = new GoogleCastWebViewChannel(mediaChannelInfo);
                // Only the webview channel receives userData as a property; the screen-render
                // channel takes the whole UserInfo in its constructor.
                mediaChannel.setProp("userdata", userInfo.userData);
                break;
            }
            case 1: { // surface
                mediaChannel = new GeneralScreenRenderChannel(mediaChannelInfo, userInfo);
                break;
            }
            // Any play type other than 0 or 1 also gets a screen-render channel, but the second
            // switch below neither records nor announces it.
            default:
                mediaChannel = new GeneralScreenRenderChannel(mediaChannelInfo, userInfo);
        }

        boolean bOpenAndStarChannelSuccess = openAndStartChannel(mediaChannel);

        // fail
        if (!bOpenAndStarChannelSuccess) {
            Log.e(TAG, "reqMediaChannel failed,because openAndStartChannel failed." );
            return null;
        }

        if (mediaChannel instanceof GeneralScreenRenderChannel) {
            ((GeneralScreenRenderChannel)mediaChannel).setAudioTrackCodecInfo();
        }

        channelPlayType = mediaChannelInfo.getChannelPlayType();
        switch (channelPlayType) {
            case 1: { // surface
                BJCastSdk.getInstance().getViewHelper().onReqChannel();
                // The second argument matches the play type, 1 here and 0 in the webview branch,
                // and the model falls back to an empty string when userInfo is null.
                BjtpUtil.getInstance().setBjtp(3,
                        1,
                        "0x0",
                        userInfo != null ? userInfo.model : "");
                // The channel is put into CastManager before the event is posted, so subscribers
                // handling the event can find it there.
                CastManager.getMgr().putChannel(mediaChannel,userInfo);
                EventBus.getDefault().post(new GoogleCastSurfaceEvent(mediaChannel, userInfo));
                break;
            }
            case 0: { // web surface
                BJCastSdk.getInstance().getViewHelper().onReqChannel();
                BjtpUtil.getInstance().setBjtp(3,
                        0,
                        "0x0",
                        userInfo != null ? userInfo.model : "");
                CastManager.getMgr().putChannel(mediaChannel, userInfo);
                EventBus.getDefault().post(new GoogleCastWebviewEvent(mediaChannel, userInfo));
                break;
            }
        }
        return mediaChannel;
    }

    @Override
    public void relMediaChannel(final MediaChannel mediaChannel) {
        // Removal from CastManager comes before close. Then a CloseChannelEvent with the same id
        // is posted, the bjtp state is cleared and the channel's flag is set to 2.
        CastManager.getMgr().removeChannel(mediaChannel.getChannelId());
        mediaChannel.close();

        CloseChannelEvent closeChannelEvent = new CloseChannelEvent(mediaChannel.getChannelId());
        EventBus.getDefault().post(closeChannelEvent);
        BjtpUtil.getInstance().clearBjtp();
        CastManager.getMgr().updateChannelFlag(mediaChannel.getChannelId(), 2);
    }

    @Override
    public void onEvent(int type, String data) {
        Log.i(TAG, "onEvent: " + type);
        // The base class handles every event first, and only the expired-info type adds a refresh.
        super.onEvent(type, data);
        // latest cast info expired
        if (type == BJGooglecastModule.EVENT_GOOGLECAST_LATESTINFO_EXPIRED) {
            Log.i("GoogleCastModuleImp", "onEvent: EVENT_GOOGLECAST_LATESTINFO_EXPIRED,try to getinfo");
            CastManager.getMgr().refreshGoogleCastInfo();
        }
    }
}
