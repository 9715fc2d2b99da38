/*
 * Abstract frame layout for one cast channel's video that lays optional widgets over the surface a
 * subclass supplies: a touch bar with mute and kick-out buttons, a loading spinner with bitrate
 * text, a trial-time countdown and a statistics line. Overlays other than the touch bar are built
 * lazily the first time a matching EventBus event arrives on the main thread, and each event is
 * ignored unless its channel id matches this view's channel. Touches on the touchscreen show the
 * touch bar and schedule it to hide again five seconds later through the main-looper handler.
 */
package com.ixtavik.bjcastsdk.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.ixtavik.bjcastsdk.BJCastSdk;
import com.ixtavik.bjcastsdk.R;
import com.ixtavik.bjcastsdk.airplay.AirplayPicViewChannel;
import com.ixtavik.bjcastsdk.core.CastManager;
import com.ixtavik.bjcastsdk.dlna.DlnaPictureChannel;
import com.ixtavik.bjcastsdk.event.BitrateEvent;
import com.ixtavik.bjcastsdk.event.CastInfoEvent;
import com.ixtavik.bjcastsdk.event.ProgressBarEvent;
import com.ixtavik.bjcastsdk.event.TrailTimeCountDownEvent;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.UserInfo;
import com.ixtavik.cbox.util.Log;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

abstract public class BaseView extends FrameLayout {
    private static final String TAG = "BaseView";

    /**
     * Overlay containers and text views stay null until their builder runs; the touch bar stays
     * null whenever touch support is off in the SDK configuration.
     */
    LinearLayout touchBarLayout;
    LinearLayout trailTimeLayout;
    LinearLayout statisticLayout;

    TextView statisticInfo;
    TextView remainingTrailTime;

    LinearLayout progressLayout;

