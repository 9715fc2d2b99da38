/*
 * Runs a background thread that listens for JSON commands over UDP on port 8185. Status queries
 * and probes are answered with a JSON reply sent back to the datagram's source address, while
 * control and stop commands are passed on to CastManager or the EventBus. run() opens one
 * non-blocking DatagramChannel and registers it with a Selector. It then loops: it selects, reads
 * one datagram for each readable key, dispatches on the "cmd" field, and repeats until interrupt()
 * clears the running flag. start() sets that flag before the thread is launched.
 */
package com.ixtavik.bj60Box.base;

import android.content.Context;
import android.util.Log;

import com.ixtavik.bj60Box.core.CastManager;
import com.ixtavik.bj60Box.event.FullScreenEvent;
import com.ixtavik.bj60Box.util.DataUtil;
import com.ixtavik.bj60Box.util.SharedPreferenceHelper;
import com.ixtavik.bj60Box.util.UtilTool;
import com.ixtavik.cbox.module.MediaChannel;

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

public class QueryStatusService extends Thread{
    private  static  final  String TAG = "QueryStatusService";
    /**
     * Controls the receive loop; start() sets it to true and interrupt() clears it.
     */
    private boolean running = true;
    private Context context;
 //   用于获取mac地址
 private static final String wlan0AddressMac = "/sys/class/net/wlan0/address";

    public QueryStatusService(Context context) {
        this.context = context;
    }

