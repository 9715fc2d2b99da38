/*
 * init starts one thread that runs serve(). serve opens the multicast socket, joins the group on
 * each usable IPv4 interface and announces. It then loops on a short receive timeout, so that it
 * can check the running flag and the re-announce timer between datagrams. fini clears the flag and
 * joins the thread. The thread then sends byebye, leaves the groups and closes the socket. The
 * running flag and the thread field are the only state shared with callers. Each LOCATION is built
 * from an IPv4 address found through Utils for the interface or the peer in question.
 */
package com.ixtavik.googlecast.ssdp;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

/**
 * SSDP side of DIAL discovery for the Google Cast receiver: listens on 239.255.255.250:1900,
 * answers M-SEARCH for the DIAL device and service (and ssdp:all, upnp:rootdevice, our uuid),
 * and announces ssdp:alive on start and every ANNOUNCE_INTERVAL_MS, ssdp:byebye on stop.
 * LOCATION points at the receiver's device description on the Cast HTTP port 8008, as each
 * interface sees it. All socket work runs on the service's own thread.
 */
public class SSDPService {
    public static final String TAG = "SSDPService";

    private static final String SSDP_ADDRESS = "239.255.255.250";
    private static final int SSDP_PORT = 1900;
    private static final String DIAL_DEVICE_TYPE = "urn:dial-multiscreen-org:device:dial:1";
    private static final String DIAL_SERVICE_TYPE = "urn:dial-multiscreen-org:service:dial:1";
    private static final String ROOT_DEVICE = "upnp:rootdevice";
    private static final int DIAL_HTTP_PORT = 8008;
    private static final String DEVICE_DESC_PATH = "/ssdp/device-desc.xml";
    /**
     * Adverts live for 1800 s and are re-sent every 600 s, so a listener's cache is refreshed
     * about three times before it would expire.
     */
    private static final int MAX_AGE_SEC = 1800;
    private static final long ANNOUNCE_INTERVAL_MS = 600 * 1000L;
    /**
     * Bounds how long the loop can go without seeing running turn false, so fini usually returns
     * within about half a second plus the byebye sends.
     */
    private static final int RECEIVE_TIMEOUT_MS = 500;

    private final String uuid;
    private final String server;
    /**
     * Volatile because fini writes it on the caller's thread and the service thread reads it in
     * its loop.
     */
    private volatile boolean running;
    /**
     * Guarded by this object's monitor; null while stopped.
     */
    private Thread thread;

    public SSDPService(String uuid) {
        this.uuid = uuid;
        this.server = "Android/" + Build.VERSION.RELEASE + " UPnP/1.1 DIAL/1.7";
    }

    /**
     * Starts the service thread; it returns at once, socket errors are logged by the thread.
     */
    public void init() {
        synchronized (this) {
            // A second init while a thread is set does nothing; after fini the field is null
            // again, so init starts a fresh thread.
            if (thread != null) {
                return;
            }
            running = true;
            thread = new Thread(this::serve, "SSDPService");
            thread.start();
        }
    }

