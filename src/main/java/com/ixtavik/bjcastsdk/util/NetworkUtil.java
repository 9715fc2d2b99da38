/*
 * Static helpers for local network state. One reads this device's IPv4 address from the wired or
 * the wireless interface. The others check connectivity through ConnectivityManager, taking a
 * separate path on API level 23 and up.
 */
package com.ixtavik.bjcastsdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.ixtavik.cbox.util.Log;

import java.net.NetworkInterface;
import java.net.SocketException;

public class NetworkUtil {
    private static final String TAG = "NetworkUtil";

    public static String getIp() {
        NetworkInterface currentInterface;
        try {
            String ipAddress = null;
            // 获取以太网信息
            currentInterface = NetworkInterface.getByName("eth0");
            ipAddress = DataUtil.getIP4NetworkInterface(currentInterface);
            if(!TextUtils.isEmpty(ipAddress)){
                return ipAddress;
            }
            currentInterface = NetworkInterface.getByName("wlan0");
            ipAddress = DataUtil.getIP4NetworkInterface(currentInterface);
            // Returns an empty string, not null, when neither interface has an address or a
            // SocketException is thrown.
            return TextUtils.isEmpty(ipAddress) ? "" : ipAddress;
        } catch (SocketException e) {
            Log.e(TAG, e.toString());
            return "";
        }
    }

    public static boolean isNetWorkConnected(Context context) {
        // Without a context or a connectivity service the device is reported as not connected.
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        // getActiveNetwork and getNetworkCapabilities need API 23, so older devices use the
        // NetworkInfo check instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return isNetWorkConnectedApi23(context);
        } else {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        }
    }

    public static boolean isNetWorkConnectedApi23(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        // Requires NET_CAPABILITY_VALIDATED, so a network that is attached but whose internet
        // access the system has not verified counts as disconnected; the pre-23 isConnected check
        // does not require this.
        return networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

}
