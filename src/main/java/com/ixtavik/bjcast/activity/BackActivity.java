/*
 * Runs as an activity shrunk to a single pixel at the top-left corner. When the asset property
 * conf.back.ui.enable is true, it adds a full-screen overlay window that cannot be touched or
 * focused. Into that overlay it inflates a panel showing the device name, an IP line, a code or
 * password field and a QR image. All panel sizes are scaled from a 1920-wide landscape or
 * 1080-wide portrait layout. Without overlay permission, it opens the system permission screen and
 * builds the overlay in onActivityResult. Six seconds after the panel is set up, checkNet writes
 * the eth0 or wlan0 IPv4 address into it. The activity registers with EventBus on create and
 * unregisters on destroy.
 */
package com.ixtavik.bjcast.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtavik.bjcast.R;
import com.ixtavik.bjcast.utils.NetworkUtil;
import com.ixtavik.bjcast.utils.PropertiesUtil;
import com.ixtavik.bjcast.utils.SharedPreferenceHelper;
import com.ixtavik.bjcast.utils.Utils;
import com.ixtavik.cbox.util.Log;

import java.net.NetworkInterface;
import java.net.SocketException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

public class BackActivity extends Activity {

    private static final String TAG = "BackActivity";


    /**
     * This request code is passed to startActivityForResult and checked in onActivityResult to
     * recognise the return from the overlay permission screen.
     */
    public static final int OVERLAY_PERMISSION_REQ_CODE = 123;  // 悬浮窗权限请求码

    private TextView wd_codeOrPwd;
    private TextView wd_device;
    private TextView wd_ip;
    private TextView wd_tv_code_or_pwd_title;
    private ImageView wd_qrcodeImage;
    private ImageView iv_setting;
    private RelativeLayout wd_rl_panel;
    private LinearLayout ll_title;
    private RelativeLayout rl_panel;
    private RelativeLayout rl_setting;

    private TextView tv_toast;
    private LinearLayout ll_loading;
    private TextView tv_loading;

    /**
     * windowManager and params are set only in addOverlayWindow, when the overlay is first added.
     */
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;
    private FrameLayout fl_black;

    /**
     * Scale factor worked out in initWindowDialog from the screen width.
     */
    private float rlsize;

    /**
     * overlayAdded stops addOverlayWindow from adding a second overlay view. isshowWinowDialog
     * stops the permission-result path from inflating the panel again.
     */
    boolean overlayAdded = false;
    boolean isshowWinowDialog = false;

    /**
     * Root of the overlay window; it stays null while overlay permission is missing.
     */
    private RelativeLayout relativeLayout = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // Anchors the window at the top-left corner, so the 1×1 size set below takes up only that
        // corner pixel.
        window.setGravity(Gravity.LEFT|Gravity.TOP);
        WindowManager.LayoutParams params = window.getAttributes();
        //设置窗口宽高为最小值
        params.width = 1;
        params.height = 1;
        params.x = 0;
        params.y = 0;
        window.setAttributes(params);

        // If registration throws EventBusException, it is only logged and creation continues.
        try {
            EventBus.getDefault().register(this);
        } catch (EventBusException e) {
            Log.i(TAG, "EventBus register skipped: " + e.getMessage());
        }

