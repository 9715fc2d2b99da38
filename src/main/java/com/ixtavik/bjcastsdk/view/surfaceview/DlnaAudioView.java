/*
 * Shows a placeholder while audio plays on a channel: a rotating default artwork image layered
 * over a full-size, initially empty ImageView. It also seeks the channel when the user drags a
 * seek bar. onCreate stores the channel, subscribes to EventBus and reports flag 4 to CastManager.
 * It then checks the channel context and tears the view down if the context is missing or already
 * marked closed. onDestroy cancels any timer, unsubscribes and reports flag 8.
 */
package com.ixtavik.bjcastsdk.view.surfaceview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.ixtavik.bjcastsdk.R;
import com.ixtavik.bjcastsdk.base.MediaChannelCtx;
import com.ixtavik.bjcastsdk.core.CastManager;
import com.ixtavik.bjcastsdk.view.BaseView;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.UserInfo;
import com.ixtavik.cbox.util.Log;

import java.util.Timer;

import org.greenrobot.eventbus.EventBus;

public class DlnaAudioView extends BaseView implements SeekBar.OnSeekBarChangeListener {

    private static final String TAG = "DlnaAudioView";

    private Timer timer;
    private MediaChannel channel;
    private ImageView imageView;
    /**
     * Layout params of imageView; they are filled in only by a successful onCreate.
     */
    FrameLayout.LayoutParams textureParams;
    Context context;

    public DlnaAudioView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public DlnaAudioView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        init();
    }

    public DlnaAudioView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.context = context;
        init();
    }

    private void init() {

        setBackgroundColor(getResources().getColor(R.color.dev_back));
        setClipChildren(true);
    }

    @Override
    public View getSurfaceView() {
        return null;
    }

    @Override
    public void setDisplayViewCount(int count) {

    }

    @Override
    public MediaChannel getChannel() {
        return channel;
    }

    @Override
    public int getChannelId() {
        // Requires onCreate to have stored a channel first; before that, channel is null.
        return channel.getChannelId();
    }

    @Override
    public int getTitleStatus() {
        return 0;
    }

    @Override
    public UserInfo getUserInfo() {
        return null;
    }

    @Override
    public void onCreate(MediaChannel channel, UserInfo userInfo) {
        super.onCreate(channel, userInfo);
        this.channel = channel;
        // Registration happens before the context checks, so the early-exit paths depend on
        // onDestroy to unregister.
        EventBus.getDefault().register(this);
        // The flag is reported before the context lookup. When the lookup or the closed check
        // fails, onDestroy reports 8 right after it.
        CastManager.getMgr().updateChannelFlag(getChannelId(), 4);
        // A null context means CastManager has no entry for this channel id. In that case the view
        // tears down without adding any children.
        MediaChannelCtx ctx = CastManager.getMgr().getChannelCtxById(getChannelId());
        if (ctx == null) {
            Log.e(TAG, "onCreate:");
            onDestroy();
            return;
        }

        // bit 2 of the channel mask: channel already closed
        if (((ctx.getChannelMask() & 2) == 2)) {
            Log.i(TAG, "onCreate: channel has closed now channel:" + ctx.toString());
            onDestroy();
            return;
        }

        ImageView backgroundImage = new ImageView(context);
        backgroundImage.setImageResource(R.drawable.mp_music_default);
        FrameLayout.LayoutParams backgroundParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        backgroundParams.gravity = Gravity.CENTER;
        // The animation comes from a resource, and its interpolator is replaced before it starts.
        Animation circle_anim = AnimationUtils.loadAnimation(context, R.anim.img_animation);
        LinearInterpolator interpolator = new LinearInterpolator(); // 设置匀速旋转
        circle_anim.setInterpolator(interpolator);
        backgroundImage.startAnimation(circle_anim);
        backgroundImage.setLayoutParams(backgroundParams);

        imageView = new ImageView(context);
        textureParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        textureParams.gravity = Gravity.CENTER;
        imageView.setLayoutParams(textureParams);

        // Order matters here: the artwork is added last, so FrameLayout draws it above the
        // full-size imageView.
        addView(imageView);
        addView(backgroundImage);
    }

    @Override
    public void onDestroy() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // Guarded so that repeated onDestroy calls do not try to remove a subscriber that is
        // already gone.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        CastManager.getMgr().updateChannelFlag(getChannelId(), 8);
        destroyDrawingCache();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean fromTouch) {
        Log.d(TAG, "onProgressChanged: " + i + " " + fromTouch);
        // Only user drags seek the channel. Progress set from code is logged and ignored, so
        // programmatic updates are not fed back into the channel.
        if (fromTouch) {
            // The raw progress value is passed to seek unchanged.
            channel.seek(i);
        }
    }
}
