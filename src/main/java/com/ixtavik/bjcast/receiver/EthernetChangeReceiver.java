/*
 * Forwards each CONNECTIVITY_ACTION broadcast as an empty NetworkChangeEvent on the default
 * EventBus, so subscribers must check the network state themselves. Any other action is ignored.
 */
package com.ixtavik.bjcast.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.ixtavik.bjcast.event.NetworkChangeEvent;
import com.ixtavik.cbox.util.Log;

import org.greenrobot.eventbus.EventBus;

/**
 * Turns connectivity broadcasts (wired or not) into a NetworkChangeEvent.
 */
public class EthernetChangeReceiver extends BroadcastReceiver {

    private static final String TAG = "EthernetChangeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            Log.d(TAG, "onReceive: ==> CONNECTIVITY_ACTION");
            EventBus.getDefault().post(new NetworkChangeEvent());
        }
    }
}