        if (PropertiesUtil.getAssetsBooleanValue(BackActivity.this, "conf.back.ui.enable")) {
            Log.i(TAG, "conf.back.ui.enable true ");

            // addOverlayWindow returns null when permission is missing; it has then already
            // started the permission request, and setup resumes in onActivityResult.
            relativeLayout =   addOverlayWindow();
            if(relativeLayout !=null){
                initWindowDialog();
                // checkNet writes to wd_ip, which is assigned in initWindowDialog, so the panel
                // must be set up before this post; the Handler runs it on the main thread after
                // 6000 ms.
                new Handler().postDelayed(() -> checkNet(wd_ip), 6 * 1000);

            }
        }



    }




    /**
     * 显示二维码等信息到桌面悬浮窗
     *
     * @return 悬浮窗布局，无悬浮窗权限时为 null
     */
    public RelativeLayout addOverlayWindow() {

        // The overlay is sized to the full display in pixels, for example 1920×1080 on a landscape
        // 1080p screen.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        //6.0之后配置权限
        if(hasOverlayPermission() == false){
            requestOverlayPermission();
            return null;
        }
        // A repeated call returns the relativeLayout field instead of adding another view.
        if(overlayAdded == true){
            return relativeLayout;
        }else{
            params = new WindowManager.LayoutParams();
            windowManager = (WindowManager) getApplication().getSystemService(WINDOW_SERVICE);


            // From Android O on, overlay windows must use TYPE_APPLICATION_OVERLAY; older versions
            // use TYPE_PHONE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//8.0新特性
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                params.type = WindowManager.LayoutParams.TYPE_PHONE;
            }

            params.format = PixelFormat.RGBA_8888;

            //悬浮窗不可触摸、不获取焦点，其他窗体仍可操作
            params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

            params.gravity = Gravity.LEFT | Gravity.TOP;//悬浮窗左上角对齐
            params.x = 0;//相对于左上角的偏移
            params.y = 0;//相对于左上角的偏移
            params.width = (int)width;
            params.height = (int)height;

            // This local variable hides the relativeLayout field; the field is set only by callers
            // from the returned value.
            RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(getApplication()).inflate(R.layout.activity_window_dialog, null);
            windowManager.addView(relativeLayout, params);
            // The flag is set only after addView returns, so a failed add leaves it false.
            overlayAdded = true;
            //获取到窗口的视图布局，进行相关的操作
            return relativeLayout;
        }

    }
    /**
     * 判断是否有悬浮窗权限
     *
     * @return 是否有悬浮窗权限
     */
    private boolean hasOverlayPermission() {
        // Below Android M, permission is assumed and true is returned without a check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //判断权限
            boolean isPermission = Settings.canDrawOverlays(this);
            if (!isPermission) {
                Toast.makeText(this, "当前无权限 canDrawOverlays", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }
    /**
     * 获取悬浮窗权限
     */
    public void requestOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isPermission = Settings.canDrawOverlays(this);
            // When permission is already granted, this stores the overlay but does not call
            // initWindowDialog.
            if (isPermission) {
                //悬浮窗权限可用
                relativeLayout =  addOverlayWindow();
            } else {
                //请求权限
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                Toast.makeText(this, "需要取得权限以使用悬浮窗", Toast.LENGTH_SHORT).show();
                startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored; Settings.canDrawOverlays is checked again instead, because
        // the settings screen decides the outcome.
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    // SYSTEM_ALERT_WINDOW permission not granted...
                    Toast.makeText(this, "Permission Denieddd by user.Please Check it in Settings", Toast.LENGTH_SHORT).show();
                }else{
                    relativeLayout =   addOverlayWindow();
                    // The isshowWinowDialog guard keeps the panel from being inflated a second
                    // time if it was already built.
                    if (relativeLayout != null && !isshowWinowDialog) {
                        initWindowDialog();
                        new Handler().postDelayed(() -> checkNet(wd_ip), 6 * 1000);
                    }
                }
            }
        }


    }

    private void initWindowDialog() {

        isshowWinowDialog = true;

        // Passing the overlay as the root attaches the inflated panel to it and returns the
        // overlay itself, so the lookups below search the whole overlay.
        View windiwView = LayoutInflater.from(BackActivity.this).inflate(R.layout.window_dialog_title, relativeLayout);

        wd_rl_panel = windiwView.findViewById(R.id.wd_rl_panel);
        LinearLayout llTitle = windiwView.findViewById(R.id.wd_ll_title);
        wd_tv_code_or_pwd_title = windiwView.findViewById(R.id.wd_tv_code_or_pwd_title);
        wd_codeOrPwd = windiwView.findViewById(R.id.wd_tv_code_or_pwd);
        wd_device = windiwView.findViewById(R.id.wd_tv_device);
        wd_ip = windiwView.findViewById(R.id.wd_tv_ip_address);
        wd_qrcodeImage = windiwView.findViewById(R.id.wd_iv_qr_code);

        tv_toast = windiwView.findViewById(R.id.tv_toast);
        ll_loading = windiwView.findViewById(R.id.ll_loading);
        tv_loading = windiwView.findViewById(R.id.tv_loading);
        ll_loading.setVisibility(View.GONE);

        final float[] size = {0};

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Landscape screens scale from a 1920-pixel width and portrait screens from 1080. Example:
        // on a 1280×720 landscape screen, size is 1280/1920 ≈ 0.667, so the panel is about 266 px
        // wide and the QR image about 200 px square.
        if(metrics.widthPixels > metrics.heightPixels) {
            size[0] = (float) metrics.widthPixels / 1920f;
        } else {
            size[0] = (float) metrics.widthPixels / 1080f;
        }

        this.rlsize = size[0];

        //加入相对padding 20
        llTitle.setPadding(0, (int)(20f * size[0]), 0, (int)(20f * size[0]));

        //相对缩放后的合适大小
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) wd_rl_panel.getLayoutParams();
        params.width =(int) (400f * size[0]);
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        wd_rl_panel.setLayoutParams(params);
        wd_rl_panel.setPadding((int)(50f * size[0]), (int)(40f * size[0]), (int)(30f * size[0]), (int)(30f * size[0]));

        // Sizes are worked out in pixels and passed through Utils.px2sp, because
        // TextView.setTextSize(float) takes scaled-pixel units.
        wd_tv_code_or_pwd_title.setTextSize(Utils.px2sp(this, (int)(24f * size[0])));

        LinearLayout.LayoutParams paramscode = (LinearLayout.LayoutParams) wd_codeOrPwd.getLayoutParams();
        paramscode.setMargins(0, 0, 0, (int)(20f * size[0]));
        wd_codeOrPwd.setLayoutParams(paramscode);
        wd_codeOrPwd.setTextSize(Utils.px2sp(this, (int)(80f * size[0])));

        tv_toast.setTextSize(Utils.px2sp(this, (int)(24f * size[0])));
        tv_loading.setTextSize(Utils.px2sp(this, (int)(24f * size[0])));

        LinearLayout.LayoutParams paramdevice = (LinearLayout.LayoutParams) wd_device.getLayoutParams();
        paramdevice.width = ViewGroup.LayoutParams.MATCH_PARENT;
        paramdevice.height = (int)(40f * size[0]);
        wd_device.setLayoutParams(paramdevice);
        wd_device.setTextSize(Utils.px2sp(this, (int)(24f * size[0])));
        wd_device.setText(SharedPreferenceHelper.getInstance().getDeviceName());

        LinearLayout.LayoutParams paramip = (LinearLayout.LayoutParams) wd_ip.getLayoutParams();
        paramip.width = ViewGroup.LayoutParams.MATCH_PARENT;
        paramip.height = (int)(40f * size[0]);
        paramip.setMargins(0, (int)(20f * size[0]), 0, 0);
        wd_ip.setLayoutParams(paramip);
        wd_ip.setTextSize(Utils.px2sp(this, (int)(24f * size[0])));

        LinearLayout.LayoutParams paramsiv = (LinearLayout.LayoutParams) wd_qrcodeImage.getLayoutParams();
        paramsiv.height = (int)(300f * size[0]);
        paramsiv.width = (int)(300f * size[0]);
        paramsiv.setMargins(0, (int)(20f * size[0]), 0, 0);
        wd_qrcodeImage.setLayoutParams(paramsiv);
        wd_qrcodeImage.setPadding((int)(10f*size[0]), (int)(10f*size[0]), (int)(10f*size[0]), (int)(10f*size[0]));

    }


    protected void checkNet(TextView tWac) {
        try {

            // Wired Ethernet is tried first; wlan0 is tried only when eth0 gives an empty address.
            NetworkInterface eth0 = NetworkInterface.getByName("eth0");
            String ip = NetworkUtil.getIp4NetworkInterface(eth0);
            Log.i("=====", "checkNet eth0: " + ip);
            if (!TextUtils.isEmpty(ip)) {
                tWac.setText(getString(R.string.ip_address) + ip);
                return;
            }

            NetworkInterface wifi = NetworkInterface.getByName("wlan0");
            ip = NetworkUtil.getIp4NetworkInterface(wifi);
            Log.i("=====", "checkNet wlan0: " + ip);
            if (!TextUtils.isEmpty(ip)) {
                tWac.setText(getString(R.string.ip_address) + ip);
                return;
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }

        // Reached when both interfaces give an empty address or a SocketException is thrown, so
        // the line then shows the no-network text.
        tWac.setText(getString(R.string.ip_address) + getString(R.string.no_network));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        EventBus.getDefault().unregister(this);

    }

}
