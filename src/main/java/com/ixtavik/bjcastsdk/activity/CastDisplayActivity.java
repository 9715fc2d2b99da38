/*
 * Full-screen activity that shows cast channels through the shared ViewHelper, which it receives
 * from the SDK and gives its root container and itself as listener. The onAddChannel,
 * onCloseChannel and onReqChannel callbacks update hasCast, the channel count and whether the
 * newest channel is a video player. These values gate key, touch and DisplayEvent handling. When
 * the count drops to zero, the activity finishes after 500 ms unless a new channel arrives first.
 * Input goes to VideoController, and pressing back twice within a second clears the ViewHelper's
 * views.
 */
package com.ixtavik.bjcastsdk.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtavik.bjcastsdk.BJCastSdk;
import com.ixtavik.bjcastsdk.R;
import com.ixtavik.bjcastsdk.event.DisplayEvent;
import com.ixtavik.bjcastsdk.util.BjtpUtil;
import com.ixtavik.bjcastsdk.util.ViewHelper;
import com.ixtavik.bjcastsdk.util.ViewHelperNotify;
import com.ixtavik.bjcastsdk.video.IVideoPlayer;
import com.ixtavik.bjcastsdk.video.VideoController;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.util.Log;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 镜像显示 activity
 */
public class CastDisplayActivity extends BaseActivity implements ViewHelperNotify {
    private static final String TAG = CastDisplayActivity.class.getSimpleName();
    protected FrameLayout frameLayout;
    protected ImageView centerPause;
    protected VideoController videoController;
    /**
     * Same ViewHelper instance that initSdk handed to CastManager.
     */
    protected ViewHelper viewHelper = bjSdk.getViewHelper();
    protected TextView tranName;
    protected TextView tvTranName;
    protected TextView tvTranName1;
    protected TextView tranPin;
    protected TextView tvTranPin;
    protected TextView tvTranPin1;
    protected TextView tvTrialVersion;
    /**
     * Set by the first channel or request; while false, keys, touches and DisplayEvents are
     * ignored.
     */
    private boolean hasCast = false;
    /**
     * True only when the most recently added channel is an IVideoPlayer; it enables tap-to-show of
     * the controller.
     */
    private boolean controller = false;
    /**
     * Latest channel count reported through the ViewHelperNotify callbacks.
     */
    private int channelNumber;

