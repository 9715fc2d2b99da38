/*
 * Shows screen-cast content: the activity hands three layout containers to the shared view helper
 * and registers itself as that helper's listener for channel add and close callbacks. The cast
 * SDK's foreground flag is set true on create and false on back or destroy. A video channel added
 * at index 1 is bound to the on-screen video controller. Closing channel 0 finishes the page
 * unless another channel arrives within 500 ms.
 */
package com.ixtavik.bj60Box.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixtavik.bj60Box.util.ViewHelper;
import com.ixtavik.bj60Box.util.ViewHelperNotify;
import com.ixtavik.bj60Box.video.IVideoPlayer;
import com.ixtavik.bj60Box.video.VideoController;
import com.ixtavik.bjcastsdk.BJCastSdk;
import com.ixtavik.bjcastsdk.R;
import com.ixtavik.cbox.module.MediaChannel;

/**
 * @Description 显示投屏画面
 */
public class CastDisplayActivity extends BaseActivity implements ViewHelperNotify {
    private static final String TAG = CastDisplayActivity.class.getSimpleName();
    protected FrameLayout flRoot;
    protected LinearLayout linearLayout;
    protected LinearLayout linearLayout1;
    protected LinearLayout linearLayout2;
    protected VideoController videoController;
    protected Handler handler;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BJCastSdk.setIsForeground(true);

        handler = new Handler(getMainLooper());
        // Registers this activity as a channel through the helper 1000 ms later on the main
        // looper, not during onCreate itself.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                viewHelper.addChannel(CastDisplayActivity.this);
            }
        }, 1000);

    }
    @Override
    protected void onDestroy() {

        viewHelper.onDestroy();
        BJCastSdk.setIsForeground(false);
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        // Clears helper views only when any exist, then drops the foreground flag before the
        // default back handling runs.
        if (viewHelper.hasViews()) {
            viewHelper.clear();
        }
        BJCastSdk.setIsForeground(false);
        super.onBackPressed();
    }

    /* ═════════════════════════════════════════ 通用 ═══════════════════════════════════════════ */
    protected ViewHelper viewHelper = bjSdk.getViewHelper();


    /* ═════════════════════════════════════════ UI override ═══════════════════════════════════════════ */

    @Override
    protected int layoutId() {
        return R.layout.cast_display_activity;
    }

    @Override
    protected void initViews() {
        flRoot = findViewById(R.id.fl_root);
        linearLayout = findViewById(R.id.parent);
        linearLayout1 = findViewById(R.id.parent1);
        linearLayout2 = findViewById(R.id.parent2);

        videoController = findViewById(R.id.vc_video);
        // Passes the three containers, with this activity as the notify target, so the
        // onAddChannel and onCloseChannel callbacks come back here.
        viewHelper.onPreview(this, linearLayout,linearLayout1,linearLayout2, this);
    }

    /* ═════════════════════════════════════════ ViewHelperNotify ═══════════════════════════════════════════ */

    @Override
    public void onCloseChannel(int index) {
        if (index == 0) {
            // Resets hasCast so that the delayed check finishes the page unless onAddChannel with
            // an index above 0 sets it again; for example, a channel added at index 1 after 200 ms
            // keeps it open.
            hasCast = false;
            // 若 500ms 内没有新的投屏通道加入则关闭页面
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!hasCast) {
                        CastDisplayActivity.this.finish();
                    }
                }
            }, 500);
        } else {
            // Closing any other index only hides the video controller.
            videoController.setVisibility(View.GONE);
        }
    }

    private boolean hasCast = false;
    @Override
    public void onAddChannel(MediaChannel mediaChannel, int index) {
        if (index > 0) {
            hasCast = true;
        }
        if (mediaChannel instanceof IVideoPlayer) {
            // Only index 1 is bound: the player reports to the controller, the controller drives
            // the player, and the controller is then shown and given focus.
            if (index == 1) {
                ((IVideoPlayer) mediaChannel).setVideoListener(videoController);
                videoController.setVideoPlayer((IVideoPlayer) mediaChannel);
                videoController.setVisibility(View.VISIBLE);
                videoController.setFocusable(true);
                videoController.requestFocus();
            }
        } else {
            // A non-video channel at any index hides the controller and stops it from taking
            // focus.
            videoController.setVisibility(View.GONE);
            videoController.setFocusable(false);
        }
    }
}
