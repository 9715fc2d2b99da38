/*
 * Keeps the cast back end alive as a started foreground service. On creation it registers Wi-Fi
 * and connectivity receivers and picks a device name. It then has CastManager start all three cast
 * modules, applies the stored PIN setting and screen count, and starts a worker thread and a
 * status-query thread. Each start command re-announces the PIN and posts the ongoing notification.
 * Destruction undoes the receivers and threads in turn.
 */
package com.ixtavik.bj60Box.core;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.HandlerThread;
import android.os.IBinder;

import com.ixtavik.bj60Box.activity.CastDisplayActivity;
import com.ixtavik.bj60Box.base.DeviceName;
import com.ixtavik.bj60Box.base.QueryStatusService;
import com.ixtavik.bj60Box.event.RefreshPinEvent;
import com.ixtavik.bj60Box.log.DLog;
import com.ixtavik.bj60Box.receiver.EthernetChangeReceiver;
import com.ixtavik.bj60Box.receiver.WiFiBroadcastReceiver;
import com.ixtavik.bjcastsdk.R;

import org.greenrobot.eventbus.EventBus;

public class ScreenRenderService extends Service {

    private static final String TAG = ScreenRenderService.class.getSimpleName();

    private HandlerThread handerThead;

    private QueryStatusService queryStatusService;

    private EthernetChangeReceiver eReceiver;

    private WiFiBroadcastReceiver receiver;

    @Override
    public void onCreate() {
        super.onCreate();

        receiver = new WiFiBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        registerReceiver(receiver, intentFilter);

        eReceiver = new EthernetChangeReceiver();
        IntentFilter mFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(eReceiver, mFilter);

        DeviceName mdeviceName = new DeviceName(getApplicationContext());
        String strName = null;
        int number = mdeviceName.getNumber();
        // getDeviceName is used when non-null; otherwise the name comes from the number, so number
        // 7 gives "BJ_7".
        strName = mdeviceName.getDeviceName() != null ? mdeviceName.getDeviceName() : "BJ_" + String.valueOf(number);

        // Initialize CastManager instance
        CastManager.getMgr().initManager(this);

        // start the cast modules, applying for licenses where none is stored
        CastManager.getMgr().prepareBJCastModule(this, strName,0);
        // Code 0 makes each module reuse a stored license key and request one only when none is
        // stored. This must follow initManager, and its order of modules is the order they come
        // up.
        CastManager.getMgr().prepareAirplayModule(this, strName,0);
        CastManager.getMgr().prepareDlnaMediaRender(this,strName,0);

        SharedPreferences device = getSharedPreferences("device", Context.MODE_PRIVATE);
        // The default is false. The manager starts with the PIN disabled, so a stored false
        // changes nothing in setEnablePin, and the event below is posted regardless.
        boolean enablePin = device.getBoolean("sta_pin", false);
        CastManager.getMgr().setEnablePin(enablePin);
        CastManager.getMgr().initScreen_count();
        EventBus.getDefault().post(new RefreshPinEvent());

        // Quit and joined in onDestroy.
        handerThead = new HandlerThread("ScreenRenderService");
        handerThead.start();
        // Guards against starting a second query thread if this field is already set.
        if (queryStatusService ==null) {
            queryStatusService = new QueryStatusService(this);
            queryStatusService.start();
        }
    }


    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported, so clients can only start the service.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        DLog.i(TAG, "ScreenRenderService onStartCommand");
        EventBus.getDefault().post(new RefreshPinEvent());

        Intent notificationIntent = new Intent(this, CastDisplayActivity.class);
        // Tapping the notification opens CastDisplayActivity; FLAG_UPDATE_CURRENT refreshes the
        // extras of an existing pending intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        @SuppressLint("NewApi") Notification notification = new Notification.Builder(this)
                .setSmallIcon(R.drawable.icon_notif)
                .setWhen(System.currentTimeMillis())
                .setTicker("示例投屏")
                .setContentTitle("示例投屏标题")
                .setContentText("示例投屏内容")
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(pendingIntent).setAutoCancel(false).build();
        // Each start command rebuilds the notification under the same id 100, replacing the shown
        // one.
        startForeground(100, notification);

        // START_STICKY has the system recreate the service after killing it, possibly calling this
        // with a null intent.
        return Service.START_STICKY;
    }


    @Override
    public void onDestroy() {
        DLog.i(TAG, "ScreenRenderService onDestroy");
        super.onDestroy();

        // Both receivers were registered in onCreate, so both are unregistered here.
        unregisterReceiver(receiver);
        unregisterReceiver(eReceiver);

        if (handerThead != null) {
            // quit stops the looper, and join waits for the thread to end before the field is
            // cleared.
            handerThead.quit();

            try {
                handerThead.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            handerThead = null;
        }

        if (queryStatusService != null) {
            // Interrupts the query thread and waits for it. An interruption during the wait is
            // only printed.
            queryStatusService.interrupt();
            try {
                queryStatusService.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Passing true also removes the ongoing notification.
        stopForeground(true);
        stopSelf();
    }
}
