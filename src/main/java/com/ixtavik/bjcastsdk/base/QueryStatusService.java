/*
 * Thread that listens on UDP port 8185 for JSON commands keyed by "cmd" and answers senders on the
 * same socket. query_cast_status reports whether a channel exists for the given SenderIp, along
 * with its full-screen state. probe replies with the device id, name, feature flags and the
 * Ethernet and Wi-Fi addresses. stop_cast kicks out the sender's channel, and ctrl_cast posts a
 * FullScreenEvent. interrupt clears the running flag and makes a blocked select return, after
 * which the selector and channel are closed.
 */
package com.ixtavik.bjcastsdk.base;

import android.content.Context;

import com.ixtavik.bjcastsdk.BJCastSdk;
import com.ixtavik.bjcastsdk.core.CastManager;
import com.ixtavik.bjcastsdk.event.FullScreenEvent;
import com.ixtavik.bjcastsdk.util.DataUtil;
import com.ixtavik.bjcastsdk.util.UtilTool;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.util.Log;

import java.io.Closeable;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 查询投屏状态
 */

public class QueryStatusService extends Thread {
    /**
     * Cleared by interrupt; the loop checks it only between select calls.
     */
    private boolean running = true;
    private static final String TAG = "QueryStatusService";
    private Context context;
    /**
     * Feature bits OR-ed into the probe reply's ft field, giving 3.
     */
    private static final int SUPPORT_BJCASTV2_HEARTFLAG = 1;
    private static final int SUPPORT_BJCASTV2_SUPPORT_MACIFAMEREQ = 2;
    private static final String wlan0AddressMac = "/sys/class/net/wlan0/address";


    public QueryStatusService(Context context) {
        this.context = context;

    }

    /**
     * Resets running so that an interrupt before start does not stop the loop at once.
     */
    @Override
    public synchronized void start() {
        running = true;
        super.start();
    }

