/*
 * Sets up process-wide state when the app starts and reacts to events posted on the default
 * EventBus. onCreate registers this object as a subscriber, may start crash reporting, initializes
 * the dialog helper, preferences and two network broadcast receivers, and hands itself to
 * PackageUtil; onTerminate unregisters the receivers and the subscription. showUpdateDialog turns
 * an update-check event into a toast or a download dialog, and sendStatusToServer reports each
 * download stage to a server. invoke gathers cast-initialization failures into one shared
 * MessageDialog, shows a toast when casting is refused, and rebroadcasts authentication state as
 * its own event.
 */
package com.ixtavik.bjcast;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.widget.Toast;

import com.ixtavik.bjcast.activity.MainActivity;
import com.ixtavik.bjcast.activity.SettingsActivity;
import com.ixtavik.bjcast.dialog.BJDialog;
import com.ixtavik.bjcast.dialog.MessageDialog;
import com.ixtavik.bjcast.event.ListenerEvent;
import com.ixtavik.bjcast.event.NotifyAuthStateEvent;
import com.ixtavik.bjcast.event.ShowUpdateDialogEvent;
import com.ixtavik.bjcast.receiver.EthernetChangeReceiver;
import com.ixtavik.bjcast.receiver.WiFiBroadcastReceiver;
import com.ixtavik.bjcast.utils.Constants;
import com.ixtavik.bjcast.utils.PackageUtil;
import com.ixtavik.bjcast.utils.PropertiesUtil;
import com.ixtavik.bjcast.utils.SharedPreferenceHelper;
import com.ixtavik.bjcastsdk.util.JacksonUtils;
import com.ixtavik.cbox.util.Log;
import com.ixtavik.sdk.authservice.AuthState;
import com.ixtavik.upgrade.config.UpdateConfiguration;
import com.ixtavik.upgrade.listener.OnButtonClickListener;
import com.ixtavik.upgrade.listener.OnDownloadListener;
import com.ixtavik.upgrade.manager.DownloadManager;
import com.ixtavik.upgrade.utils.HttpUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BJApplication extends Application {
    private static final String TAG = BJApplication.class.getSimpleName();

    /**
     * Both receivers are kept in fields so onTerminate can unregister the same instances that init
     * registered.
     */
    private WiFiBroadcastReceiver receiver;
    private EthernetChangeReceiver eReceiver;
    /**
     * Created by the first cast-initialization error and then reused; later errors append to its
     * message instead of opening a second dialog.
     */
    private MessageDialog messageDialog;

    private SharedPreferenceHelper preferenceHelper;

    @Override
    public void onCreate() {
        Log.i(TAG, "BJApplication onCreate");
        super.onCreate();
        // EventBus throws if the same subscriber is registered twice, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Crash reporting starts only when BuildConfig.CHANNEL differs from every one of the eight
        // listed channel constants.
        if (BuildConfig.CHANNEL != Constants.APP_CHANNEL_BJ_TFU && BuildConfig.CHANNEL != Constants.APP_CHANNEL_dangbei_TFU
                && BuildConfig.CHANNEL != Constants.APP_CHANNEL_huanwang_TFU && BuildConfig.CHANNEL != Constants.APP_CHANNEL_hisense_TFU
                && BuildConfig.CHANNEL != Constants.APP_CHANNEL_xiaomi_TFU && BuildConfig.CHANNEL != Constants.APP_CHANNEL_shafa_TFU
                && BuildConfig.CHANNEL != Constants.APP_CHANNEL_skyworth_TFU && BuildConfig.CHANNEL != Constants.APP_CHANNEL_booslink_TFU) {
            CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        }
        initBjDialog();
        init();
        // PackageUtil receives the application here; showUpdateDialog later asks it for the app
        // icon shown in the dialog.
        PackageUtil.getInstance().setContent(this);
    }

    @Override
    public void onTerminate() {
        Log.i(TAG, "onTerminate");
        super.onTerminate();
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, so this relies on init having run.
        unregisterReceiver(receiver);
        unregisterReceiver(eReceiver);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private void init() {

        preferenceHelper = SharedPreferenceHelper.getInstance();
        preferenceHelper.init(this);

        /**
         * wifi 广播监听
         */
        receiver = new WiFiBroadcastReceiver();
        // One receiver handles Wi-Fi on/off changes, finished scans and supplicant state changes.
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        registerReceiver(receiver, filter);

        eReceiver = new EthernetChangeReceiver();
        // CONNECTIVITY_ACTION is broadcast on any connectivity change, so this receiver is called
        // for every kind of network link, not only Ethernet.
        IntentFilter eFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(eReceiver, eFilter);
    }

    private void initBjDialog() {
        BJDialog.init(this);
    }

    /**
     * Runs on the main thread because it shows toasts and starts a dialog-driven download.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showUpdateDialog(ShowUpdateDialogEvent event) {
        int status = event.getStatus();
        Context context = event.getContext();

        // Statuses 1 and 2 both end here with the same is_latest_version toast, and only 1 is
        // logged; the toast is skipped when the event came from MainActivity, so the check from
        // that screen stays silent.
        if (status == 1) {
            Log.i(TAG, "This is the latest version");
            if (!(context instanceof MainActivity)) {
                Toast.makeText(context, context.getString(R.string.is_latest_version),
                        Toast.LENGTH_LONG).show();
            }
            return;
        } else if (status == 2) {
            if (!(context instanceof MainActivity)) {
                Toast.makeText(context, context.getString(R.string.is_latest_version),
                        Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Any other status goes on to read the update description; a null node means there is
        // nothing to offer.
        JsonNode jsonNode = event.getJsonNode();
        if (jsonNode == null) {
            return;
        }
        Log.i(TAG, jsonNode.toString());
        // Strategy 0 forces the upgrade, 2 shows the offer only when the check came from
        // SettingsActivity, and 1 lets the user skip a version; path().asInt() gives 0 for a
        // missing field, so an absent strategy is treated as forced.
        int strategy = jsonNode.path("strategy").asInt();
        if (strategy == 2 && !(context instanceof SettingsActivity)) {
            return;
        }
        int versionCode = jsonNode.path("versionCode").asInt();
        // Example: the user cancelled the dialog for versionCode 42, storing 42 as ignored; a
        // later strategy-1 offer of 42 returns here, while 43, or 42 under strategy 0, is shown
        // again.
        if (SharedPreferenceHelper.getInstance().getIgnoreVersionCode() == versionCode
                && strategy == 1) {
            return;
        }
        // A missing field yields an empty string here and in the asText() calls below, and 0 from
        // asLong() and asInt().
        String description = jsonNode.path("description").asText("");
        String versionName = jsonNode.path("versionName").asText();
        String link = jsonNode.path("link").asText();
        String hash = jsonNode.path("hash").asText();
        long size = jsonNode.path("size").asLong();
        int packageId = jsonNode.path("id").asInt();

        // Read once into a final local so every download callback reports the same device id.
        final String deviceId = SharedPreferenceHelper.getInstance().get32Uuid();

        UpdateConfiguration configuration = new UpdateConfiguration()
                .setDialogWidthScale(0.25f)/*宽度占屏幕比*/
                .setDialogTextSize(15)/*内容字体大小(sp)*/
                .setDialogImage(PackageUtil.getInstance().getAppIcon())//顶部图片
                .setForcedUpgrade(strategy == 0)
                .setShowNotification(false)
                .setOnButtonClickListener((which) -> {
                    // Cancelling records this versionCode as ignored, which suppresses it on later
                    // strategy-1 checks.
                    if (which == OnButtonClickListener.CANCEL) {
                        SharedPreferenceHelper.getInstance().setIgnoreVersionCode(versionCode);
                    }
                }).setOnDownloadListener(new OnDownloadListener() {
                    // Throttle state for this download; starting at 0 makes the first progress
                    // callback always report.
                    private long lastTimeMillis = 0;

                    @Override
                    public void start() {
                        // Status codes sent to the server: 0 start, 1 downloading, 2 done, 3
                        // cancel, 4 error.
                        sendStatusToServer(deviceId, packageId, 0);
                    }

                    @Override
                    public void downloading(int max, int progress) {
                        long currentTimeMillis = System.currentTimeMillis();
                        // Reports progress at most once per 10 seconds: callbacks at t, t+4 s and
                        // t+11 s send reports only at t and t+11 s.
                        if (currentTimeMillis - lastTimeMillis > 10000) {
                            sendStatusToServer(deviceId, packageId, 1);
                            lastTimeMillis = currentTimeMillis;
                        }
                    }

                    @Override
                    public void done(File apk) {
                        sendStatusToServer(deviceId, packageId, 2);
                    }

                    @Override
                    public void cancel() {
                        sendStatusToServer(deviceId, packageId, 3);
                    }

                    @Override
                    public void error(Exception e) {
                        sendStatusToServer(deviceId, packageId, 4);
                    }
                });
        // The manager is obtained with the event's context, the file is always named app.apk, and
        // the configuration above drives the dialog and the callbacks.
        DownloadManager.getInstance(event.getContext()).setApkName("app.apk")
                .setApkUrl(link)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setHash(hash)
                .setApkDescription(description)
                .setApkVersionCode(versionCode)
                .setApkVersionName(versionName)
                .setApkSize(size)
                .setConfiguration(configuration)
                .download();
    }

    /**
     * Reports one download stage as a JSON object with deviceId, packageId and status, sent to the
     * URL stored under conf.ota.report in the asset properties; the post is asynchronous with a
     * null callback, so neither the response nor a failure is handled here.
     */
    private void sendStatusToServer(String deviceId, int packageId, int status) {
        Map<String, Object> map = new HashMap<>();
        map.put("deviceId", deviceId);
        map.put("packageId", packageId);
        map.put("status", status);
        String url = PropertiesUtil.getAssetsValue(this, "conf.ota.report");
        HttpUtils.getInstance().doPostAsync(url, JacksonUtils.toJson(map), null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void invoke(ListenerEvent event) {
        Log.i(TAG, event.toString());
        switch (event.getEventCode()) {
            // All four initialization-error codes share this branch; the inner switch only picks
            // the engine name for the message.
            case BJ_CAST_INIT_ERROR:
            case AIRPLAY_INIT_ERROR:
            case DLNA_INIT_ERROR:
            case GOOGLE_CAST_INIT_ERROR:
                String castName = "";
                switch (event.getEventCode()) {
                    case BJ_CAST_INIT_ERROR:
                        castName = "BjCast";
                        break;
                    case AIRPLAY_INIT_ERROR:
                        castName = "Airplay";
                        break;
                    case DLNA_INIT_ERROR:
                        castName = "Dlna";
                        break;
                    case GOOGLE_CAST_INIT_ERROR:
                        castName = "GoogleCast";
                        break;
                }
                // The first failure builds and shows the dialog; nothing here resets the field, so
                // each later failure appends a line. Example: Airplay then Dlna failing gives one
                // dialog with two lines, one per engine, each followed by its payload.
                if (messageDialog == null) {
                    messageDialog = new MessageDialog.Builder()
                            .setIcon(R.mipmap.error)
                            .setTitle("\u521d\u59cb\u5316\u5931\u8d25")
                            .setMessage(castName + "\u4e0d\u53ef\u7528: " + event.getPayload())
                            .setWidth(500).build();
                    messageDialog.show();
                } else {
                    String msg = messageDialog.getMessage() + "\n" + castName + "\u4e0d\u53ef\u7528: " + event.getPayload();
                    messageDialog.setMessage(msg);
                }
                break;
            case NOT_ALLOW_CAST:
                // Shown with the application context, so no activity is needed.
                Toast.makeText(this, "\u5f53\u524d\u754c\u9762\u4e0d\u5141\u8bb8\u6295\u5c4f", Toast.LENGTH_LONG).show();
                break;
            // Rebroadcasts the authentication state as a NotifyAuthStateEvent for other
            // subscribers.
            case AUTH_STATE:
                // Assumes that for AUTH_STATE the payload from getPayload is an AuthState; anything else
                // throws ClassCastException.
                EventBus.getDefault().post(new NotifyAuthStateEvent((AuthState)event.getPayload()));
                break;
            default:
                break;
        }
    }
}