    // 所有通道关闭后延迟关闭界面
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message msg) {
            if (msg.what == 0) {
                Log.i(TAG, "finish start");
                finish();
                Log.i(TAG, "finish end");
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared in finish, not in onDestroy.
        BJCastSdk.setIsForeground(true);
    }

    @Override
    public void onAttachedToWindow() {
        Log.i(TAG, "onAttachedToWindow");
        super.onAttachedToWindow();
        viewHelper.addChannel(this);
    }


    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy: ");
        super.onDestroy();
    }

    @Override
    protected int layoutId() {
        return R.layout.cast_display_activity;
    }

    @Override
    protected void initViews() {
        frameLayout = findViewById(R.id.parent);
        videoController = findViewById(R.id.vc_video);
        centerPause = findViewById(R.id.center_pause);
        // Hands the root container and this activity, as the ViewHelperNotify listener, to the
        // shared ViewHelper.
        viewHelper.onPreview(this, frameLayout, this);

        tranName = this.findViewById(R.id.tranName);
        tvTranName = this.findViewById(R.id.tv_tranName);
        tvTranName1 = this.findViewById(R.id.tv_tranName_1);
        tranPin = this.findViewById(R.id.tranPIN);
        tvTranPin = this.findViewById(R.id.tv_tranPIN);
        tvTranPin1 = this.findViewById(R.id.tv_tranPIN_1);
        tvTrialVersion = this.findViewById(R.id.tv_trial_version);
    }


    @Override
    public void onCloseChannel(int channelNumber) {
        this.channelNumber = channelNumber;
        // With no channels left, the controls are hidden and finish is scheduled after 500 ms;
        // with channels remaining, the background turns black and the controller and pause icon
        // are hidden.
        if (channelNumber == 0) {
            hasCast = false;
            if (videoController.getVisibility() == View.VISIBLE)
                videoController.setVisibility(View.GONE);
            if (centerPause.getVisibility() == View.VISIBLE)
                centerPause.setVisibility(View.GONE);
            handler.sendEmptyMessageDelayed(0, 500);
        } else {
            frameLayout.setBackgroundColor(Color.BLACK);
            videoController.setVisibility(View.GONE);
            centerPause.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAddChannel(MediaChannel channel, int channelNumber) {
        // Cancels a finish scheduled by onCloseChannel.
        if (handler.hasMessages(0))
            handler.removeMessages(0);
        // A count of zero leaves hasCast unchanged.
        if (channelNumber > 0)
            hasCast = true;
        this.channelNumber = channelNumber;
        // A video channel becomes both the controller's player and the player's listener; any
        // other channel detaches the controller by passing null.
        if (channel instanceof IVideoPlayer) {
            controller = true;
            IVideoPlayer player = (IVideoPlayer) channel;
            player.setVideoListener(videoController);
            videoController.setVideoPlayer(player);
        } else {
            controller = false;
            videoController.setVideoPlayer(null);
        }

    }

    @Override
    public void onReqChannel() {
        // Marks casting as active before any channel is added, so input handling starts.
        hasCast = true;
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void isLoading(DisplayEvent event) {
        Log.i(TAG, "isLoading");
        // Only the "pauseIcon" item toggles the centre pause icon; other items are ignored.
        if (!hasCast) return;
        String item = event.getItem();
        if ("pauseIcon".equals(item)) {
            Log.d(TAG, "isPause: " + event.isShow());
            if (event.isShow())
                centerPause.setVisibility(View.VISIBLE);
            else
                centerPause.setVisibility(View.GONE);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown, keycode: " + keyCode);
        // Before any cast, keys are reported unhandled and super.onKeyDown is not called.
        if (!hasCast) return false;
        if (!videoController.isShown() && keyCode == KeyEvent.KEYCODE_BACK) {
            // 一秒内连按两次返回键退出投屏
            long currentTime = System.currentTimeMillis();
            // Example: back at t=0 gives a count of 1 and a toast; back at t=700 ms gives 2,
            // clears the views and resets the count to 0; a press at t=1500 instead restarts at 1,
            // because the gap is measured from the previous press.
            if (currentTime - oldBackTime > 1000) {
                backclicknum = 1;
            } else {
                backclicknum++;
            }
            oldBackTime = currentTime;
            if (backclicknum >= 2) {
                // Views are cleared only when some exist.
                if (viewHelper.hasViews()) {
                    Log.i(TAG, "onBackPressed: viewHelper.clear();");
                    viewHelper.clear();
                }
                backclicknum = 0;
            } else {
                Toast.makeText(this, getString(R.string.out_cast_by_double_click), Toast.LENGTH_SHORT).show();
            }
            // Back is not passed to super, so it does not finish the activity directly here.
            return false;
        }
        // When the controller is shown, or the key is not back, VideoController decides the
        // result.
        return videoController.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyUp, keycode: " + keyCode);
        if (!hasCast) return false;
        // Key-up reaches the controller only while it is visible.
        if (videoController.isShown()) {
            videoController.onKeyUp(keyCode, event);
        }
        return false;
    }

    /**
     * Maximum press length, in milliseconds, that counts as a tap.
     */
    private static final long MAX_FLING_TIME = 200L;
    private long lastActionTime = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!hasCast) return false;
        // With touch disabled in the configurations, no touch handling happens at all.
        if (!BJCastSdk.getInstance().getConfigurations().isTouch()) return false;
        // Down and up are forwarded even while the controller is hidden, so it sees the bounds of
        // each tap.
        if (videoController.isShown() || event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
            videoController.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastActionTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_UP:
                // 单通道视频下轻点显示控制栏
                if (System.currentTimeMillis() - lastActionTime < MAX_FLING_TIME) {
                    if (channelNumber == 1 && controller) {
                        if (videoController.getVisibility() == View.GONE)
                            videoController.setVisibility(View.VISIBLE);
                    }
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void finish() {
        super.finish();
        // Zero resources disable the exit animation; the foreground flag and the BjtpUtil state
        // are reset together with finishing.
        overridePendingTransition(0, 0);
        BJCastSdk.setIsForeground(false);
        BjtpUtil.getInstance().clearBjtp();
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
        // Views are cleared whenever the activity stops, not only when it is destroyed.
        viewHelper.clear();
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
    }

    /**
     * Back-press counter and time of the last press; oldBackTime starts at 0, so the first press
     * always starts a new count of 1.
     */
    int backclicknum = 0;
    long oldBackTime = 0;
}