    @Override
    public void run() {
        Selector selector = null;
        DatagramChannel serverChannel = null;
        try {
            serverChannel = DatagramChannel.open();
            DatagramSocket ds = serverChannel.socket();
            // Non-blocking mode is required before the channel can be registered with a selector.
            serverChannel.configureBlocking(false);
            ds.bind(new InetSocketAddress(8185));

            Log.d(TAG, "run: QueryStatusService !");

            selector = Selector.open();
            serverChannel.register(selector, SelectionKey.OP_READ);

        } catch (Exception e) {
            // If binding or setup fails, resources are closed and the thread ends without serving.
            Log.d(TAG, "run: QueryStatusService error!");
            e.printStackTrace();
            closeQuietly(selector);
            closeQuietly(serverChannel);
            return;
        }

        while (this.running) {

            try {
                // selector is non-null here because setup returns on failure, so this blocks until
                // a datagram arrives or the thread is interrupted.
                int num = (selector != null) ? selector.select() : 0;

                if (num > 0) {
                    DatagramChannel dc;
                    ByteBuffer buf;
                    Set<SelectionKey> keys = selector.selectedKeys();
                    Iterator<SelectionKey> iter = keys.iterator();

                    while (iter.hasNext()) {
                        SelectionKey key = iter.next();
                        // Selected keys must be removed by hand, or the same key would be handled
                        // again on the next select.
                        iter.remove();
                        if (key.isReadable()) {

                            // A fresh 1024-byte buffer is used for each datagram, and receive
                            // drops any bytes that do not fit.
                            buf = ByteBuffer.allocate(1024);
                            dc = (DatagramChannel) key.channel();
                            buf.clear();
                            SocketAddress from = dc.receive(buf);

                            // Flip sets the limit to the received length so that only those bytes
                            // are decoded.
                            buf.flip();
                            Charset charset = Charset.defaultCharset();
                            CharBuffer charBuf = charset.decode(buf);
                            // Malformed JSON or a missing cmd throws and is caught below, which
                            // drops the datagram but keeps the loop alive.
                            JSONObject jo = new JSONObject(charBuf.toString());
                            String command = jo.getString("cmd");

                            String senderIp=null;
                            MediaChannel channel=null;
                            // A channel is looked up only when SenderIp is present and non-null;
                            // otherwise channel stays null.
                            if (!jo.isNull("SenderIp")) {
                                senderIp=jo.getString("SenderIp");
                                channel = CastManager.getMgr().queryChannelByIp(jo.getString("SenderIp"));


                            }

                            Log.i(TAG, "get some :" + command + " IP :" + senderIp);

                            String DeviceId = null;

                            int index = -1;
                            // Commands are mapped to an index first; an unknown command leaves -1,
                            // matches no case below and is ignored.
                            switch (command) {
                                case "query_cast_status":
                                    index = 1;
                                    break;
                                case "probe":
                                    index = 2;
                                    break;

                                case "ctrl_cast":
                                    index = 3;
                                    break;
                                case "stop_cast":
                                    index = 0;
                                    break;
                            }


                            switch (index) {
                                case 0:
                                    if (channel != null) {
                                        CastManager.getMgr().kickOut(channel);
                                    }
                                    break;
                                case 1:

                                    JSONObject answer = new JSONObject();
                                    // status is "1" when no channel exists for the sender and "0"
                                    // when one does; the two branches otherwise build the same
                                    // reply.
                                    if (channel == null) {
                                        answer.put("cmd", "query_cast_status_rsp"); //查询回复
                                        answer.put("SenderIp", jo.get("SenderIp"));     //手机ip
                                        answer.put("SessionType", jo.get("SessionType"));
                                        answer.put("status", "1");
                                        answer.put("ScreenStatus", CastManager.getMgr().queryFullStatue(senderIp) + "");
                                    } else {
                                        answer.put("cmd", "query_cast_status_rsp"); //查询回复
                                        answer.put("SenderIp", jo.get("SenderIp"));     //手机ip
                                        answer.put("SessionType", jo.get("SessionType"));
                                        answer.put("status", "0");
                                        answer.put("ScreenStatus", CastManager.getMgr().queryFullStatue(senderIp) + "");
                                    }
                                    // The reply is encoded with the platform default charset, the
                                    // same one used to decode requests, and sent back to the
                                    // datagram's source address.
                                    ByteBuffer answerBuffer = Charset.defaultCharset().encode((answer.toString()));

                                    (dc).send(answerBuffer, from);
                                    break;
                                case 2:
                                    answer = new JSONObject();
                                    JSONArray jsonArray = new JSONArray();

                                    String[] network = (UtilTool.getInstance().getEthernetAndWifiIps(context));
                                    String ethIp = network[0];
                                    String wIp = network[1];

                                    // Ethernet goes first when present. E.g. with only a Wi-Fi
                                    // address the list holds just that one entry, and with neither
                                    // it is empty.
                                    if (ethIp != null) {
                                        jsonArray.put(0, ethIp);
                                        if (wIp != null) {
                                            jsonArray.put(1, wIp);
                                        }

                                    } else if (wIp != null) {
                                        jsonArray.put(0, wIp);
                                    }

                                    answer.put("cmd", "probe_rsp");
                                    DeviceId = DataUtil.getMac(context);
                                    answer.put("DeviceId", DeviceId);
                                    answer.put("DeviceName", BJCastSdk.getInstance().getConfigurations().getDeviceName());
                                    answer.put("ft", SUPPORT_BJCASTV2_HEARTFLAG | SUPPORT_BJCASTV2_SUPPORT_MACIFAMEREQ);
                                    answer.put("DeviceIPList", jsonArray);
                                    answerBuffer = Charset.defaultCharset().encode((answer.toString()));
                                    (dc).send(answerBuffer, from);
                                    break;
                                case 3:
                                    // The event carries the sender's channel id and the CtrlType
                                    // value from the request.
                                    EventBus.getDefault().post(
                                            new FullScreenEvent(CastManager.getMgr().queryChannelByIp(senderIp).getChannelId(),
                                                    jo.getInt("CtrlType")));

                            }


                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while handling one datagram is only printed, so one bad request does
                // not stop the service.
                e.printStackTrace();
            }


        }
        // Reached once running is false; closing the selector and channel frees port 8185.
        closeQuietly(selector);
        closeQuietly(serverChannel);
    }

    /**
     * Null-tolerant close that prints failures rather than passing them on, used both on setup
     * failure and at shutdown.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void interrupt() {
        // The flag is cleared before interrupting, so when select returns, the loop condition sees
        // false and exits.
        this.running = false;
        super.interrupt();
    }


}
