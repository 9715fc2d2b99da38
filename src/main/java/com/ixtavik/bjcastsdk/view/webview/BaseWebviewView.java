/*
 * Hosts a WebView for one media channel and keeps it sized to the channel's video aspect ratio.
 * onCreate stores the channel, sets flag 4 on it in CastManager and registers on the default
 * EventBus before it checks the channel context, so an early onDestroy has both steps to undo; if
 * the context is missing or closed, no WebView is built. setLayoutParams records the available box
 * and VideoSizeEvent posts record the video size, and both routes end in getScaleSize to fit the
 * WebView. onDestroy unregisters and sets flag 8.
 */
package com.ixtavik.bjcastsdk.view.webview;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ixtavik.bjcastsdk.base.MediaChannelCtx;
import com.ixtavik.bjcastsdk.core.CastManager;
import com.ixtavik.bjcastsdk.event.VideoSizeEvent;
import com.ixtavik.bjcastsdk.view.BaseView;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.UserInfo;
import com.ixtavik.cbox.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseWebviewView extends BaseView {

    protected int count = 1;
    /**
     * Stays null when onCreate returns early, so callers must check it before use.
     */
    public WebView mWebView;
    protected UserInfo info;

    /**
     * Set only in onCreate, and getChannelId dereferences it, so nothing that reads the id may run
     * before onCreate.
     */
    private MediaChannel channel;

    /**
     * Holds the last size given to setVideoViewSize; a width of 0 means no size has arrived yet.
     */
    int video_width;
    int video_height;
    /**
     * Copied straight from the params given to setLayoutParams, so these can hold MATCH_PARENT
     * (-1) or WRAP_CONTENT (-2) as well as pixel sizes.
     */
    int maxHeight;
    int maxWidth;
    double maxWidthHeightBi;
    /**
     * Created in onCreate and reused on every resize, so initVideoUI and setVideoViewSize need
     * onCreate to have built it.
     */
    private FrameLayout.LayoutParams mWebViewParams;

    public BaseWebviewView(Activity activity, UserInfo userInfo) {
        super(activity);
        this.info = userInfo;
    }

    public BaseWebviewView(Context context) {
        super(context);
    }

    public BaseWebviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseWebviewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public MediaChannel getChannel() {
        return channel;
    }

    @Override
    public View getSurfaceView() {
        return null;
    }

    @Override
    public int getChannelId() {
        return channel.getChannelId();
    }

    @Override
    public UserInfo getUserInfo() {
        return null;
    }

    @Override
    public void setDisplayViewCount(int count) {
        this.count = count;
    }

    @Override
    public int getTitleStatus() {
        return 0;
    }

    @Override
    public void onDestroy() {
        // The default EventBus keeps a reference to each registered subscriber, so without this it
        // would keep delivering size events to a destroyed view.
        EventBus.getDefault().unregister(this);
        CastManager.getMgr().updateChannelFlag(getChannelId(), 8);
        this.destroyDrawingCache();
    }

    @Override
    public void onCreate(MediaChannel channel, UserInfo userInfo) {
        this.channel = channel;
        Log.i("BaseWebviewView", "onCreate: ");
        CastManager.getMgr().updateChannelFlag(this.getChannelId(), 4);
        EventBus.getDefault().register(this);
        // A missing context, or a mask with bit 2 set, ends creation here and leaves mWebView
        // null.
        MediaChannelCtx ctx = CastManager.getMgr().getChannelCtxById(this.getChannelId());
        if (ctx == null) {
            onDestroy();
            return;
        } else if ((ctx.getChannelMask() & 2) == 2) {//mgr exit,view exit
            Log.i("BaseWebviewView", "onCreate: channel has closed now channel:" + ctx.toString());
            onDestroy();
            return;
        }

        mWebView = new WebView(getContext());
        // The WebView starts out filling the view and centered, so a later aspect-fit shrink
        // leaves equal margins on both sides.
        mWebViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        mWebViewParams.gravity = Gravity.CENTER;
        addView(mWebView, mWebViewParams);

    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        this.maxWidth = params.width;
        this.maxHeight = params.height;
        // Reapplies the known video size to the new box, so a resize keeps the aspect fit.
        initVideoUI();

        Log.i("BaseWebviewView", "setLayoutParams:maxWidth" + maxWidth + "maxHeight" + maxHeight);
    }

    protected void initVideoUI() {
        // With no video size yet, the WebView takes the whole box; MATCH_PARENT or WRAP_CONTENT
        // pass through unchanged.
        if (this.video_width == 0) {
            mWebViewParams.width = maxWidth;
            mWebViewParams.height = maxHeight;
            mWebView.setLayoutParams(mWebViewParams);
        } else {
            setVideoViewSize(video_width, video_height);
        }
    }

    protected void setVideoViewSize(int width, int height) {
        // Storing the size lets a later setLayoutParams call refit the same video to a new box.
        this.video_width = width;
        this.video_height = height;

        int[] scaleSize = getScaleSize(video_width, video_height);
        mWebViewParams.width = scaleSize[0];
        mWebViewParams.height = scaleSize[1];
        mWebView.setLayoutParams(mWebViewParams);
    }

    /**
     * One side is pinned to its maximum and the other is derived from the ratio; if the derived
     * side overflows, the roles swap. For example, in a 1200x900 box a 1000x500 video (ratio 2.0)
     * on the first branch gives 1200x600, and a 500x1000 video (ratio 0.5) on the second branch
     * gives 450x900.
     */
    protected int[] getScaleSize(int videoWidth, int videoHeight) {
        int width, height;
        // The float cast forces floating-point division so the ratio isn't truncated; the (int)
        // casts below round toward zero.
        double videoWidthHeightBi = (float) videoWidth / videoHeight;
        if (videoWidthHeightBi > maxWidthHeightBi) {
            width = maxWidth;
            height = (int) (width / videoWidthHeightBi);
            if (height > maxHeight) {
                height = maxHeight;
                width = (int) (height * videoWidthHeightBi);
            }
        } else {
            height = maxHeight;
            width = (int) (height * videoWidthHeightBi);
            if (width > maxWidth) {
                width = maxWidth;
                height = (int) (width / videoWidthHeightBi);
            }
        }
        return new int[]{width, height};
    }

    /**
     * Runs on the main thread because it changes layout params; the default bus is shared, so
     * events for other channel ids are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChannelSizeChange(VideoSizeEvent event) {
        Log.i("BaseWebviewView", "onChannelSizeChange: width" + event.getWidth() + "height" + event.getHeight());
        if (channel.getChannelId() == event.getChannelID()) {
            if (mWebView != null) {
                setVideoViewSize(event.getWidth(), event.getHeight());
            }
        }
    }
}
