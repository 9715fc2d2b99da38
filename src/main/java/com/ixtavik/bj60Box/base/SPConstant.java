/*
 * Holds the SharedPreferences file names and key strings used across the app. The "device" file
 * groups per-device values such as the name, serial and network settings, and "ap_store" holds the
 * access-point channel and password.
 */
package com.ixtavik.bj60Box.base;

public class SPConstant {
    /*
        用于存贮本设备独立数
     */
    public static final String Device = "device";
    /**
     * DeviceName writes the custom name under this key, and getDeviceName returns null until a
     * name has been set.
     */
    public static final String Device_Name = "custom_name";
    public static final String Device_SN = "device_sn";
    public static final String Device_Screen_Count = "screen_count";
    public static final String Device_UUID = "uuid";
    public static final String Device_IP = "ip";
    public static final String Device_DNS1 ="dns1";
    public static final String Device_DNS2 = "dns2";
    public static final String Device_AP_Mode="ap_mode";
    public static final String Device_AP_Password="ap_password";
    public static final String Device_Mask="mask";
    public static final String Device_Gateway="gateway";
    public static final String Device_Background = "background_image";

    public static final String Device_Player="player";

    public static final String Device_Sta_Pin = "sta_pin";

    public static final String Ap_Previous = "pname";



    //AP 模式下信道和密码
    public static final String AP_Store = "ap_store";
    public static final String AP_Channel = "channel";
    public static final String AP_Password ="password";
}
