/*
 * Static helpers that describe the device: an MD5 hex digest, GMT time formatting, a cached device
 * ID, MAC and IPv4 addresses, a Bluetooth address, build fields, and total RAM and storage. The
 * shared state is a static context, used only by getDeviceId to add the Android ID, and the cached
 * deviceId. setContext must therefore run before the first getDeviceId call; otherwise the ID is
 * computed without the Android ID and kept for the rest of the process. MAC and IP lookups go
 * through getAddressMac and getIP4NetworkInterface by interface name, wlan0 and eth0.
 */
package com.ixtavik.bjcastsdk.util;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;

import com.ixtavik.cbox.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;

public class DataUtil {

    private static final String TAG = DataUtil.class.getSimpleName();
    private static Context context;
    private static String deviceId;

    public static void setContext(Context context) {
        DataUtil.context = context;
    }

    /**
     * Hex-encodes the 16-byte digest of the text's bytes in the platform default charset; each
     * byte becomes two lowercase digits, so the result is 32 characters long.
     */
    public static String toMD5(String text) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        byte[] digest = messageDigest.digest(text.getBytes());
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            int i = b & 0xff;
            String hexString = Integer.toHexString(i);
            // toHexString drops leading zeros, so byte 0x0A gives "a" and needs the padding 0 to
            // become "0a".
            if (hexString.length() < 2) {
                sb.append(0);
            }
            sb.append(hexString);
        }
        return sb.toString();
    }

    public static String getTimeFormat(String strFormat, long l) {
        return getTimeFormat(strFormat, new Date(l));
    }

    public static String getTimeFormat(String strFormat, Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(strFormat);
        Log.d("DataUtil", "Time Zone: " + TimeZone.getDefault().getDisplayName());
        // Formats in GMT+0 whatever the device zone is; that zone is only logged. For example, l =
        // 0 with "HH:mm" gives "00:00".
        TimeZone timeZone = TimeZone.getTimeZone("GMT+0");
        sdf.setTimeZone(timeZone);
        return sdf.format(date);
    }

    /**
     * 获取deviceId
     */
    public static String getDeviceId() {
        // The ID is built once and cached in the static field; later calls return the same value
        // even if the interfaces change.
        if (TextUtils.isEmpty(deviceId)) {
            StringBuffer sb = new StringBuffer();
            /**wlan0*/
            String addressMac = getAddressMac("wlan0");
            if (!TextUtils.isEmpty(addressMac)) {
                sb.append(addressMac);
                Log.d(TAG, "wlan0: " + addressMac);
            }

            if (context != null) {
                String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (!TextUtils.isEmpty(android_id)) {
                    sb.append(android_id);
                    Log.d(TAG, "android id: " + android_id);
                }
            }

            addressMac = getAddressMac("eth0");
            if (!TextUtils.isEmpty(addressMac)) {
                sb.append(addressMac);
                Log.d(TAG, "eth0: " + addressMac);
            }

            // The hash input is the wlan0 MAC, then the Android ID, then the eth0 MAC, each
            // skipped when empty, so the order of these parts fixes the ID.
            try {
                deviceId = DataUtil.toMD5(sb.toString());
            } catch (NoSuchAlgorithmException e) {
                // If MD5 is unavailable, the fallback is the wlan0 MAC without colons, in upper
                // case, which is empty when wlan0 has no address.
                deviceId = getAddressMac("wlan0");
                deviceId = deviceId.replace(":", "");
                deviceId = deviceId.toUpperCase();
                deviceId = deviceId.replace("\n", "");
            }
        }

        return deviceId;
    }

    /**
     * The device MAC as the SDK reports it, from getMacAdds(); the context is not used.
     */
    public static String getMac(Context context) {
        return getMacAdds();
    }

    /**
     * Same as getMacAdds(): the wlan0 MAC, else the eth0 MAC, else "".
     */
    public static String getMacAddress() {
        return getMacAdds();
    }

    /**
     * Prefers wlan0 and falls back to eth0 only when wlan0 yields an empty string; it never
     * returns null, because getAddressMac never does.
     */
    public static String getMacAdds() {
        String mac = getAddressMac("wlan0");
        if (!TextUtils.isEmpty(mac)) {
            mac = mac.replace("\n", "");
        } else {
            mac = getAddressMac("eth0");
            if (!TextUtils.isEmpty(mac)) {
                mac = mac.replace("\n", "");
            } else {
                mac = "";
            }
        }
        return mac;
    }

    /**
     * 获取指定网卡的mac地址
     *
     * @param interfaceName 网卡名称
     */
    public static String getAddressMac(String interfaceName) {
        StringBuilder mac = new StringBuilder();
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
            if (networkInterface != null) {
                byte[] macbyte = networkInterface.getHardwareAddress();
                if (macbyte != null) {
                    for (int i = 0; i < macbyte.length; i++) {
                        byte mb = macbyte[i];
                        // %02X on a byte gives two uppercase hex digits even for negative bytes,
                        // so 0xAB prints as "AB" and six bytes give "AB:CD:EF:01:23:45".
                        mac.append(String.format("%02X", mb));
                        if (i != macbyte.length - 1) {
                            mac.append(":");//加个冒号链接一下
                        }
                    }
                }

            }

        } catch (SocketException e) {
            e.printStackTrace();
        }
        // This is an empty string when the interface is missing, has no hardware address, or the
        // lookup throws.
        return mac.toString();
    }

    public static String[] getIps() {
        StringBuffer sb = new StringBuffer();

        String ip;
        try {
            ip = getIP4NetworkInterface(NetworkInterface.getByName("eth0"));
            if (!TextUtils.isEmpty(ip)) {
                sb.append(ip + ",");
            }

            ip = getIP4NetworkInterface(NetworkInterface.getByName("wlan0"));
            if (!TextUtils.isEmpty(ip)) {
                sb.append(ip);
            }
            // eth0 comes first. With only one interface the result has one entry; with neither it
            // is an array holding one empty string. Null is returned only if an interface lookup
            // throws.
            return sb.toString().split(",");
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getIP4NetworkInterface(NetworkInterface networkInterface) {

        String ip = "";
        // A null interface, as getByName returns for an absent name, yields an empty string.
        if (networkInterface == null) return ip;
        Enumeration<InetAddress> nifHost = networkInterface.getInetAddresses();
        while (nifHost.hasMoreElements()) {
            InetAddress host = nifHost.nextElement();
            if (host instanceof Inet4Address) {
                Inet4Address inet4Address = (Inet4Address) host;
                // When an interface has several IPv4 addresses the last one enumerated wins; the
                // slash that toString puts before the address is stripped.
                ip = inet4Address.toString();
                ip = ip.replace("/", "");
            }
        }
        return ip;
    }

    public static String getBtAddressViaReflection() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        String address = null;

        try {
            // Reads the adapter's private mService field and calls its getAddress method by name;
            // any failure, including no Bluetooth adapter or blocked reflective access, is caught
            // and gives null.
            Field serviceField = BluetoothAdapter.class.getDeclaredField("mService");
            serviceField.setAccessible(true);
            Object bluetoothManagerService = serviceField.get(mBluetoothAdapter); // 获取私有属性，mService = Interface IBluetoothManager
            if (bluetoothManagerService == null) {
                Log.w(TAG, "couldn't find bluetoothManagerService");
                return null;
            }
            Object addr = bluetoothManagerService.getClass().getMethod("getAddress")
                    .invoke(bluetoothManagerService); // 执行 getAddress方法
            // A result that is not a String is treated as no address.
            if (addr != null && addr instanceof String) {
                Log.w(TAG, "using reflection to get the BT MAC address: " + addr);
                address = (String) addr;
            } else {
                address = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            address = null;
        }

        return address;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceFactory() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceCPU() {
        return Build.CPU_ABI;
    }


    public static String getTotalRam() {
        String filePath = "/proc/meminfo";
        String firstLine = null;
        int totalRam = 0;
        try {
            FileReader fileReader = new FileReader(filePath);
            BufferedReader br = new BufferedReader(fileReader, 8192);
            // The first line of /proc/meminfo is the MemTotal entry in kB, and its second
            // whitespace-separated token is the number.
            firstLine = br.readLine().split("\\s+")[1];
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (firstLine != null) {
            // Dividing kB by 1024*1024 gives GB, rounded up: 3906252 kB is about 3.73, so the
            // result is "4GB"; a failed read leaves 0 and gives "0GB".
            float totalRamf = Float.valueOf(firstLine) / (1024 * 1024);
            totalRam = (int) Math.ceil(totalRamf);
        }
        return totalRam + "GB";
    }

    /**
     * totalMem is in bytes and is divided by 1024*1024*1024, so the number is in GB, rounded up.
     */
    public static String getTotalRam(Context context) {
        float totalRamf = 0;
        int totalRam = 0;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(outInfo);
        totalRamf = Float.valueOf(outInfo.totalMem) / (1024 * 1024 * 1024);
        // totalRam is left at 0 when totalMem is not positive, giving "0GB".
        if (totalRamf > 0) {
            totalRam = (int) Math.ceil(totalRamf);
        }

        return totalRam + "GB";
    }

    /**
     * Block count times block size in bytes, divided by 1024*1024*1024, so this is GB rounded
     * up; the context is not used.
     */
    public static String getTotalRom(Context context) {
        String path = Environment.getDataDirectory().getPath();
        StatFs statFs = new StatFs(path);
        long blockSizeLong;
        long blockCountLong;
        String str2 = "";
        float romTotalSize = 0;
        blockSizeLong = statFs.getBlockSizeLong();
        blockCountLong = statFs.getBlockCountLong();
        // Both factors are long, so the byte total does not overflow before conversion to float;
        // for example, 2^23 blocks of 4096 bytes is 32 GiB, giving "32GB".
        long romTotalSize1 = blockCountLong * blockSizeLong;
        romTotalSize = Float.valueOf(romTotalSize1) / (1024 * 1024 * 1024);

        int romTotalSize_Int = (int) Math.ceil(romTotalSize);
        str2 = romTotalSize_Int + "GB";
        return str2;
    }
}
