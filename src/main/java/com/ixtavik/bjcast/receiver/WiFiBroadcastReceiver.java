/*
 * Translates Wi-Fi system broadcasts into EventBus events: state changes, supplicant connection
 * progress and scan completion each become one or more events on the default bus. A
 * NetworkChangeEvent accompanies every Wi-Fi state change and the supplicant outcomes COMPLETED,
 * DISCONNECTED and authentication error, so subscribers that only care about connectivity can
 * listen to that one type. Actions other than the three handled are ignored.
 */
package com.ixtavik.bjcast.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

import com.ixtavik.bjcast.event.NetworkChangeEvent;
import com.ixtavik.bjcast.event.WiFiCloseEvent;
import com.ixtavik.bjcast.event.WiFiConnectErrorEvent;
import com.ixtavik.bjcast.event.WiFiConnectEvent;
import com.ixtavik.bjcast.event.WiFiScanEvent;
import com.ixtavik.cbox.util.Log;

import org.greenrobot.eventbus.EventBus;

public class WiFiBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "WiFiBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        switch (action) {
            //wifi状态发送改变
            case WifiManager.WIFI_STATE_CHANGED_ACTION: {
                Log.d(TAG, "onReceive: ==> WIFI_STATE_CHANGED_ACTION");
                // A missing extra is read as WIFI_STATE_DISABLED, so it yields
                // WiFiCloseEvent(false).
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
                // Posted before any specific event for every state, including ENABLING, DISABLING
                // and UNKNOWN.
                EventBus.getDefault().post(new NetworkChangeEvent());
                switch (state) {
                    case WifiManager.WIFI_STATE_ENABLED: {
                        Log.d(TAG, "onReceive: ==> WIFI_STATE_ENABLED");
                        // close is true here, when Wi-Fi is enabled, not when it is turned off.
                        EventBus.getDefault().post(new WiFiCloseEvent(true));
                        break;
                    }
                    case WifiManager.WIFI_STATE_DISABLED: {
                        Log.d(TAG, "onReceive: ==> WIFI_STATE_DISABLED");
                        EventBus.getDefault().post(new WiFiCloseEvent(false));
                        break;
                    }
                    // Transitional and unknown states post only the NetworkChangeEvent above.
                    default:
                }
                break;
            }
            case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION: {

                SupplicantState supplicantState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                // Defaults to 0 when absent, which does not match ERROR_AUTHENTICATING.
                int authenticationError = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0);
                Log.d(TAG, "onReceive: ==> SUPPLICANT_CONNECTION_CHANGE_ACTION  supplicantState ==>" + supplicantState.toString() + " NetworkInfo ==>" + authenticationError);
                // The three checks are independent, so one broadcast can post several events, for
                // example DISCONNECTED together with an authentication error.
                if (supplicantState == SupplicantState.COMPLETED) {
                    EventBus.getDefault().post(new WiFiConnectEvent());
                    EventBus.getDefault().post(new NetworkChangeEvent());
                }
                if (supplicantState == SupplicantState.DISCONNECTED) {
                    EventBus.getDefault().post(new NetworkChangeEvent());
                }
                if (WifiManager.ERROR_AUTHENTICATING == authenticationError) {
                    EventBus.getDefault().post(new WiFiConnectErrorEvent());
                    EventBus.getDefault().post(new NetworkChangeEvent());
                }
                break;
            }
            case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION: {
                Log.d(TAG, "onReceive: ==> SCAN_RESULTS_AVAILABLE_ACTION");
                EventBus.getDefault().post(new WiFiScanEvent());
                break;
            }
            default:
        }
    }
}
