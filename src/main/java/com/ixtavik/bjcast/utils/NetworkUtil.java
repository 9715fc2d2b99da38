/*
 * Extracts an IPv4 address string from a network interface, or an empty string when there is none.
 */
package com.ixtavik.bjcast.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class NetworkUtil {
    /**
     * 获取NetworkInterface的ip4地址
     *
     * @param networkInterface
     * @return
     */
    public static String getIp4NetworkInterface(NetworkInterface networkInterface) {
        if (networkInterface == null) {
            return "";
        }
        String ip4 = "";
        Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
        // Loops through all addresses, so the last IPv4 one listed is returned.
        while (inetAddresses.hasMoreElements()) {
            InetAddress inetAddress = inetAddresses.nextElement();
            //如果是ipV4地址就要要这个ip4地址
            if (inetAddress instanceof Inet4Address) {
                // Removes every slash from the address's string form.
                ip4 = (inetAddress).toString().replace("/", "");
            }
        }
        return ip4;
    }

}