    /**
     * Runs on the main looper so touch-bar visibility changes happen on the UI thread: message 0
     * shows the bar, message 1 hides it.
     */
    public final Handler handler =
            new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 0) {
                        touchBarLayout.setVisibility(View.VISIBLE);
                    }
                    if (msg.what == 1) {
                        touchBarLayout.setVisibility(View.GONE);
                    }
                }
            };

    public BaseView(Context context) {
        super(context);
    }

    public BaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseView(
            Context context,
            AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract View getSurfaceView();

    public abstract MediaChannel getChannel();

    public abstract UserInfo getUserInfo();

    public abstract int getChannelId();

    public abstract int getTitleStatus();

    public abstract void setDisplayViewCount(int count);

    public abstract void onDestroy();

    /**
     * Builds the touch bar, which calls getChannel() to decide whether to add the mute button, so
     * a subclass must be able to return its channel by the time this runs; the arguments
     * themselves are unused here.
     */
    public void onCreate(MediaChannel channel, UserInfo userInfo) {
        addTouchBarBar();
    }

    /**
     * Creates the top-right countdown box once; later calls return immediately, so repeated
     * countdown events reuse the same TextView.
     */
    private void addRemainingTrailTimeView() {
        if (trailTimeLayout == null) {
            trailTimeLayout = new LinearLayout(this.getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.RIGHT | Gravity.TOP;
            params.rightMargin = 10;
            params.topMargin = 10;
            trailTimeLayout.setLayoutParams(params);
            trailTimeLayout.setPadding(10, 0, 10, 0);
            trailTimeLayout.setBackground(AppCompatResources.getDrawable(this.getContext(), R.drawable.trail_time_background));
            remainingTrailTime = new TextView(trailTimeLayout.getContext());
            remainingTrailTime.setTextSize(16);
            remainingTrailTime.setTextColor(Color.parseColor("#FFFFFF"));
            trailTimeLayout.addView(remainingTrailTime);

            this.addView(trailTimeLayout);
        }
    }

    /**
     * Creates the top-left statistics box once, mirroring the countdown box in the opposite corner
     * with the same background.
     */
    private void addStatisticView() {
        if (statisticLayout == null) {
            statisticLayout = new LinearLayout(this.getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.START | Gravity.TOP;
            params.leftMargin = 10;
            params.topMargin = 10;
            statisticLayout.setLayoutParams(params);
            statisticLayout.setPadding(10, 0, 10, 0);
            statisticLayout.setBackground(AppCompatResources.getDrawable(this.getContext(), R.drawable.trail_time_background));

            statisticInfo = new TextView(statisticLayout.getContext());
            statisticInfo.setTextSize(16);
            statisticInfo.setTextColor(Color.parseColor("#FFFFFF"));
            statisticLayout.addView(statisticInfo);

            this.addView(statisticLayout);
        }
    }

    /**
     * Shows or hides the centred spinner, building it on first show; hiding before it exists does
     * nothing. Child 0 is the ProgressBar and child 1 the TextView, an order the event handlers
     * rely on when they fetch the bitrate label by index.
     */
    private void addProgressBar(boolean isShow) {
        if (isShow) {
            if (progressLayout == null) {
                progressLayout = new LinearLayout(this.getContext());
                FrameLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER;
                progressLayout.setOrientation(LinearLayout.VERTICAL);
                progressLayout.setLayoutParams(layoutParams);
                progressLayout.setGravity(Gravity.CENTER);

                // The same circular drawable serves as both progress and indeterminate drawable,
                // so the spinner looks alike in either mode.
                ProgressBar bar = new ProgressBar(this.getContext());
                bar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_circle));
                bar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progressbar_circle));
                FrameLayout.LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                param.gravity = Gravity.CENTER;
                bar.setLayoutParams(param);
                progressLayout.addView(bar);

                TextView text = new TextView(this.getContext());
                FrameLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                text.setLayoutParams(param);
                text.setTextColor(getResources().getColor(R.color.white));
                text.setTextSize(18);
                // Added second so it sits at index 1, below the spinner in the vertical layout.
                progressLayout.addView(text, params);

                this.addView(progressLayout);
            } else {
                progressLayout.setVisibility(VISIBLE);
            }
        } else {
            if (progressLayout != null) {
                progressLayout.setVisibility(GONE);
            }
        }
    }

    /**
     * Builds the touch bar only when touch is enabled in the SDK configuration; the bar starts
     * hidden and is shown by touch events through the handler.
     */
    private void addTouchBarBar() {
        if (BJCastSdk.getInstance().getConfigurations().isTouch()) {
            touchBarLayout = new LinearLayout(this.getContext());
            FrameLayout.LayoutParams layoutParams = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, 56);
            layoutParams.topMargin = 30;
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            GradientDrawable dividerDrawable = new GradientDrawable();
            dividerDrawable.setSize(30, 1);
            // An empty 30-by-1 drawable shown between items leaves 30 pixels of space between the
            // buttons.
            touchBarLayout.setDividerDrawable(dividerDrawable);
            touchBarLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            touchBarLayout.setOrientation(LinearLayout.HORIZONTAL);
            touchBarLayout.setLayoutParams(layoutParams);
            touchBarLayout.setGravity(Gravity.CENTER_VERTICAL);
            touchBarLayout.setBackgroundResource(R.drawable.touch_bar);
            touchBarLayout.setPadding(30, 8, 30, 8);

            FrameLayout.LayoutParams params = new LayoutParams(40, 40);
            params.gravity = Gravity.CENTER;
            ImageView itemMute = new ImageView(this.getContext());
            itemMute.setImageResource(R.drawable.touch_bar_item_mute);
            itemMute.setBackgroundResource(R.drawable.touch_bar_item_background);
            itemMute.setPadding(5, 5, 5, 5);
            // The button's selected flag tracks the mute toggle: the first tap selects it and
            // mutes the channel, the next deselects it and unmutes.
            itemMute.setOnClickListener(
                    v -> {
                        v.setSelected(!v.isSelected());
                        if (v.isSelected()) {
                            this.getChannel().setMute();
                        } else {
                            this.getChannel().setUnmute();
                        }
                    });
            FrameLayout.LayoutParams params1 = new LayoutParams(40, 40);
            params1.gravity = Gravity.CENTER;
            ImageView itemKickOut = new ImageView(this.getContext());
            itemKickOut.setImageResource(R.mipmap.kick_out);
            itemKickOut.setBackgroundResource(R.drawable.touch_bar_item_background);
            itemKickOut.setPadding(5, 5, 5, 5);
            itemKickOut.setOnClickListener(
                    v ->
                            CastManager.getMgr()
                                    .kickOut(this.getChannel()));
            // Picture channels get no mute button, only kick-out; a null channel fails both
            // instanceof checks and so does get the mute button.
            if (!(this.getChannel() instanceof DlnaPictureChannel)
                    && !(this.getChannel() instanceof AirplayPicViewChannel)) {
                touchBarLayout.addView(itemMute, params);
            }
            touchBarLayout.addView(itemKickOut, params1);
            touchBarLayout.bringToFront();
            touchBarLayout.setVisibility(GONE);
            this.addView(touchBarLayout);
        }
    }

    /**
     * Delivered on the main thread; shows or hides the spinner for this channel and sets its
     * bitrate label. Events arriving before the subclass has a channel are dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgressBarEvent(ProgressBarEvent event) {
        Log.i(TAG, "onProgressBarEvent: channel id: " + event.getChannelId());
        if (this.getChannel() == null) {
            return;
        }
        if (this.getChannel().getChannelId() == event.getChannelId()) {
            addProgressBar(event.isShow());
            if (progressLayout != null) {
                TextView bitrateView = (TextView) progressLayout.getChildAt(1);
                // A zero or negative bitrate hides the label; otherwise the value is divided by
                // 1024 with integer division, so 2048000 shows as 2000KB/s and 1000 as 0KB/s.
                if (event.getBitrate() <= 0) {
                    bitrateView.setVisibility(GONE);
                } else {
                    bitrateView.setVisibility(VISIBLE);
                    bitrateView.setText(event.getBitrate() / 1024 + "KB/s");
                }
            }
        }
    }

    /**
     * Updates only the bitrate text of an existing spinner, without changing its visibility, so a
     * label hidden for a non-positive bitrate stays hidden.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBitrateEventEvent(BitrateEvent event) {
        Log.i(TAG, "onBitrateEventEvent: channel id: " + event.getChannelId());
        if (this.getChannel() == null) {
            return;
        }
        if (this.getChannel().getChannelId() == event.getChannelId()) {
            if (progressLayout != null) {
                TextView bitrateView = (TextView) progressLayout.getChildAt(1);
                bitrateView.setText(event.getBitrate() / 1024 + "KB/s");
            }
        }
    }

    /**
     * Creates the countdown box on first use and shows the remaining seconds as minutes and
     * zero-padded seconds after the localized label.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTrailTimeCountDownEvent(TrailTimeCountDownEvent event) {
        if (this.getChannel() == null) {
            return;
        }
        if (this.getChannel().getChannelId() == event.getChannelId()) {
            addRemainingTrailTimeView();
            if (remainingTrailTime != null) {
                int delta = event.getSeconds();
                String remainingTime;
                // For 125 seconds: 125 / 60 = 2 minutes and 125 % 60 = 5 seconds, and the padding
                // branch gives 2:05; 600 gives 10:00, with minutes never wrapped into hours.
                int minus = delta / 60;
                int sec = delta % 60;
                if (sec < 10) {
                    remainingTime = minus + ":0" + sec;
                } else {
                    remainingTime = minus + ":" + sec;
                }
                remainingTrailTime.setText(getContext().getString(R.string.remaining_trail_time) + "  " + remainingTime);
            }
        }
    }

    /**
     * Only touchscreen input with touch enabled shows the bar; the event still goes to
     * FrameLayout's handling, and its return value is passed through unchanged.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN)) {
            if (BJCastSdk.getInstance().getConfigurations().isTouch()) {
                handler.sendEmptyMessage(0);
                // Dropping a pending hide before posting a new one restarts the five-second timer,
                // so the bar stays up while touches keep coming and hides 5 s after the last.
                if (handler.hasMessages(1)) handler.removeMessages(1);
                handler.sendEmptyMessageDelayed(1, 5000);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Matches on getChannelId() rather than the channel object, so no null check is needed; an
     * event with isShow false leaves any existing statistics text as it was.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCastInfoEvent(CastInfoEvent event) {
        if(event.getChannelId() == this.getChannelId()) {
            if(event.isShow()) {
                addStatisticView();
                // MIME types map to codec names: video/hevc gives H265, the VP8 type gives VP8,
                // and any other format, including AVC, is labelled H264.
                String format = "H264";
                if(event.getFormat().equals("video/hevc")) {
                    format = "H265";
                } else if(event.getFormat().equals("video/x-vnd.on2.vp8")) {
                    format = "VP8";
                }

                // Produces one slash-separated line, for example
                // 1920X1080/30/28/3/0%/H265/4500kbps for width, height, received frames, encoded
                // frames, queue size, lost-package percentage, codec and kbps.
                StringBuilder builder = new StringBuilder();
                builder
                        .append(event.getWidth())
                        .append("X")
                        .append(event.getHeight())
                        .append("/")
                        .append(event.getReceiverFrame())
                        .append("/")
                        .append(event.getEncodeFrame())
                        .append("/")
                        .append(event.getQueueSize())
                        .append("/")
                        .append(event.getLostPackage())
                        .append("%")
                        .append("/")
                        .append(format)
                        .append("/")
                        .append(event.getKbps())
                        .append("kbps");
                statisticInfo.setText(builder.toString());
            }
        }
    }
}
