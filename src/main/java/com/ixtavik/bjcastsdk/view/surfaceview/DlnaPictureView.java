/*
 * Shows a picture cast to a channel once it has been downloaded to a local file, with a loading
 * layout and live network speed shown while the download runs. The constructor inflates the
 * loading layout into this view. onCreate validates the channel context, adds a full-size
 * ImageView, starts a NetSpeedTimer whose messages reach handleMessage, and registers for sticky
 * EventBus events last. A toggle event hides the image and restarts the speed display. A success
 * or failure event shows the decoded picture or a failure image, hides the loading layout and
 * stops the timer. Each handler removes the sticky event it got, so that event is not delivered
 * again on a later registration.
 */
package com.ixtavik.bjcastsdk.view.surfaceview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtavik.bjcastsdk.R;
import com.ixtavik.bjcastsdk.base.MediaChannelCtx;
import com.ixtavik.bjcastsdk.core.CastManager;
import com.ixtavik.bjcastsdk.event.DownloadFailEvent;
import com.ixtavik.bjcastsdk.event.DownloadSucessEvent;
import com.ixtavik.bjcastsdk.event.TogglePictureEvent;
import com.ixtavik.bjcastsdk.timer.NetSpeedTimer;
import com.ixtavik.bjcastsdk.util.NetSpeed;
import com.ixtavik.bjcastsdk.view.BaseView;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.UserInfo;
import com.ixtavik.cbox.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DlnaPictureView extends BaseView implements Handler.Callback {

    private static final String TAG = "DlnaPictureView";
    Context context;
    private MediaChannel channel;
    private UserInfo userInfo;
    ImageView imageView;
    /**
     * Display size in pixels. It is read once at construction and used as the bound when decoding
     * pictures.
     */
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;
    private LinearLayout loadingLayout;
    private ProgressBar progressBar;
    private TextView netSpeed;
    /**
     * Created in onCreate; it stays null if onCreate returns early.
     */
    private NetSpeedTimer netSpeedTimer; // 网速监控
    private View view;


    public DlnaPictureView(Context context) {
        this(context, null);
    }

    public DlnaPictureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DlnaPictureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with this view as root, so the layout's children become direct children before
        // any ImageView is added.
        view = mInflater.inflate(R.layout.activity_dlan_picture, this);
        loadingLayout = view.findViewById(R.id.loading_layout);
        progressBar = view.findViewById(R.id.loading);
        netSpeed = view.findViewById(R.id.net_speed);
    }

    private void init() {
        setBackgroundColor(getResources().getColor(R.color.dev_back));
        setClipChildren(true);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
    }

    @Override
    public View getSurfaceView() {
        return null;
    }


    @Override
    public void setDisplayViewCount(int count) {

    }

    @Override
    public int getTitleStatus() {
        return 0;
    }

    @Override
    public MediaChannel getChannel() {
        return channel;
    }

    @Override
    public int getChannelId() {
        return channel.getChannelId();
    }

    @Override
    public UserInfo getUserInfo() {
        return userInfo;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        CastManager.getMgr().updateChannelFlag(getChannelId(), 8);
        destroyDrawingCache();

        // Needed because onCreate returns before creating the timer when the channel context is
        // missing or closed.
        if (netSpeedTimer != null) {
            netSpeedTimer.stopSpeedTimer();
        }
    }

    @Override
    public void onCreate(MediaChannel channel, UserInfo userInfo) {
        this.channel = channel;
        this.userInfo = userInfo;
        // Reported before the context check, so a failed check is followed straight away by flag 8
        // from onDestroy.
        CastManager.getMgr().updateChannelFlag(getChannelId(), 4);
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

        // Added after the inflated layout, so it draws above the loading layout. The event
        // handlers switch the visibility of the two.
        imageView = new ImageView(context);
        FrameLayout.LayoutParams textureParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        textureParams.gravity = Gravity.CENTER;
        imageView.setLayoutParams(textureParams);
        addView(imageView);

        super.onCreate(channel, userInfo);

        // The Handler is bound to the Looper of the thread running onCreate, and it routes the
        // timer's messages to handleMessage.
        Handler handler = new Handler(this);
        netSpeedTimer = new NetSpeedTimer(context, new NetSpeed(), handler);
        netSpeedTimer.startSpeedTimer();
        // Registered last so that sticky events already posted arrive only after imageView and the
        // timer exist.
        EventBus.getDefault().register(this);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onDownloadSuccess(DownloadSucessEvent messageEvent) {
        Log.i(TAG, "picture download success");
        // Also drops any pending toggle, so a later registration does not bring the loading layout
        // back over the finished picture.
        EventBus.getDefault().removeStickyEvent(TogglePictureEvent.class);
        EventBus.getDefault().removeStickyEvent(messageEvent);

        Log.i(TAG, "mScreenWidth", mScreenWidth, "mScreenHeight", mScreenHeight);
        // May be null when the file is missing or cannot be decoded; the image view is then left
        // empty.
        Bitmap bitmap = decodeOptionsFile(messageEvent.getPath());

        imageView.setImageBitmap(bitmap);
        imageView.setVisibility(VISIBLE);
        loadingLayout.setVisibility(GONE);

        // 停止网速监控
        netSpeedTimer.stopSpeedTimer();

        // The file is deleted one second later on a new Timer thread, after the bitmap is already
        // in memory.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                File oFile = new File(messageEvent.getPath());
                boolean success = oFile.delete();
                Log.i(TAG, "picture delete success", success);
            }
        }, 1000);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onDownloadFail(DownloadFailEvent messageEvent) {
        Log.e(TAG, "picture download fail.");
        EventBus.getDefault().removeStickyEvent(TogglePictureEvent.class);
        EventBus.getDefault().removeStickyEvent(messageEvent);

        imageView.setImageResource(R.drawable.fail_image);
        imageView.setVisibility(VISIBLE);
        loadingLayout.setVisibility(GONE);

        // 停止网速监控
        netSpeedTimer.stopSpeedTimer();
        Toast.makeText(context, R.string.download_picture_fail, Toast.LENGTH_LONG).show();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void togglePicture(TogglePictureEvent messageEvent) {
        Log.i(TAG, "toggle picture.");
        EventBus.getDefault().removeStickyEvent(messageEvent);

        // Hiding the image uncovers the loading layout underneath, and the speed timer restarts
        // for the new download.
        imageView.setVisibility(GONE);
        // 开始计算网速
        netSpeedTimer.startSpeedTimer();
        loadingLayout.setVisibility(VISIBLE);
    }

    public Bitmap decodeOptionsFile(String localPath) {
        try {
            File oFile = new File(localPath);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // First pass reads only the picture's dimensions into opts and allocates no pixels.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(oFile), null, opts);
            // 缩放图片(按屏幕)
            int be = 1;
            // The sample size stays 1 unless the picture is wider or taller than the screen.
            if (opts.outWidth > mScreenWidth || opts.outHeight > mScreenHeight) {
                double widthRatio = opts.outWidth * 1.0 / mScreenWidth;
                double heightRatio = opts.outHeight * 1.0 / mScreenHeight;
                double be2 = Math.max(widthRatio, heightRatio);
                // Example: a 4000x3000 picture on a 1920x1080 screen gives ratios 2.08 and 2.78;
                // the larger one rounds to 3. A picture 2200 wide gives 1.15, which rounds to 1,
                // so it is decoded at full size.
                be = (int) (be2 + 0.5);// 四舍五入
            }

            if (be == 1) {
                // Each decode opens a fresh FileInputStream because the bounds pass has already
                // read the first one.
                return BitmapFactory.decodeStream(new FileInputStream(oFile));
            } else {
                BitmapFactory.Options opts2 = new BitmapFactory.Options();
                opts2.inSampleSize = be; // 进行缩放
                return BitmapFactory.decodeStream(new FileInputStream(oFile), null, opts2);
            }
        } catch (FileNotFoundException e) {
            // Only a missing file is caught here; the caller receives null.
            Log.e(TAG, e.toString());
            return null;
        }
    }


    @Override
    public boolean handleMessage(Message msg) {
        // Only speed messages update netSpeed, and their obj is cast to String for display.
        if (msg.what == NetSpeedTimer.NET_SPEED_TIMER_DEFAULT) {
            String speed = (String) msg.obj;
            netSpeed.setText(speed);
        }

        // Returning false lets the Handler's own handleMessage run after this callback.
        return false;
    }

}
