/*
 * Plain record describing a connecting source device: its type code, name, ip, model, MAC address,
 * user data, group role and OS details. Each constructor fills every field it is not given, with
 * empty strings and a groupRoleId of -1, so fields are null only if a caller passes null. Module
 * hands this to channels as the user property and reads ip from it. toString turns the type code
 * into a short label in front of the name.
 */
package com.ixtavik.cbox.module;

public class UserInfo {
    /**
     * Type codes are not contiguous (2, 7, 9 and 10 are absent), and USB at 99 sits below the
     * unknown value of 100.
     */
    public static final int CALL_DEVICE_MIRACAST   = 0;
    public static final int CALL_DEVICE_AIRPLAY    = 1;
    public static final int CALL_DEVICE_ANDROID_APP = 3;
    public static final int CALL_DEVICE_IOS_APP = 4;
    public static final int CALL_DEVICE_WINDOWS_APP = 5;
    public static final int CALL_DEVICE_MAC_APP = 6;
    public static final int CALL_DEVICE_CHROMECAST = 8;  //google Chromecast
    public static final int CALL_DEVICE_REMOTE_STREAM = 11;
    public static final int CALL_DEVICE_BJCAST_WCB = 12;
    public static final int CALL_DEVICE_BJCAST_LINUX_APP = 13;
    public static final int CALL_DEVICE_IOS_APP_V2 = 14;
    public static final int CALL_DEVICE_UNKNOW      = 100;
    public static final int CALL_DEVICE_USB         = 99;
    public int deviceType;
    public String deviceName;
    public String ip;
    public String model;
    public String macAddr;
    public String userData;
    public int groupRoleId;
    public String osName;
    public String osVersion;


    /**
     * Only some codes get a label. Android app (3), remote stream (11), the two at 12 and 99, and
     * any undefined code all print "Unknown", so type 3 named "tab" gives "Unknown : tab".
     */
    @Override
    public String toString() {
        switch (deviceType) {
            case CALL_DEVICE_MIRACAST:
                return "Miracast : " + deviceName;
            case CALL_DEVICE_AIRPLAY:
                return "Airplay : " + deviceName;
            case CALL_DEVICE_IOS_APP:
            case CALL_DEVICE_IOS_APP_V2:
                return "IOSApp : " + deviceName;
            case CALL_DEVICE_WINDOWS_APP:
                return "Window : " + deviceName;
            case CALL_DEVICE_MAC_APP:
                return "MacApp : " + deviceName;
            case CALL_DEVICE_BJCAST_LINUX_APP:
                return "LinuxApp : " + deviceName;
            case CALL_DEVICE_CHROMECAST:
                return "ChromeCast : " + deviceName;
                default:
                    return "Unknown : " + deviceName;
        }
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Returns the same value as getDeviceName.
     */
    public String deviceNameString() {
        return deviceName;
    }


    public UserInfo(int deviceType, String deviceName) {
        this.deviceType = deviceType;
        this.deviceName = deviceName;
        ip = "0.0.0.0";
        model = "";
        macAddr = "";
        userData = "";
        groupRoleId = -1;
        osName = "";
        osVersion = "";
    }

    public UserInfo(int deviceType, String deviceName, String ip) {
        this.deviceType = deviceType;
        this.deviceName = deviceName;
        this.ip = ip;
        model = "";
        macAddr = "";
        userData = "";
        groupRoleId = -1;
        osName = "";
        osVersion = "";
    }
    /**
     * The only constructor that accepts a groupRoleId; all the others, including the
     * eight-argument one, set it to -1.
     */
    public UserInfo(int deviceType, String deviceName, String ip, int groupRoleId) {
        this.deviceType = deviceType;
        this.deviceName = deviceName;
        this.ip = ip;
        model = "";
        macAddr = "";
        userData = "";
        this.groupRoleId = groupRoleId;
        osName = "";
        osVersion = "";
    }
    public UserInfo(int deviceType, String deviceName, String ip, String model) {
        this.deviceType = deviceType;
        this.deviceName = deviceName;
        this.ip = ip;
        this.model = model;
        macAddr = "";
        userData = "";
        groupRoleId = -1;
        osName = "";
        osVersion = "";
    }
    public UserInfo(int deviceType, String deviceName, String ip, String model, String macAddr) {
        this.deviceType = deviceType;
        this.deviceName = deviceName;
        this.ip = ip;
        this.model = model;
        this.macAddr = macAddr;
        userData = "";
        groupRoleId = -1;
        osName = "";
        osVersion = "";
    }
    /**
     * Sets the OS fields directly; the shorter constructors leave them as empty strings.
     */
    public UserInfo(int deviceType, String deviceName, String ip, String model, String macAddr, String userData, String osName, String osVersion) {
        this.deviceType = deviceType;
        this.deviceName = deviceName;
        this.ip = ip;
        this.model = model;
        this.macAddr = macAddr;
        this.userData = userData;
        groupRoleId = -1;
        this.osName = osName;
        this.osVersion = osVersion;
    }
    public UserInfo(int deviceType, String deviceName, String ip, String model, String macAddr, String userData) {
        this.deviceType = deviceType;
        this.deviceName = deviceName;
        this.ip = ip;
        this.model = model;
        this.macAddr = macAddr;
        this.userData = userData;
        groupRoleId = -1;
        osName = "";
        osVersion = "";
    }

    public UserInfo() {
        deviceType   = CALL_DEVICE_UNKNOW;
        deviceName = "UNKNOW";
        ip = "0.0.0.0";
        model = "";
        macAddr = "";
        userData = "";
        groupRoleId = -1;
        osName = "";
        osVersion = "";
    }

    public int getGroupRoleId() {
        return groupRoleId;
    }

    public void setGroupRoleId(int groupRoleId) {
        this.groupRoleId = groupRoleId;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }
}
