/*
 * Runs the receiver's home screen: it shows device name, IP, Wi-Fi name, a download QR code and a
 * subscription button, and it starts the cast SDK. Worker threads read network details and render
 * QR bitmaps, then post them to a main-looper handler keyed by the UPDATE_ codes; only the handler
 * touches the views for those values. EventBus events for network change, rename, QR toggle and
 * auth state refresh parts of the screen on the main thread. Until the SDK reports a successful
 * auth, a scheduled task polls a license endpoint and passes the returned token to the SDK. An
 * auth-success event stops that polling.
 */
package com.ixtavik.bjcast.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;

import com.ixtavik.bjcast.BuildConfig;
import com.ixtavik.bjcast.R;
import com.ixtavik.bjcast.databinding.ActivityMainBinding;
import com.ixtavik.bjcast.event.NetworkChangeEvent;
import com.ixtavik.bjcast.event.NotifyAuthStateEvent;
import com.ixtavik.bjcast.event.QrcodeEvent;
import com.ixtavik.bjcast.event.RenameEvent;
import com.ixtavik.bjcast.listener.CustomCastListener;
import com.ixtavik.bjcast.utils.DateUtil;
import com.ixtavik.bjcast.utils.PropertiesUtil;
import com.ixtavik.bjcast.utils.SharedPreferenceHelper;
import com.ixtavik.bjcast.utils.UpgradeUtil;
import com.ixtavik.bjcast.utils.ZxingUtil;
import com.ixtavik.bjcast.view.listitem.model.ContainerTable;
import com.ixtavik.bjcastsdk.BJCastSdk;
import com.ixtavik.bjcastsdk.configuration.Configurations;
import com.ixtavik.bjcastsdk.util.DataUtil;
import com.ixtavik.bjcastsdk.util.HttpUtils;
import com.ixtavik.bjcastsdk.util.JacksonUtils;
import com.ixtavik.bjcastsdk.util.NetworkUtil;
import com.ixtavik.bjcastsdk.util.ScheduledService;
import com.ixtavik.bjcastsdk.util.ScheduledTask;
import com.ixtavik.cbox.util.Log;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import me.jessyan.autosize.internal.CustomAdapt;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity implements CustomAdapt {

    static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Message codes the handler switches on. The two QR codes carry a Bitmap in obj; the Wi-Fi and
     * IP codes carry a String.
     */
    public static final int UPDATE_CAST_QRCODE = 0;
    public static final int UPDATE_SUBSCRIPTION_QRCODE = 1;
    public static final int UPDATE_WIFI_NAME = 2;
    public static final int UPDATE_DEVICE_IP = 3;


    private ActivityMainBinding activityMainBinding;
    /**
     * Time of the last back press that showed the exit toast. Starting at 0, the first press can
     * never count as a double press.
     */
    private long firstTime = 0;
    private SharedPreferenceHelper preferenceHelper;
    /**
     * Non-null only while the subscription QR popup is up; it is cleared whenever the popup is
     * dismissed.
     */
    private PopupWindow popupWindow;
    /**
     * Set when the popup is built; until then the handler drops subscription QR bitmaps.
     */
    private ImageView subscriptionQrCode;
    /**
     * The license polling task. Null means none is scheduled, which is how getLicense avoids
     * scheduling a second one.
     */
    private ScheduledTask scheduledTask;
    /**
     * Bound to the main looper so results computed on worker threads are applied to views on the
     * UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == UPDATE_CAST_QRCODE) {
                activityMainBinding.castQrcode.setImageBitmap((Bitmap) msg.obj);
            }
            if (msg.what == UPDATE_SUBSCRIPTION_QRCODE && subscriptionQrCode != null) {
                subscriptionQrCode.setImageBitmap((Bitmap) msg.obj);
            }
            if (msg.what == UPDATE_WIFI_NAME) {
                // WifiManager reports "<unknown ssid>" when the name can't be read, so that case
                // hides the label just as empty or null does.
                if (msg.obj == null || ((String) msg.obj).isEmpty() || "<unknown ssid>".equals(msg.obj)) {
                    activityMainBinding.wifiName.setVisibility(View.GONE);
                } else {
                    activityMainBinding.wifiName.setVisibility(View.VISIBLE);
                    // getSSID wraps UTF-8 names in double quotes, so "\"Home\"" is shown as Home.
                    activityMainBinding.wifiName.setText(((String) msg.obj).replace("\"", ""));
                }
            }
            if (msg.what == UPDATE_DEVICE_IP) {
                // NetworkUtil.getIp() gives "" (never null) when there is no address.
                if (msg.obj != null && !((String) msg.obj).isEmpty()) {
                    activityMainBinding.deviceIp.setText((String) msg.obj);
                } else {
                    activityMainBinding.deviceIp.setText(getString(R.string.net_disable_hint));
                }
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        long t1 = System.currentTimeMillis();
        // Window features must be requested before the content view is set, which happens further
        // down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // EventBus rejects registering the same subscriber twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        //使用DataBindingUtil这个类去绑定activity_main布局
        activityMainBinding = DataBindingUtil.setContentView(this,R.layout.activity_main);

        preferenceHelper = SharedPreferenceHelper.getInstance();
        // Permission request and SDK setup run off the UI thread. The SDK reads preferences and
        // asset properties during setup.
        Thread thread = new Thread(() -> {
            // 申请权限
            requestMyPermissions();
            initBjCastSdk();
        });
        thread.start();

        activityMainBinding.subscriptionButton.setOnClickListener(this::subscription);
        activityMainBinding.settingImageView.setOnClickListener(this::settings);

        // 订阅按钮焦点变化监听
        activityMainBinding.subscriptionButton.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus)  {
                // The popup appears on focus only while auth has failed or is pending; any
                // non-zero code counts.
                if (BJCastSdk.getInstance().getAuthState().getCode() != 0) {
                    // Shown once the button has been laid out: the popup's width is taken from it.
                    v.post(() -> { if (v.hasFocus()) showPopupWindow(); });
                }
            }
            else {
                Log.i(TAG, "hide popup window");
                if (popupWindow != null && popupWindow.isShowing() && !isDestroyed()) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
            }
        });
        activityMainBinding.settingImageView.setOnClickListener(this::settings);

        if(PropertiesUtil.getAssetsBooleanValue(this,"conf.ota.enable")){
            UpgradeUtil.checkUpdate(this);
        }
        // Polling starts on every create. An auth-success event later stops it, and getLicense
        // ignores calls while a task exists.
        getLicense();

        long t2 = System.currentTimeMillis();
        Log.i(TAG,"onCreate",t2 - t1);

    }

    @Override
    protected void onResume() {
        super.onResume();

        long t1 = System.currentTimeMillis();

        BJCastSdk.getInstance().getConfigurations().setScreenAble(true);

        activityMainBinding.deviceName.setText(preferenceHelper.getDeviceName());
        getIp();
        getWifiName();
        // Still subject to the QR-enabled preference inside showQrcode.
        showQrcode(true);
        long t2 = System.currentTimeMillis();
        Log.i(TAG,"onResume",t2 - t1);
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focusability is reasserted on each window focus change so the remote's D-pad can always
        // reach both controls.
        activityMainBinding.subscriptionButton.setFocusable(true);
        activityMainBinding.subscriptionButton.setFocusableInTouchMode(true);
        activityMainBinding.settingImageView.setFocusable(true);
        activityMainBinding.settingImageView.setFocusableInTouchMode(true);
    }

    /**
     * 生成订阅页面二维码（微信支付二维码）
     */
    private void getSubscriptionQrCodeBitmap() {
        Thread thread = new Thread(() -> {
            try {
                // Builds an OAuth authorize URL. The payment page address, carrying device id,
                // channel and device name, is URL-encoded as a whole into redirect_uri, and the
                // current time is sent as state. The resulting 1000x1000 black-on-white QR bitmap
                // is posted to the handler.
                String url = "https://open.weixin.qq.com/connect/oauth2/authorize?appid=YOUR_WECHAT_APP_ID&redirect_uri=";
                //先进行转码
                String redirectUrl = "https://billing.example/payment/index.html" + "?device_id=" + preferenceHelper.get32Uuid() + "&channel=" + BuildConfig.CHANNEL + "&device_name=" + preferenceHelper.getDeviceName();
                url += URLEncoder.encode(redirectUrl, "UTF-8");
                url += "&response_type=code&scope=snsapi_userinfo&state=" + System.currentTimeMillis();
                Bitmap bitmap = ZxingUtil.createQrCodeBitmap(url, 1000, 1000, "UTF-8", null, "1", Color.BLACK, Color.WHITE);
                Message message = new Message();
                message.what = UPDATE_SUBSCRIPTION_QRCODE;
                message.obj = bitmap;
                handler.sendMessage(message);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, e.toString());
            }
        });
        thread.start();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        // The popup is dismissed before the window goes away.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        super.onDestroy();
        // Stops license polling, shuts down the SDK, and then ends the whole process.
        stopScheduleTask();
        BJCastSdk.getInstance().destroy();
        System.exit(0);
    }

    @Override
    public void onBackPressed() {
        long secondTime = System.currentTimeMillis();
        // Exit needs two presses within 2000 ms. For example, a first press at 10 000 ms stores
        // that time and shows the toast; a second at 11 500 ms gives 1500 < 2000 and finishes. A
        // press after 2000 ms just restarts the window.
        if (secondTime - firstTime < 2000) {
            finish();
        } else {
            Toast.makeText(MainActivity.this, getString(R.string.backTwice), Toast.LENGTH_SHORT).show();
            firstTime = System.currentTimeMillis();
        }
    }
    private static final int REQUEST_PERMISSION_CODE = 1;
    /**
     *需要进行检测的权限数组
     */
    private static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_PERMISSION_CODE) {
            for (int i = 0; i < permissions.length; i++) {
                Log.i(TAG, "The permission to apply is：" + permissions[i] + ","+"Application result：" + grantResults[i]);
                // The Wi-Fi name is reread whenever coarse location was part of the request,
                // whatever the grant result, because reading the SSID depends on location
                // permission.
                if (permissions[i].equals("android.permission.ACCESS_COARSE_LOCATION")) {
                    getWifiName();
                }
            }
        }
    }


    /**
     * 菜单键进入设置界面
     *
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG,"keycode: " + keyCode);
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // settings ignores its view argument, so null is accepted here.
            settings(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkChangeEvent(NetworkChangeEvent event) {
        getIp();
        getWifiName();
        showQrcode(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRename(RenameEvent event) {
        activityMainBinding.deviceName.setText(preferenceHelper.getDeviceName());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQrcodeEvent(QrcodeEvent event) {
        showQrcode(event.isShow());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotifyAuthStateEvent(NotifyAuthStateEvent event) {
        Log.i(TAG,"onNotifyAuthStateEvent",event.toString());
        if (event.getAuthState() != null) {
            // Code 0 means authenticated. The button then shows the remaining days and drops
            // focus, which hides the popup through the focus listener, and polling stops.
            // Otherwise the button takes focus, which brings up the popup, and polling restarts if
            // it is not already running.
            if (event.getAuthState().getCode() == 0) {
                // 认证成功，更新订阅状态
                updateSubscriptionButtonText();

                activityMainBinding.subscriptionButton.clearFocus();
                stopScheduleTask();
            } else {
                activityMainBinding.subscriptionButton.setText(R.string.open_membership);
                activityMainBinding.subscriptionButton.requestFocus();

                getLicense();
            }
        }
    }

    private void updateSubscriptionButtonText() {
        if (BJCastSdk.getInstance().getAuthState().getCode() == 0) {
            // Remaining days are derived from the auth deadline timestamp and formatted into the
            // remain_date string.
            int remainDate = DateUtil.getDailyRate(BJCastSdk.getInstance().getAuthState().getDeadlineTs());
            String date = String.format(getString(R.string.remain_date), remainDate);
            activityMainBinding.subscriptionButton.setText(date);
        } else {
            activityMainBinding.subscriptionButton.setText(R.string.open_membership);
        }
    }

    public void showQrcode(boolean isShow) {
        // The code is shown only when both the preference and the caller allow it; otherwise the
        // layout is hidden.
        if (preferenceHelper.getQrcodeEnable() && isShow) {
            activityMainBinding.castQrcodeLayout.setVisibility(View.VISIBLE);
            getQrCodeBitmap();
        } else {
            activityMainBinding.castQrcodeLayout.setVisibility(View.GONE);
        }
    }

    private void getQrCodeBitmap() {
        Thread thread = new Thread(() -> {
                StringBuilder sb = new StringBuilder();
                // The download URL carries the MAC address, IP, channel and the URL-encoded device
                // name. If encoding fails, the exception ends this worker thread and no bitmap is
                // posted.
                sb.append("https://files.example/download-page")
                        .append("?devicecode=" + DataUtil.getMacAddress())
                        .append("&casttype=1")
                        .append("&pass=")
                        .append("&version=395")
                        .append("&ip1=" + NetworkUtil.getIp())
                        .append("&channel=" + BuildConfig.CHANNEL);
                try {
                    sb.append("&devicename=" + URLEncoder.encode(preferenceHelper.getDeviceName(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
                Bitmap bitmap = ZxingUtil.createQrCodeBitmap(sb.toString(), 1000, 1000, "UTF-8", null, "1", Color.BLACK, Color.WHITE);
                Message message = new Message();
                message.what = UPDATE_CAST_QRCODE;
                message.obj = bitmap;

                handler.sendMessage(message);

        });
        thread.start();
    }

    protected void getIp() {
        Thread thread = new Thread(() -> {
            // Runs on a worker thread; the handler shows a fallback hint when the string is empty.
            String ip = NetworkUtil.getIp();
            Message message = new Message();
            message.what = UPDATE_DEVICE_IP;
            message.obj = ip;
            handler.sendMessage(message);
        });
        thread.start();
    }

    public void getWifiName() {
        Thread thread = new Thread(() -> {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            Message message = new Message();
            message.what = UPDATE_WIFI_NAME;
            message.obj = info.getSSID();
            handler.sendMessage(message);
        });
        thread.start();
    }

    /**
     * 进入系统设置界面
     *
     * @param view
     */
    public void settings(View view) {

        Intent intent = new Intent(this, SettingsActivity.class);
        // Hands over the Settings table as the extra the list screen casts in onCreate.
        intent.putExtra(SettingsActivity.Arg_Table_Key, ContainerTable.Settings);

        startActivity(intent);
    }

    /**
     * 进入订阅界面
     *
     * @param view
     */
    public void subscription(View view) {
        // Opens the subscription screen only when authenticated. Otherwise a click does nothing,
        // and the focus popup offers the payment QR instead.
        if (BJCastSdk.getInstance().getAuthState().getCode() == 0) {
            Intent intent = new Intent(this, SubscriptionActivity.class);
            startActivity(intent);
        }
    }

    private void requestMyPermissions() {
        List<String> lackedPermission = new ArrayList<>();
        for (String permission : PERMISSIONS_STORAGE) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                lackedPermission.add(permission);
            }
        }

        // Requests nothing when every permission is already granted. Results arrive in
        // onRequestPermissionsResult with REQUEST_PERMISSION_CODE.
        if (!lackedPermission.isEmpty()) {
            // 部分权限未获得，重新请求获取权限
            ActivityCompat.requestPermissions(this,
                    lackedPermission.toArray(new String[0]), REQUEST_PERMISSION_CODE);
        }
    }

    public void getLicense() {
        if (scheduledTask != null) {
            return;
        }
        scheduledTask = new ScheduledTask();
        scheduledTask.setRunnable(() -> {
            // Each run sends the device id and URL-encoded device name. A response with code 0
            // passes its data text to the SDK as the token; any other code is only logged, and
            // unparsable JSON is ignored.
            Map<String, Object> param = new HashMap<>(2);
            param.put("deviceId", SharedPreferenceHelper.getInstance().get32Uuid());
            try {
                param.put("deviceName", URLEncoder.encode(SharedPreferenceHelper.getInstance().getDeviceName(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            HttpUtils.getInstance().doGetAsync("https://billing.example/payment/v1/authentication/license",
                    param, null, new HttpUtils.CallBack() {
                        @Override
                        public void onRequestComplete(String result) {
                            // Json解析
                            JsonNode jsonNode = JacksonUtils.fromJson(result, JsonNode.class);
                            if (jsonNode == null) {
                                return;
                            }
                            // 根据code返回提示
                            if (jsonNode.path("code").asInt() == 0) {
                                String token = jsonNode.path("data").asText();
                                BJCastSdk.getInstance().authenticate(token);
                            } else {
                                Log.w(TAG, jsonNode.path("code").asText());
                            }
                        }

                        @Override
                        public void onRequestComplete(byte[] result) {

                        }
                    });
        });
        // Starts after 1 second, then repeats with 5 seconds between the end of one run and the
        // start of the next.
        scheduledTask.setInitialDelay(1);
        scheduledTask.setPeriod(5);
        scheduledTask.setUnit(TimeUnit.SECONDS);
        ScheduledService.getInstance().addFixedDelayTask(scheduledTask);
    }

    private void stopScheduleTask() {
        if (scheduledTask != null) {
            // The task is removed by id and the field nulled, so a later getLicense can schedule
            // polling again.
            ScheduledService.getInstance().removeTask(scheduledTask.getId());
            scheduledTask = null;
        }
    }
    private void initBjCastSdk() {
        // The stored log level sets the app logger here and is also passed to the SDK below as
        // log_level.
        Log.level(preferenceHelper.getLogLevel());
        Properties properties = new Properties();

        // License check credentials come from the bundled asset properties.
        String check_token = PropertiesUtil.getAssetsValue(this, "conf.license.checkToken");
        String check_pass = PropertiesUtil.getAssetsValue(this, "conf.license.checkPass");
        properties.put("license_check_token", check_token);
        properties.put("license_check_pass", check_pass);
        properties.put("log_level", String.valueOf(preferenceHelper.getLogLevel()));
        properties.put("license_key", preferenceHelper.getLicenseKey());
        Configurations configurations = new Configurations();


        // Most settings come straight from preferences. Hardware decoding is on unless player 2 is
        // chosen, auth type is fixed at "2", and touch is always enabled.
        configurations.setDeviceName(preferenceHelper.getDeviceName())
                .setAirplayLowLatencyEnable(preferenceHelper.getAirplayLowLatencyEnable())
                .setFullScreenEnable(preferenceHelper.getFullScreenEnable())
                .setPublicProperties(properties)
                .setListener(new CustomCastListener())
                .setPlayer(preferenceHelper.getPlayer())
                .setScreenCount(preferenceHelper.getScreenCount())
                .setUuid(preferenceHelper.get32Uuid())
                .setMediacodec(preferenceHelper.getPlayer() != 2)
                .setAuthType("2")
                .setCompatibility(preferenceHelper.getCompatibilityModeEnable())
                .setTouch(true)
                .setResolution_max(preferenceHelper.getResolution());
        // Maps the stored speed code to a playback multiplier: 1 to 1.25, 2 to 1.5, 3 to 2.0, and
        // any other value to 1.0.
        if (preferenceHelper.getPlayerSpeed() == 1) {
            configurations.setPlayer_speed(1.25f);
        } else if (preferenceHelper.getPlayerSpeed() == 2) {
            configurations.setPlayer_speed(1.5f);
        } else if (preferenceHelper.getPlayerSpeed() == 3) {
            configurations.setPlayer_speed(2.0f);
        } else {
            configurations.setPlayer_speed(1.0f);
        }
        // Initialized with the application rather than the activity, so the SDK does not depend on
        // this screen's context.
        BJCastSdk.getInstance().initSdk(getApplication(), configurations);
    }
    @Override
    public boolean isBaseOnWidth() {
        // Screen adaptation uses width in landscape and height in portrait or undefined
        // orientation.
        Configuration configuration = getResources().getConfiguration();
        int ori = configuration.orientation;
        if (ori == Configuration.ORIENTATION_LANDSCAPE)
        {
            return true;
        }
        else  if  (ori ==  Configuration.ORIENTATION_PORTRAIT)
        {
            return false;
        }
        return false;
    }
    @Override
    public float getSizeInDp() {
        // Returns 0 in landscape and 960 otherwise, measured along the side chosen by
        // isBaseOnWidth.
        Configuration configuration = getResources().getConfiguration();
        int ori = configuration.orientation;
        if (ori == Configuration.ORIENTATION_LANDSCAPE)
        {
            return 0;
        }
        else  if  (ori ==  Configuration.ORIENTATION_PORTRAIT)
        {
            return 960;
        }
        return 960;
    }

    private void showPopupWindow() {
        // 显示二维码
        Log.i(TAG, "showPopupWindow");
        // Builds a popup 50 px wider than the subscription button, so a 300 px button gives 350
        // px. It is neither focusable nor touchable, so focus and D-pad keys stay with the button.
        popupWindow  = new PopupWindow(this);
        //设置宽高，也可以在Layout布局文件中设置
        popupWindow.setWidth(activityMainBinding.subscriptionButton.getWidth() + 50);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        //是否可获取焦点
        popupWindow.setFocusable(false);
        //设置是否在窗口外点击取消窗口，false则不取消
        popupWindow.setTouchable(false);
        popupWindow.setOutsideTouchable(false);
        //设置popupWindow窗口背景，一般与setOutsideTouchable()配合使用;如果需要setOutsideTouchable()设置为true的话，即点击外部关闭窗口，必须配合下面这句代码
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //设置pop window显示视图，LayoutInflater.from..是把一个xml布局文件解析成View,而getContentView()得到的正是一个View，因此可以replace
        View content = LayoutInflater.from(this).inflate(R.layout.activity_subscription_qrcode, null);
        // Assigned before the bitmap thread starts, so the handler has a view to put the QR image
        // into when it arrives.
        subscriptionQrCode = content.findViewById(R.id.qr_code);
        getSubscriptionQrCodeBitmap();
        //设置弹出窗体的布局
        popupWindow.setContentView(content);
        // Anchored to the decor view at the right edge, vertically centred, with no offset.
        popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.END | Gravity.CENTER_VERTICAL, 0,0);
    }
}