    @Override
    public synchronized void start() {
        running = true;
        super.start();
    }
    @Override
    public void run() {
        Selector sltor = null;
        int udpPort =8185;
        try
        {
            // A failure during setup is only logged, and the loop below still starts; it checks
            // sltor for null before calling select().
            DatagramChannel datagramChannel = DatagramChannel.open(); //open a datagram channel
            DatagramSocket datagramSocket = datagramChannel.socket();
            datagramChannel.configureBlocking(false); //set the blocking mode to nonblocking
            // InetSocketAddress with only a port binds the wildcard address, so senders can reach
            // the service through any of the device's interfaces.
            datagramSocket.bind(new InetSocketAddress(udpPort)); //bind a address and by socket;
            Log.d(TAG, "run: QueryStatusService !");
            sltor = Selector.open();
            datagramChannel.register(sltor, SelectionKey.OP_READ);
        }
        catch(Exception e){
            Log.d(TAG, "run: QueryStatusService error!");
            e.printStackTrace();
        }
        while (running) {
            try
            {
                int count=0;
                if(sltor!=null)
                    count = sltor.select();
                if(count>0) {
                    /**
                     * 当返回值大于0的时候，调用selectedKeys方法返回的key集合
                     */
                    Set set = sltor.selectedKeys();
                    Iterator iter = set.iterator();
                    /**
                     * 移除其中的任何一个元素
                     */
                    while (iter.hasNext()) {
                        SelectionKey key = (SelectionKey) iter.next();
                        // The selector never clears its selected-key set by itself, so each key is
                        // removed here to keep it from being handled again after the next
                        // select().
                        iter.remove();
                        /**
                         * 判断key中是否有我们需要的IO操作，这里是读
                         */
                        if (key.isReadable()) {
                            JSONObject query_castJsonObject = null;

                            // Each datagram gets a fresh 1024-byte buffer, and receive() discards
                            // any bytes beyond that, so a longer request arrives cut short and
                            // fails the JSON parse below.
                            ByteBuffer byteBuffer = ByteBuffer.allocate(1024);
                            DatagramChannel channel = (DatagramChannel)key.channel();
                            byteBuffer.clear();
                            SocketAddress socketAddress = channel.receive(byteBuffer);
                            // flip() sets the limit to the number of bytes received, so decoding
                            // reads only this datagram.
                            byteBuffer.flip();
                            CharBuffer charBuffer =  Charset.defaultCharset().decode(byteBuffer);

                            // Malformed JSON or a missing "cmd" throws here; the catch at the
                            // bottom of the loop drops that packet and the loop goes on.
                            JSONObject  jsonObject = new JSONObject(charBuffer.toString());

                            MediaChannel mediaChannel = null;
                            //获取 SenderIp
                            String cmd = jsonObject.getString("cmd");
                            String IP = null;
                            // mediaChannel stays null unless a SenderIp is given and CastManager
                            // returns a channel for that IP.
                            if(!jsonObject.isNull("SenderIp")) {
                                IP = jsonObject.getString("SenderIp");
                                mediaChannel = CastManager.getMgr().queryfromIP(jsonObject.getString("SenderIp"));
                            }
                            Log.i(TAG,"get some :" + cmd +" IP :" + IP);
                            switch (cmd){
                                case "query_cast_status":
                                    // Both branches echo SenderIp and SessionType from the request
                                    // and add ScreenStatus for the IP; they differ only in status,
                                    // which is "1" with no channel and "0" with one.
                                    query_castJsonObject = new JSONObject();
                                    /**
                                     *   mediaChannel is null 代表该IP可以投屏
                                     *
                                     * {
                                     "cmd":"query_cast_status_rsp",
                                     "SenderIp":"192.168.1.2",
                                     "SessionType":1,
                                     "status":"1",
                                     "ScreenStatus":"0"
                                     }
                                     */
                                    if(mediaChannel == null) {
                                        query_castJsonObject.put("cmd", "query_cast_status_rsp");
                                        query_castJsonObject.put("SenderIp", jsonObject.get("SenderIp"));
                                        query_castJsonObject.put("SessionType", jsonObject.get("SessionType"));
                                        query_castJsonObject.put("status", "1");
                                        query_castJsonObject.put("ScreenStatus", "" + CastManager.getMgr().queryFullstatue(IP));
                                    }else {
                                        query_castJsonObject.put("cmd", "query_cast_status_rsp");
                                        query_castJsonObject.put("SenderIp", jsonObject.get("SenderIp"));
                                        query_castJsonObject.put("SessionType", jsonObject.get("SessionType"));
                                        query_castJsonObject.put("status", "0");
                                        query_castJsonObject.put("ScreenStatus", "" + CastManager.getMgr().queryFullstatue(IP));
                                    }
                                    ByteBuffer buffer_resp =  Charset.defaultCharset().encode(query_castJsonObject.toString());
                                    // The reply goes to the source address reported by receive(),
                                    // not to the SenderIp named in the request.
                                    channel.send(buffer_resp,socketAddress);
                                    break;
                                case "probe":
                                    {
                                        /**
                                         * {"cmd":"probe_rsp",
                                         *   "DeviceId":"xxxxxxxxxxxx",
                                         *   "DeviceName":"myBJ60",
                                         *  "DeviceIPList":["192.168.2.233"]}
                                         */
                                        JSONObject probe_castJsonObject = new JSONObject();
                                        // The IP list puts eth0 first and then wlan0 when both
                                        // exist, puts wlan0 at index 0 when it is the only one,
                                        // and stays empty when both are null.
                                        JSONArray probe_castJsonArray = new JSONArray();
                                        String name = SharedPreferenceHelper.getInstance().getDeviceName(context);
                                        // Index 0 of the returned array is used as the eth0
                                        // address and index 1 as the wlan0 address; either may be
                                        // null.
                                        String ip_array[] = UtilTool.getInstance().checkNetworkConnection(context);
                                        String eth0_ip = ip_array[0];
                                        String wlan0_ip = ip_array[1];
                                        if(eth0_ip!=null){
                                            probe_castJsonArray.put(0,eth0_ip);
                                            if(wlan0_ip!=null){
                                                probe_castJsonArray.put(1,wlan0_ip);
                                            }
                                        }
                                        else if(wlan0_ip!=null){
                                            probe_castJsonArray.put(0,wlan0_ip);
                                        }

                                        probe_castJsonObject.put("cmd","probe_rsp");
                                        probe_castJsonObject.put("DeviceId", DataUtil.getMacAdds());
                                        probe_castJsonObject.put("DeviceName",name);
                                        probe_castJsonObject.put("DeviceIPList",probe_castJsonArray);
                                        ByteBuffer buffer_probe =  Charset.defaultCharset().encode(probe_castJsonObject.toString());
                                        channel.send(buffer_probe,socketAddress);
                                    }
                                    break;
                                case "ctrl_cast":
                                    /**
                                     * {
                                     "cmd" : "ctrl_cast",
                                     "DeviceId" : "xxxxxxxxxxxx",
                                     "SenderIp":"192.168.1.2",
                                     "SessionType":1,
                                     "CtrlType": 2
                                     }
                                     */
                                  EventBus.getDefault().post(new FullScreenEvent(CastManager.getMgr().queryfromIP(IP).getChannelId(),jsonObject.getInt("CtrlType")));
                                    break;
                                case "stop_cast":
                                    {
                                        // stop_cast sends no reply; it only kicks out the sender's
                                        // channel when one was found, and does nothing otherwise.
                                        if(mediaChannel != null){
                                            CastManager.getMgr().kickout(mediaChannel);
                                        }
                                        /**
                                         * {
                                         "cmd" : "stop_cast",
                                         "DeviceId" : "xxxxxxxxxxxx"
                                         }
                                         */
                                    }
                                    break;
                                default:
                                    break;
                            }


                        }
                    }
                }
            }

            catch(Exception e1)
            {
                // A failure while handling one packet is only printed, so a single bad datagram
                // does not end the loop.
                e1.printStackTrace();
            }
        }
    }
    /**
     * The flag is cleared before the interrupt, so when select() wakes, the while check exits
     * instead of selecting again.
     */
    public void interrupt() {
        running = false;
        super.interrupt();
    }

}
