/*
 * Wraps one shared WifiManager to control station Wi-Fi and the hotspot, scan for networks, add
 * client network configurations, connect, forget and disconnect. Instances come only from
 * getInstance, which keeps a single object. Scan results pass through getWifiList, which removes
 * duplicate SSIDs, and then through smartSort, which puts the connected network first. Each
 * connect method first adds a WifiConfiguration through configWiFi or configWEPWiFi, then connects
 * with the returned network id and the shared logging listener.
 */
package com.ixtavik.bj60Box.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemProperties;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class WiFiUtil  {


    private WifiManager mWifiManager;

    public static final int SECURITY_NONE = 0;
    public static final int SECURITY_WPA_PSK = 1;
    public static final int SECURITY_WPA = 2;
    public static final int SECURITY_WEP = 3;
    public static final int SECURITY_EAP = 6;
    /**
     * Single shared instance, created on the first getInstance call; later calls return it and
     * ignore their Context argument.
     */
    private static WiFiUtil wiFiUtil;
    /**
     * Every connect call uses this listener, and it only logs the result, so callers get no
     * success or failure signal back.
     */
    private WifiManager.ActionListener actionListener;
    private static final String TAG = "WiFiUtil";

    public static WiFiUtil getInstance(Context context){
        if (wiFiUtil ==null){
            wiFiUtil = new WiFiUtil(context);
        }
        return  wiFiUtil;
    }

    private WiFiUtil(Context context) {
        // Uses the application context, so the cached manager does not keep a reference to the
        // caller's Context.
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        actionListener = new WifiManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "onSuccess: wifi connected");
            }

            @Override
            public void onFailure(int i) {
                Log.d(TAG, "onFailure: wifi connect failed");
            }
        };
    }

    /**
     * 用于打开WIFI,关闭WIFI热点
     */
    public void openWiFi() {
        // Does nothing when Wi-Fi is already on. If the hotspot is running, this call only stops
        // it and does not turn Wi-Fi on; Wi-Fi is enabled only when neither is active.
        if (!mWifiManager.isWifiEnabled()) {
            if (mWifiManager.isWifiApEnabled()) {
                mWifiManager.setWifiApEnabled(null, false);
            }
            else{
                mWifiManager.setWifiEnabled(true);
            }
        }
    }

    public void closeAP() {
        mWifiManager.setWifiApEnabled(null, false);
    }

    /**
     * 打开WIFI热点
     */
    public void openAP(String mSSID, String mPasswd, int channel) {
        // When station Wi-Fi is enabled, this call only turns it off and returns. The hotspot is
        // configured and started only when Wi-Fi is in any other state, so a caller may need to
        // call again.
        if (getWiFistate() == WifiManager.WIFI_STATE_ENABLED) {
            mWifiManager.setWifiEnabled(false);
        } else {
            WifiConfiguration netConfig = new WifiConfiguration();
            // The SSID is set without quotes here, unlike the client configurations below, which
            // wrap it in double quotes.
            netConfig.SSID = mSSID;
            netConfig.preSharedKey = mPasswd;
            netConfig.status = WifiConfiguration.Status.ENABLED;
            try {
                // The channel is written by reflection on a declared field named channel. If that
                // field is missing or cannot be accessed, the stack trace is printed and the
                // hotspot still starts without it.
                Field field=netConfig.getClass().getDeclaredField("channel");
                field.set(netConfig,channel);

            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            // The channel is also saved in a persistent system property, whether or not the
            // reflective write succeeded.
            SystemProperties.set("persist.sys.settings.channels", String.valueOf(channel));
            netConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            netConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            netConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            // WPA2_PSK
            netConfig.allowedKeyManagement.set(4);
            netConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            netConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            netConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            netConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            mWifiManager.setWifiApEnabled(netConfig, true);
        }

    }

    public void scanWifi() {
        mWifiManager.startScan();
    }

    public List<ScanResult> getWifiList() {
        // Duplicates are removed in place from this list, keeping one entry per SSID with the
        // highest level. Levels are negative dBm, so -45 beats -70; on a tie, the later entry is
        // removed.
        List<ScanResult> mScanResult = mWifiManager.getScanResults();
        //去除重复
        for (int i = 0; i < mScanResult.size() - 1; i++) {
            //从最后一个开始循环
            for (int j = mScanResult.size() - 1; j > i; j--) {
                //拿最后的数据对比
                if (mScanResult.get(j).SSID.equals(mScanResult.get(i).SSID)) {
                    //如果存在相同的SSID，取信号强的那个
                    //信号强度为负数
                    if (mScanResult.get(j).level <= mScanResult.get(i).level) {
                        //移除数值较小的
                        mScanResult.remove(j);
                    } else {
                        //移除数值较小的
                        mScanResult.remove(i);
                        // After index i is removed, the next entry shifts into slot i, so j
                        // restarts from the new end to compare that entry with every later one.
                        j = mScanResult.size();
                    }
                }
        }
        }
        //排序
        //将已连接的wifi排到最顶部
        smartSort(mScanResult);

        return mScanResult;
    }

    /**
     * connect the ap
     */
    public void connectedWiFi(int netId) {
        // netId should come from getnetId or addNetwork; the result is reported only through the
        // logging listener.
        mWifiManager.connect(netId, actionListener);
    }

    public void connetWEPWiFi(String ssid, String name, String pwd){
        // Adds a PEAP enterprise network built from the name and password, then connects to the id
        // that addNetwork returned.
        int netId = configWEPWiFi(ssid, name, pwd);
        mWifiManager.connect(netId, actionListener);
    }

    public void connetNONEWiFi(String ssid, String pwd, int security){
        // Adds a network whose key fields depend on security (see configWiFi), then connects to
        // the returned id.
        int netId = configWiFi(ssid, pwd, security);
        mWifiManager.connect(netId, actionListener);
    }

    public void forgetWiFi(String SSID) {
        // If no saved network matches, getnetId returns -1 and that id is passed on to
        // removeNetwork.
        mWifiManager.removeNetwork(getnetId(SSID));
    }

    public WifiInfo getConnectInfo() {
        return mWifiManager.getConnectionInfo();
    }

    public void disconnectWifi() {
        WifiInfo mWifiInfo = getConnectInfo();
        // Disables the network id of the current connection instead of only dropping the link.
        mWifiManager.disableNetwork(mWifiInfo.getNetworkId());
    }

    public int getSecurity(ScanResult result) {
        String capabilities = result.capabilities;
        // Order matters: EAP is checked before WPA because enterprise capability strings also
        // contain WPA, and WPA2 matches WPA. For example, [WPA2-PSK-CCMP][ESS] gives
        // SECURITY_WPA_PSK and [ESS] gives SECURITY_NONE.
        return capabilities.contains("EAP") ? SECURITY_EAP :
                capabilities.contains("WEP") ? SECURITY_WEP :
                        capabilities.contains("WPA")
                                ? (capabilities.contains("PSK") ? SECURITY_WPA_PSK
                                : SECURITY_WPA)  :  SECURITY_NONE;
    }
    public boolean getAPstate() {
        return mWifiManager.isWifiApEnabled();
    }
    private int getWiFistate() {
        return mWifiManager.getWifiState();
    }

    private int configWiFi(String SSID, String passWord, int security) {
        // The SSID and passphrase are wrapped in double quotes, the form WifiConfiguration uses
        // for plain-text values; getnetId and smartSort compare against the same quoted form.
        WifiConfiguration mWifiConfiguration = new WifiConfiguration();

        // config ssid
        mWifiConfiguration.SSID = "\"" +SSID + "\"";
        mWifiConfiguration.hiddenSSID = false;

        mWifiConfiguration.status = WifiConfiguration.Status.ENABLED;

        // Security 0 (open) sets no key and uses no key management.
        // Values outside 0 to 3, including SECURITY_EAP (6), set no key fields.
        if(security == 0) {
            mWifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (security == 1 || security == 2) {
            // for WPA
            mWifiConfiguration.preSharedKey = "\"" + passWord + "\"";
        } else if(security == 3) {
            // for WEP
            mWifiConfiguration.wepKeys[0] = "\"" + passWord + "\"";
            mWifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            // The WEP key goes in slot 0, and that slot is selected for transmit.
            mWifiConfiguration.wepTxKeyIndex = 0;
        }
        // Returns the new network id, or -1 if the framework rejects the configuration; callers
        // pass it straight to connect.
        return mWifiManager.addNetwork(mWifiConfiguration);
    }

    private int configWEPWiFi(String SSID, String userName, String passWord){

        WifiConfiguration mWifiConfiguration = new WifiConfiguration();

        // config ssid
        mWifiConfiguration.SSID = "\"" + SSID + "\"";
        mWifiConfiguration.status = WifiConfiguration.Status.ENABLED;
        // Sets up WPA-EAP with IEEE 802.1X, using PEAP with no phase-2 method and authenticating
        // with the given identity and password.
        mWifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
        mWifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);

        mWifiConfiguration.enterpriseConfig = new WifiEnterpriseConfig();
        mWifiConfiguration.enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
        mWifiConfiguration.enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.NONE);

        mWifiConfiguration.enterpriseConfig.setIdentity(userName);
        mWifiConfiguration.enterpriseConfig.setPassword(passWord);
        return mWifiManager.addNetwork(mWifiConfiguration);
    }


    /**
     * 获取已配置信息的netId
     */
    public int getnetId(String SSID) {
        // Returns -1 when there are no configured networks or no SSID matches. With several
        // matches, the last one in the list wins, because the loop does not stop early.
        int netId = -1;
        List<WifiConfiguration> mList = mWifiManager.getConfiguredNetworks();
        if (mList == null) {
            return netId;
        }
        Iterator<WifiConfiguration> iterator = mList.iterator();
        while (iterator.hasNext()) {

            WifiConfiguration wifiConfiguration = iterator.next();

            if (wifiConfiguration.SSID.equals("\"" + SSID + "\"")) {

                netId = wifiConfiguration.networkId;
            }
        }
        return netId;
    }

    private void smartSort(List<ScanResult> sortResult) {

        // WifiInfo reports the connected SSID in quotes, so each scan SSID is quoted before the
        // comparison.
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();

        //获取当前连接的wifi SSID
        final String ssid = wifiInfo.getSSID();

        //根据wifi的level进行从大到小的排序
        Collections.sort(sortResult,new Comparator<ScanResult>(){
            public int compare(ScanResult arg0, ScanResult arg1) {
                int retval;
                //按照信号从大到小排序
                if (ssid.equals("\"" + arg0.SSID + "\"") && !ssid.equals("\"" + arg1.SSID + "\"")) {

                    // The connected network sorts ahead of any other entry, whatever its level.
                    retval = -1;
                    Log.d("SMART  ", "connect_sort:" + arg0.SSID);
                } else if (ssid.equals("\"" + arg1.SSID + "\"") && !ssid.equals("\"" + arg0.SSID + "\"")) {

                    retval = 1;
                    Log.d("SMART  ", "connect_sort:" + arg1.SSID);
                } else {

                    Log.d("SMART  ",
                            "allconfig_level:ahead:" + arg0.SSID + "---"
                                    + String.valueOf(arg0.level)
                                    + " behind:" + arg1.SSID + "---"
                                    + String.valueOf(arg1.level));
                    // Otherwise entries sort by level, strongest first: for -40 and -70, the
                    // result is -70 - (-40) = -30, so the -40 network comes first.
                    retval = arg1.level - arg0.level;
                }
                return retval;
            }
        });
    }
}
