/*
 * Groups device helpers behind a lazily created singleton and static methods: a padded identifier
 * built from the MAC address, the current Ethernet and Wi-Fi IPv4 addresses, the real screen size,
 * a RenderScript blur and a compact timestamp. The IP lookup reads ConnectivityManager state,
 * takes the Wi-Fi address from WifiManager and takes the Ethernet address from a scan of
 * interfaces named eth0.
 */
package com.ixtavik.bjcastsdk.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.ixtavik.bjcastsdk.BJCastSdk;
import com.ixtavik.cbox.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;

public class UtilTool {
    private static final String TAG = "UtilTool";

    private UtilTool() {

    }

    public static UtilTool getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The holder class loads only on the first getInstance call, and JVM class initialization
     * makes creating the single instance thread-safe without locking.
     */
    private static class SingletonHolder {
        private static final UtilTool INSTANCE = new UtilTool();

    }

    /**
     * For a MAC written as aa:bb:cc:dd:ee:ff, removing the colons leaves 12 hex digits, and the
     * 20-character prefix brings the total to 32.
     */
    public String get32UUID() {
        String macaddress = DataUtil.getMacAddress();
        macaddress = "00000000000000000000" + macaddress.replaceAll(":", "");
        return macaddress;
    }


    /**
     * Returns {ethernetIp, wifiIp}, and both stay null unless some network is active and
     * connected. Wi-Fi is queried even when the active network is Ethernet, so both entries can be
     * filled at once.
     */
    public String[] getEthernetAndWifiIps(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        String ethIp = null;
        String wifiIp = null;
        NetworkInfo activeInfo = connectivity.getActiveNetworkInfo();
        if (activeInfo != null && activeInfo.isConnected()) {
            Log.i(TAG, "getEthernetAndWifiIps: activeInfo type:" + activeInfo.getType());
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            //获取与该wifi有关的动态信息
            WifiInfo wi = wm.getConnectionInfo();
            Log.i(TAG, "getEthernetAndWifiIps: wifiInfo:" + wi);
            // An address of 0 means Wi-Fi has none, and wifiIp then stays null.
            if (wi.getIpAddress() != 0) {
                int i = wi.getIpAddress();
                wifiIp = intIP2StringIP(i);
            }
            NetworkInfo networkInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
            if (networkInfo != null && NetworkInfo.State.CONNECTED == networkInfo.getState()) {
                ethIp = getLocalIp();
            }
        }
        return new String[]{ethIp, wifiIp};
    }

    /**
     * The first octet sits in the low byte, so bytes are read from low to high: 0x0100A8C0 gives
     * 192.168.0.1. Masking with 0xFF drops the sign bits that the arithmetic shift brings in when
     * the top byte is 128 or more.
     */
    private static String intIP2StringIP(int ip) {
        return (ip & 0xFF) + "." +
                ((ip >> 8) & 0xFF) + "." +
                ((ip >> 16) & 0xFF) + "." +
                (ip >> 24 & 0xFF);
    }

    public int[] getScreenResolutionWidthandHight(){
        int[] resolution=new int[2];
        try {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) BJCastSdk.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getRealMetrics(dm);
            int width = dm.widthPixels;
            int height = dm.heightPixels;

            resolution[0]=width;
            resolution[1]=height;
            return resolution;
        } catch (Resources.NotFoundException ne) {
            ne.printStackTrace();
            resolution[0]=1920;
            resolution[1]=1080;
            return resolution;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            resolution[0]=1920;
            resolution[1]=1080;
            return resolution;
        }

    }


    private static String getLocalIp() {
        String ipaddress = "0.0.0.0";
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface nif = en.nextElement();
                Enumeration<InetAddress> inet = nif.getInetAddresses();
                while (inet.hasMoreElements()) {
                    InetAddress ip = inet.nextElement();
                    if (!ip.isLoopbackAddress() && ip instanceof Inet4Address
                            && nif.getDisplayName().equals("eth0")) {
                        ipaddress = ip.getHostAddress();
                        Log.i(TAG, "getLocalIp: ip:" + ipaddress + " name:" + nif.getDisplayName());
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return ipaddress;
    }

    /**
     * 对图片做模糊处理
     *
     * @param context
     * @param image   要模糊的图片
     * @param scale   图片缩放的比例
     * @param radius  模糊半径
     * @return 模糊处理以后的Bitmap
     */
    public static Bitmap blur(Context context, Bitmap image, int scale, float radius) {

        // Integer division shrinks the image before blurring, so scale 4 turns 1920x1080 into
        // 480x270, and the result keeps that smaller size. Scale 0 throws ArithmeticException.
        Bitmap bitmap = Bitmap.createScaledBitmap(image, image.getWidth() / scale, image.getHeight() / scale, false);
        //创建RenderScript用于模糊
        RenderScript renderScript = RenderScript.create(context);

        //Create allocation to pass in
        final Bitmap outBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Allocation input = Allocation.createFromBitmap(renderScript, bitmap);//分配内存, 通过bitmap创建一个
        final Allocation output = Allocation.createFromBitmap(renderScript, outBitmap);//创建相同的类型

        final ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        // ScriptIntrinsicBlur accepts only radii above 0 and up to 25.
        blur.setRadius(radius);//设置半径
        blur.setInput(input);//设置输入内存
        blur.forEach(output);
        output.copyTo(outBitmap);//复制为bitmap

        //释放资源
        if (bitmap != image) {
            // createScaledBitmap can return the same object when the size is unchanged, as with
            // scale 1, so only a new copy is recycled and the caller's image is never recycled.
            bitmap.recycle();
        }
        renderScript.destroy();
        return outBitmap;
    }

    public static String getDate(){
        // Produces fourteen digits, largest unit first, in the default time zone, so the strings
        // sort in time order. Each call builds its own formatter, so no SimpleDateFormat is shared
        // between threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        long l=System.currentTimeMillis();
        String date = format.format(l);
        return date;
    }

}
