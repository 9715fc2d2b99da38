/*
 * Turns Wi-Fi system broadcasts into EventBus events. Adapter on/off becomes WiFiIscloseEvent, new
 * scan results become WiFiScanEvent, and supplicant changes become connect or connect-error
 * events. Both supplicant outcomes call CastManager.getMgr().setClickable(true) before posting.
 * Actions not listed in the switch are ignored.
 */
package com.ixtavik.bj60Box.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.ixtavik.bj60Box.core.CastManager;
import com.ixtavik.bj60Box.event.WiFiConnectErrorEvent;
import com.ixtavik.bj60Box.event.WiFiConnetEvent;
import com.ixtavik.bj60Box.event.WiFiIscloseEvent;
import com.ixtavik.bj60Box.event.WiFiScanEvent;

import org.greenrobot.eventbus.EventBus;

public class WiFiBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "WiFiBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        switch (action) {
            case WifiManager.WIFI_STATE_CHANGED_ACTION:
                Log.d(TAG, "onReceive: ==> WIFI_STATE_CHANGED_ACTION");
                // A missing extra defaults to disabled, so it posts WiFiIscloseEvent(false); the
                // enabling, disabling and unknown states post nothing.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        Log.d(TAG, "onReceive: ==> WIFI_STATE_DISABLED");
                        EventBus.getDefault().post(new WiFiIscloseEvent(false));
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        Log.d(TAG, "onReceive: ==> WIFI_STATE_ENABLED");
                        EventBus.getDefault().post(new WiFiIscloseEvent(true));
                        break;
                }
                break;
            case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                Log.d(TAG, "onReceive: ==> SCAN_RESULTS_AVAILABLE_ACTION");
                EventBus.getDefault().post(new WiFiScanEvent());
                break;
            case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION:
                SupplicantState supplicantState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);

                // This defaults to 0 when the broadcast carries no error extra, so only an
                // explicit code of 1 triggers the error event below.
                int NetworkInfo = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0);
                Log.d(TAG, "onReceive: ==> SUPPLICANT_CONNECTION_CHANGE_ACTION " + " supplicantState ==>" + supplicantState.toString() + " NetworkInfo ==>" + NetworkInfo);
                // The two checks are independent, so a single broadcast that matches both posts
                // both events.
                if(supplicantState == SupplicantState.COMPLETED){
                    CastManager.getMgr().setClickable(true);
                    EventBus.getDefault().post(new WiFiConnetEvent());
                }
                if (1 == NetworkInfo) {
                    CastManager.getMgr().setClickable(true);
                    EventBus.getDefault().post(new WiFiConnectErrorEvent());
                }

        }
    }
}