    /**
     * Stops the thread, which sends ssdp:byebye and closes its socket before this returns.
     */
    public void fini() {
        Thread t;
        synchronized (this) {
            t = thread;
            thread = null;
            running = false;
        }
        // The join waits outside the monitor for the thread to send byebye and close its socket.
        if (t != null) {
            try {
                t.join();
            } catch (InterruptedException e) {
                // Keeps the caller's interrupt status; in that case fini may return before the
                // thread has finished.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void serve() {
        InetAddress group;
        MulticastSocket socket;
        try {
            group = InetAddress.getByName(SSDP_ADDRESS);
            // If the socket cannot be opened, the thread ends without announcing, but the thread
            // field stays set, so a later init does nothing until fini has run.
            socket = new MulticastSocket(SSDP_PORT);
            socket.setSoTimeout(RECEIVE_TIMEOUT_MS);
            socket.setTimeToLive(4);
        } catch (IOException e) {
            Log.e(TAG, "open ssdp socket failed: " + e);
            return;
        }
        // Only interfaces actually joined are left again at shutdown.
        List<NetworkInterface> joined = new ArrayList<>();
        for (NetworkInterface ni : multicastInterfaces()) {
            try {
                // Joins per interface so that searches arrive on every IPv4 interface; a failure
                // skips only that interface.
                socket.joinGroup(new InetSocketAddress(group, SSDP_PORT), ni);
                joined.add(ni);
            } catch (IOException e) {
                Log.w(TAG, "join ssdp group on " + ni.getName() + " failed: " + e);
            }
        }
        Log.i(TAG, "ssdp started uuid:" + uuid + " interfaces:" + joined.size());

        // Called before each announce round, and again from onSearch when no local address is
        // found.
        Utils.catchAllActiveNetworkInterface();
        announce(socket, group, "ssdp:alive");
        long lastAnnounce = System.currentTimeMillis();

        byte[] buf = new byte[2048];
        while (running) {
            // Checked once per loop pass; because receive returns at least every 500 ms, a
            // re-announce is late by at most about that much.
            if (System.currentTimeMillis() - lastAnnounce >= ANNOUNCE_INTERVAL_MS) {
                Utils.catchAllActiveNetworkInterface();
                announce(socket, group, "ssdp:alive");
                lastAnnounce = System.currentTimeMillis();
            }
            // A new packet is made each time because receive shrinks the packet's length to the
            // datagram received.
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException e) {
                // A timeout only sends control back to the running and timer checks.
                continue;
            } catch (IOException e) {
                Log.e(TAG, "ssdp receive failed: " + e);
                // Any other socket error ends the loop, but byebye and close still follow.
                break;
            }
            // Only the bytes actually received are decoded; a datagram longer than 2048 bytes is
            // cut short.
            String msg = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8);
            // NOTIFY messages and responses from other devices are ignored.
            if (msg.startsWith("M-SEARCH")) {
                onSearch(socket, msg, packet.getAddress(), packet.getPort());
            }
        }

        announce(socket, group, "ssdp:byebye");
        for (NetworkInterface ni : joined) {
            try {
                socket.leaveGroup(new InetSocketAddress(group, SSDP_PORT), ni);
            } catch (IOException e) {
                // closing the socket leaves the group anyway
            }
        }
        socket.close();
        Log.i(TAG, "ssdp stopped uuid:" + uuid);
    }

    /**
     * Answers a discovery request with one unicast response per matching search target.
     */
    private void onSearch(MulticastSocket socket, String msg, InetAddress from, int port) {
        String man = header(msg, "MAN");
        String st = header(msg, "ST");
        // The quotes of MAN are stripped, so "\"ssdp:discover\"" matches; MX is not read and
        // replies go out at once.
        if (man == null || !man.replace("\"", "").equalsIgnoreCase("ssdp:discover") || st == null) {
            return;
        }
        List<String> targets = new ArrayList<>();
        // ST is compared case-sensitively; ssdp:all produces four responses, any single match
        // produces one.
        if (st.equals("ssdp:all")) {
            targets.add(ROOT_DEVICE);
            targets.add("uuid:" + uuid);
            targets.add(DIAL_DEVICE_TYPE);
            targets.add(DIAL_SERVICE_TYPE);
        } else if (st.equals(ROOT_DEVICE) || st.equals("uuid:" + uuid)
                || st.equals(DIAL_DEVICE_TYPE) || st.equals(DIAL_SERVICE_TYPE)) {
            targets.add(st);
        } else {
            return;
        }
        String localIp = localAddressFor(from);
        if (localIp == null) {
            // If no address is found, the interface lookup is refreshed and tried once more before
            // the search is dropped.
            Utils.catchAllActiveNetworkInterface();
            localIp = localAddressFor(from);
        }
        if (localIp == null) {
            Log.w(TAG, "no local address for ssdp search from " + from.getHostAddress());
            return;
        }
        for (String target : targets) {
            String rsp = "HTTP/1.1 200 OK\r\n" +
                    "CACHE-CONTROL: max-age=" + MAX_AGE_SEC + "\r\n" +
                    "EXT:\r\n" +
                    "LOCATION: " + location(localIp) + "\r\n" +
                    "SERVER: " + server + "\r\n" +
                    "ST: " + target + "\r\n" +
                    "USN: " + usn(target) + "\r\n" +
                    "\r\n";
            // Sent by unicast to the source address and port of the M-SEARCH.
            send(socket, rsp, from, port);
        }
    }

