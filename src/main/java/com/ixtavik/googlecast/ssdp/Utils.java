/*
 * Static networking and I/O helpers for the discovery code. They scan network interfaces for a
 * usable address and cache each interface's address and subnet mask in two shared concurrent maps.
 * They also convert dotted IPv4 strings and byte arrays to ints, and read readers, streams or
 * assets into strings. catchAllActiveNetworkInterface fills both maps (the mask map through
 * catchSubnetMask), so it must run before getIpV4Address or getSubNetMask, which only read them.
 */
package com.ixtavik.googlecast.ssdp;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Utils {
    public Utils() {
    }

    public static final String LOG_TAG = "SSDP_UTILS";

    /**
     * Returns the first interface, in the platform's enumeration order, that has at least one
     * address that is neither loopback nor link-local; returns null when none qualifies or
     * enumeration throws SocketException.
     */
    public static NetworkInterface getActiveNetworkInterface() {
        try {
            for (Enumeration<NetworkInterface> en =
                 NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface networkInterface = en.nextElement();
                for (Enumeration<InetAddress> inetAddresses =
                     networkInterface.getInetAddresses(); inetAddresses.hasMoreElements();) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                        return networkInterface;
                    }
                }
            }
        } catch (SocketException e) {
            return null;
        }
        return null;
    }
    
    /**
     * Same scan, but an interface is returned only when its name equals target_name exactly and
     * case-sensitively; qualifying addresses on other interfaces are passed over.
     */
    public static NetworkInterface getSpecificActiveNetworkInterface(String target_name) {
        try {
            for (Enumeration<NetworkInterface> en =
                 NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface networkInterface = en.nextElement();
                for (Enumeration<InetAddress> inetAddresses =
                     networkInterface.getInetAddresses(); inetAddresses.hasMoreElements();) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                        if (target_name.equals(networkInterface.getName()))
                            return networkInterface;
                    }
                }
            }
        } catch (SocketException e) {
            return null;
        }
        return null;
    }
    
    /**
     * Interface name to the address string last stored for it; refilled by
     * catchAllActiveNetworkInterface.
     */
    private static final Map<String, String> ipAddressGroup = new ConcurrentHashMap<>();
    /**
     * Interface name to dotted subnet mask, written by catchSubnetMask.
     */
    private static final Map<String, String> subNetMask = new ConcurrentHashMap<>();
    
    public static void catchAllActiveNetworkInterface() {
        // Clearing first drops interfaces that disappeared since the previous scan.
        ipAddressGroup.clear();
        try {
            for (Enumeration<NetworkInterface> en =
                 NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface networkInterface = en.nextElement();
                for (Enumeration<InetAddress> inetAddresses =
                     networkInterface.getInetAddresses(); inetAddresses.hasMoreElements();) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                        catchSubnetMask(inetAddress, networkInterface.getName());
                        // When an interface has several qualifying addresses, each put overwrites
                        // the previous, so the last one enumerated is kept.
                        ipAddressGroup.put(networkInterface.getName(), inetAddress.getHostAddress());
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "catchAllActiveNetworkInterface failed");
        }
    }

    /**
     * Lowercases the argument before lookup, while map keys keep the case getName reported;
     * returns null for an interface not cached by the last scan.
     */
    public static String getIpV4Address(String name) {
        return ipAddressGroup.get(name.toLowerCase());
    }

    public static String getSubNetMask(String name) {
        return subNetMask.get(name.toLowerCase());
    }

    public static InetAddress getLocalV4Address(NetworkInterface networkInterface) {
        for (Enumeration<InetAddress> inetAddresses =
             networkInterface.getInetAddresses(); inetAddresses.hasMoreElements();) {
            InetAddress inetAddress = inetAddresses.nextElement();
            Log.i(LOG_TAG,"getLocalV4Address: "+inetAddress.getHostAddress());
        }
        return null;
    }

    /**
     * Joins all lines with their line terminators removed; any exception stops reading and
     * whatever was read so far is returned.
     */
    public static String readerToString(BufferedReader reader) {
        StringBuffer buf = new StringBuffer();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                buf.append(line);
            }
        } catch (Exception e) {
            // ignore
        }
        return buf.toString();
    }

    /**
     * Same joining as readerToString, but read errors propagate to the caller; the stream is
     * closed once reading reaches its end.
     */
    public static String inputStreamToString(InputStream is) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        is.close();
        return sb.toString();
    }

    /**
     * Sizes the buffer from available(), reads once and decodes the bytes as ASCII; returns null
     * if opening or reading throws IOException.
     */
    public static String readAsset(Context context, String filename) throws IOException {
        String result = null;
        AssetManager mgr = context.getAssets();
        try {
            InputStream is = mgr.open(filename);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            result = new String(buffer, "ASCII");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Big-endian: bytes {0x00, 0x00, 0x01, 0x02} at offset 0 give 258. Returns -1 when b is null
     * or fewer than 4 bytes remain after offset.
     */
    public static final int byteArrayToInt(byte[] b, int offset) {
        if (b == null || b.length - offset < 4)
            return -1;
        return ((b[offset] & 0xff) << 24) + ((b[offset + 1] & 0xff) << 16)
                + ((b[offset + 2] & 0xff) << 8) + (b[offset + 3] & 0xff);
    }

    /**
     * Finds the interface owning inetaddress and stores a mask under name for each of its
     * addresses whose prefix length is at most 32; each store overwrites the last, so the final
     * qualifying address decides the mask.
     */
    public static void catchSubnetMask(InetAddress inetaddress, String name){
        try {
            final NetworkInterface byInetAddress = NetworkInterface.getByInetAddress(inetaddress);
            final List<InterfaceAddress> interfaceAddresses = byInetAddress.getInterfaceAddresses();
            for (InterfaceAddress interfaceAddress : interfaceAddresses) {
                int prefixLenth = interfaceAddress.getNetworkPrefixLength();
                if (32 < prefixLenth){
                    continue;
                }
                String maskAddr = calcMaskByPrefixLength(prefixLenth);
                subNetMask.put(name, maskAddr);
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a left-aligned 32-bit mask and splits it into four octets, most significant first:
     * prefix 20 gives 0xfffff000, which becomes 255.255.240.0.
     */
    private static String calcMaskByPrefixLength(int prefixLenth) {
        int mask = 0xffffffff << (32 -prefixLenth);
        int partsNum = 4;
        int bitsOfPart = 8;
        int[] maskParts  = new int[partsNum];
        int selector = 0x000000ff;

        for(int i = 0; i< maskParts.length;i++){
            int pos = maskParts.length - 1 - i;
            // i = 0 takes the lowest byte into the last slot, so the array ends up in dotted
            // order.
            maskParts[pos] = (mask >> (i*bitsOfPart)) & selector;
        }

        StringBuilder result = new StringBuilder();
        result.append(maskParts[0]);
        for(int i=1;i<maskParts.length;i++){
            result.append(".");
            result.append(maskParts[i]);
        }
        return result.toString();
    }

    public boolean checkSameSegment(String ip1, String ip2){
        int mask = getIpV4Value("255.255.255.0");
        return checkSameSegment(ip1, ip2, mask);
    }

    /**
     * Compares only the bits set in mask, which must be in the int form getIpV4Value returns.
     */
    public static boolean checkSameSegment(String ip1, String ip2, int mask){
        return (Utils.getIpV4Value(ip1) & mask) == (Utils.getIpV4Value(ip2) & mask);
    }

    public static int getIpV4Value(String ipString){
        byte[] ip = getIpV4Bytes(ipString);
        return (ip[3] & 0xFF) | (ip[2] << 8 & 0xFF00) | (ip[1] << 16 & 0xFF0000) | (ip[0] << 24 & 0xFF000000);
    }

    private static byte[] getIpV4Bytes(String ipString) {
        try{
            String[] ipChunks =  ipString.split("\\.");
            byte[] ip = new byte[ipChunks.length];
            // Each chunk keeps only its low 8 bits, so "300" becomes 44 instead of failing.
            for(int i = 0; i < ip.length; i++) ip[i] = (byte)(Integer.parseInt(ipChunks[i]) & 0xff);
            return ip;
        }catch(Exception e){
            e.printStackTrace();
            return new byte[4];
        }
    }

}