    /**
     * Sends the four notifications (root device, uuid, DIAL device, DIAL service) on every
     * multicast interface, each with that interface's own address in LOCATION.
     */
    private void announce(MulticastSocket socket, InetAddress group, String nts) {
        String[] targets = {ROOT_DEVICE, "uuid:" + uuid, DIAL_DEVICE_TYPE, DIAL_SERVICE_TYPE};
        for (NetworkInterface ni : multicastInterfaces()) {
            String localIp = ipv4Of(ni);
            if (localIp == null) {
                continue;
            }
            try {
                // Picks the outgoing interface so that each NOTIFY carries the address of the
                // interface it leaves by; if this fails, only that interface is skipped.
                socket.setNetworkInterface(ni);
            } catch (SocketException e) {
                Log.w(TAG, "ssdp notify on " + ni.getName() + " failed: " + e);
                continue;
            }
            for (String target : targets) {
                StringBuilder sb = new StringBuilder();
                sb.append("NOTIFY * HTTP/1.1\r\n");
                sb.append("HOST: ").append(SSDP_ADDRESS).append(':').append(SSDP_PORT).append("\r\n");
                // byebye carries only HOST, NT, NTS and USN.
                if (nts.equals("ssdp:alive")) {
                    sb.append("CACHE-CONTROL: max-age=").append(MAX_AGE_SEC).append("\r\n");
                    sb.append("LOCATION: ").append(location(localIp)).append("\r\n");
                    sb.append("SERVER: ").append(server).append("\r\n");
                }
                sb.append("NT: ").append(target).append("\r\n");
                sb.append("NTS: ").append(nts).append("\r\n");
                sb.append("USN: ").append(usn(target)).append("\r\n");
                sb.append("\r\n");
                send(socket, sb.toString(), group, SSDP_PORT);
            }
        }
    }

    private void send(MulticastSocket socket, String msg, InetAddress to, int port) {
        byte[] data = msg.getBytes(StandardCharsets.UTF_8);
        try {
            // A failed send is logged, and the remaining messages are still sent.
            socket.send(new DatagramPacket(data, data.length, to, port));
        } catch (IOException e) {
            Log.w(TAG, "ssdp send to " + to.getHostAddress() + " failed: " + e);
        }
    }

    private String location(String localIp) {
        return "http://" + localIp + ":" + DIAL_HTTP_PORT + DEVICE_DESC_PATH;
    }

    private String usn(String target) {
        // For the target "uuid:X" the USN is the target itself; otherwise it is, for example,
        // "uuid:X::upnp:rootdevice".
        if (target.equals("uuid:" + uuid)) {
            return target;
        }
        return "uuid:" + uuid + "::" + target;
    }

    /**
     * The local IPv4 address on the requester's subnet; the first local IPv4 address when none
     * shares it; null when the interface cache holds none.
     */
    private String localAddressFor(InetAddress peer) {
        String peerIp = peer.getHostAddress();
        String first = null;
        try {
            // Walks every interface, not just the multicast ones, and asks Utils for each one's
            // IPv4 address by name; results containing ':' are skipped as IPv6 text.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                String name = en.nextElement().getName();
                String ip = Utils.getIpV4Address(name);
                if (ip == null || ip.indexOf(':') >= 0) {
                    continue;
                }
                // The first IPv4 address in enumeration order is the fallback when no subnet
                // matches.
                if (first == null) {
                    first = ip;
                }
                String mask = Utils.getSubNetMask(name);
                // The first interface whose mask puts its address and the peer's address in the
                // same segment wins.
                if (mask != null && Utils.checkSameSegment(ip, peerIp, Utils.getIpV4Value(mask))) {
                    return ip;
                }
            }
        } catch (SocketException e) {
            Log.w(TAG, "list interfaces failed: " + e);
        }
        return first;
    }

    private static List<NetworkInterface> multicastInterfaces() {
        List<NetworkInterface> list = new ArrayList<>();
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface ni = en.nextElement();
                // Keeps interfaces that are up, not loopback, multicast-capable and holding an
                // IPv4 address.
                if (ni.isUp() && !ni.isLoopback() && ni.supportsMulticast() && ipv4Of(ni) != null) {
                    list.add(ni);
                }
            }
        } catch (SocketException e) {
            Log.w(TAG, "list interfaces failed: " + e);
        }
        return list;
    }

    private static String ipv4Of(NetworkInterface ni) {
        for (Enumeration<InetAddress> en = ni.getInetAddresses(); en.hasMoreElements(); ) {
            InetAddress addr = en.nextElement();
            // Returns the first non-loopback IPv4 address; null leaves out interfaces that have
            // only IPv6.
            if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                return addr.getHostAddress();
            }
        }
        return null;
    }

    /**
     * Value of a header line of an SSDP message, name matched case-insensitively; null if absent.
     */
    private static String header(String msg, String name) {
        // The colon is part of the prefix, so "ST" does not match an "STX:" line; the request line
        // never matches.
        String prefix = name.toUpperCase(Locale.ROOT) + ":";
        // Splitting on an optional CR also accepts messages with bare LF line ends.
        for (String line : msg.split("\r?\n")) {
            if (line.toUpperCase(Locale.ROOT).startsWith(prefix)) {
                // The first matching line wins; for example, "st: ssdp:all" gives "ssdp:all".
                return line.substring(prefix.length()).trim();
            }
        }
        return null;
    }
}
