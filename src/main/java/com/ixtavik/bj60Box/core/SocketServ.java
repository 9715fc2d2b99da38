/*
 * Connects the device to a cast server in two stages: a configuration fetch over HTTPS, then a
 * WebSocket session that logs in and keeps re-registering. startCastPinMode builds both addresses
 * and sends the configuration request; a code-0 reply with DeviceRegPeriod stores the period and
 * opens the socket, while a failure or nonzero code retries a minute later. On connect a login
 * request goes out, its login_rsp starts the registration timer, and reg_rsp replies are broadcast
 * over EventBus. The socket, HTTP and timer callbacks share wsStarted, the timer fields and the
 * retry thread, which cancelCastPinMode tears down.
 */
package com.ixtavik.bj60Box.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ixtavik.bj60Box.event.ActiveStateEvent;
import com.ixtavik.bj60Box.event.ConfFailedEvent;
import com.ixtavik.bj60Box.event.ConfSuccessEvent;
import com.ixtavik.bj60Box.event.RefreshDeviceCodeEvent;
import com.ixtavik.bj60Box.event.WallPagerChangeEvent;
import com.ixtavik.bj60Box.event.WebSocketDisConEvent;
import com.ixtavik.bj60Box.event.WebSocketOnConEvent;
import com.ixtavik.bj60Box.io.HttpCallback;
import com.ixtavik.bj60Box.io.okhttp.BabeOkHttp;
import com.ixtavik.bj60Box.log.DLog;
import com.ixtavik.bj60Box.util.DataUtil;
import com.ixtavik.bj60Box.websocket.GlobalData;
import com.ixtavik.bj60Box.websocket.client.WebSocketClient;
import com.ixtavik.bj60Box.websocket.core.ISocketClient;
import com.ixtavik.bj60Box.websocket.core.SocketClientListener;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketServ {
    private static final String TAG = SocketServ.class.getSimpleName();
    private static final String Conf_Tag = "Conf_Tag";

    /**
     * Shared holder for the login, register, unregister and notify models, the token and the
     * registration period; the requests and replies below read and write it.
     */
    protected GlobalData globalData = GlobalData.getDefault();
    /**
     * Read once in the constructor from cast_mode_key, defaulting to 1; only mode 0 clears the
     * device code and announces a disconnect.
     */
    protected int mode;

    //websocket
    protected ISocketClient wsClient;
    /**
     * Set when startCastPinMode begins and cleared by cancelCastPinMode or a failed configuration
     * request; while true it keeps startCastPinMode from building a second client.
     */
    protected boolean wsStarted = false;

    //pin码ws, 心跳计时器
    protected Timer pingTimer;
    protected TimerTask task;

    protected Context context;

    protected SharedPreferences sharedPreferences;
    //Http请求
    protected BabeOkHttp httpClient;

    protected String confUrl;

    /**
     * Holds only the latest retry thread from reSendConfReq, and only that one is interrupted on
     * cancel.
     */
    protected Thread delayRepeateThread;

    //ws回调
    protected SocketClientListener socketClientListener = new SocketClientListener() {

        // Login goes out as soon as the socket opens; the token from its reply is what later
        // registration requests carry.
        @Override
        public void onConnected(ISocketClient client, Map<String, List<String>> responseHeaders) throws Exception {
            DLog.d(TAG, "onConnected");
            EventBus.getDefault().post(new WebSocketOnConEvent());
            wsClient.sendMsg(globalData.getLoginModel().toReq());
        }

        @Override
        public boolean onDisconnected(ISocketClient client) throws Exception {
            stopPing();
            // Ping is stopped in every mode; only mode 0 clears the device code and posts the
            // disconnect event, returning true, while other modes return false and post nothing.
            if (mode == 0) {
                globalData.getRegisterModel().setDeviceCode(null); //重置deviceCode
                EventBus.getDefault().post(new WebSocketDisConEvent());
                return true;
            }

            return false;
        }

        @Override
        public void onTextMessage(ISocketClient client, String message) throws Exception {
            try {
                JSONObject obj = new JSONObject(message);
                String cmd = obj.optString("cmd");
                // Messages are dispatched on their cmd field; a missing or unknown cmd matches no
                // case and is ignored, as is text that isn't JSON.
                switch (cmd) {
                    case "login_rsp":
                        globalData.getLoginModel().parseRsp(message);
                        globalData.setToken(globalData.getLoginModel());
                        // Each login reply starts the registration timer, which with a nonzero
                        // period sends the first registration at once.
                        startPing();
                        break;
                    case "notify_reg":
                        globalData.getNotifyModel().parseRsp(message);
                        // A server notification triggers an immediate registration outside the
                        // timer schedule.
                        toRegistToWs();
                        break;
                    case "reg_rsp":
                        globalData.getRegisterModel().parseRsp(message);
                        globalData.setToken(globalData.getRegisterModel());
                        DLog.d(TAG, "devicecode: " + globalData.getRegisterModel().getDeviceCode());
                        EventBus.getDefault().post(new RefreshDeviceCodeEvent());
                        // The active-state event carries the expiry date, state and remaining date
                        // as GlobalData holds them after the token was set from this reply.
                        EventBus.getDefault().post(new ActiveStateEvent(globalData.getExpiredDate(),
                                globalData.getActiveState(), globalData.getRemainDate()));
                        break;
                }
            } catch (JSONException e) {
            }
        }
    };

    //http callback
    protected HttpCallback httpCallback = new HttpCallback<JSONObject>() {
        // Only the configuration request, identified by Conf_Tag passed as getReq's first
        // argument, is handled; other URLs are ignored.
        @Override
        public void onFailure(String url, int respCode, String err) {
            if (url.equals(Conf_Tag)) {
                DLog.d(TAG, "req on failed");
                EventBus.getDefault().post(new ConfFailedEvent());
                // Clearing wsStarted makes isStarted report false while the retry waits, and lets
                // startCastPinMode run again.
                wsStarted = false;
                reSendConfReq();
            }
        }

        @Override
        public void onSuccess(String url, int respCode, String resp, JSONObject result) {
            if (url.equals(Conf_Tag)) {
                DLog.d(TAG, "req on success");
                EventBus.getDefault().post(new ConfSuccessEvent());
                try {
                    int code = result.getInt("code");
                    // A nonzero code gets the same one-minute retry as a transport failure; a code
                    // of 0 with no data object does nothing more.
                    if (code == 0) {
                        JSONObject obj = result.optJSONObject("data");
                        if (obj != null) {
                            // The socket is opened only when the reply supplies DeviceRegPeriod,
                            // so a code-0 reply without it leaves the device offline with no
                            // retry.
                            if (obj.has("DeviceRegPeriod")) {
                                globalData.setDeviceRegPeriod(obj.getInt("DeviceRegPeriod")); //设置返回的心跳周期
                                wsClient.connect(); //不通过心跳连接
                            }

                            if (obj.has("WallpaperUrl")) {
                                String backImage = sharedPreferences.getString("background_image", null);
                                String wallUrl = obj.getString("WallpaperUrl");
                                // The wallpaper is saved and announced only when the URL is
                                // non-empty and differs from the stored one, so repeated replies
                                // with the same URL post no event; commit writes synchronously
                                // before the event goes out.
                                if (!TextUtils.isEmpty(wallUrl) && !wallUrl.equals(backImage)) {
                                    DLog.d(TAG, "wall pager change " + wallUrl);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("background_image", wallUrl);
                                    editor.commit();
                                    EventBus.getDefault().post(new WallPagerChangeEvent(wallUrl));
                                }
                            }
                        }

                    } else {
                        reSendConfReq();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public SocketServ(Context context) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        // Mode is fixed for the object's life; a changed preference takes effect only in a new
        // instance.
        mode = sharedPreferences.getInt("cast_mode_key", 1);
    }

    public boolean isStarted() {
        return wsStarted;
    }

    public void startCastPinMode() {
        // Repeated calls while started do nothing, so each start builds one client and sends one
        // configuration request.
        if (!wsStarted) {
            wsStarted = true;

            String serverAddress = sharedPreferences.getString("cast_server_key", GlobalData.Server_Default);
            int Port = sharedPreferences.getInt("cast_port_key", 8080);
            StringBuffer uri = new StringBuffer();
            uri.append("ws://");
            uri.append(serverAddress);
            if (Port > 0) {
                uri.append(":" + Port);
            }
            uri.append("/ws");
            wsClient = new WebSocketClient(socketClientListener, uri.toString(), 5000);

            StringBuffer confUri = new StringBuffer();
            confUri.append("https://");
            confUri.append(serverAddress);
            confUri.append("/bjcast/v1/conf?device_type=0");
            confUrl = confUri.toString();

            try {
                // The certificate is installed before the builder runs; if the asset can't be read
                // the error is printed and the client is built anyway.
                BabeOkHttp.setTrustrCertificates(context.getAssets().open("bijiecer.pem"));
            } catch (IOException e) {
                e.printStackTrace();
            }
            httpClient = (BabeOkHttp) BabeOkHttp.builder();
            sendConfRequest();
        }
    }

    protected void sendConfRequest() {
        // The same callback serves the first request and every retry.
        httpClient.getReq(Conf_Tag, confUrl, httpCallback);
    }

    protected void reSendConfReq() {
        // Each call starts a new thread that waits 60 seconds and resends. cancelCastPinMode
        // interrupts it, and an interrupted wait skips the resend.
        delayRepeateThread = new Thread(new Runnable() {
            public void run() {

                try {
                    Thread.sleep(1000 * 60);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }

                sendConfRequest();
            }
        });
        delayRepeateThread.start();
    }

    public void cancelCastPinMode() {
        // Interrupting the pending retry makes its sleep throw, so that retry sends no
        // configuration request.
        if (delayRepeateThread != null) {
            delayRepeateThread.interrupt();
            delayRepeateThread = null;
        }
        if (wsStarted) {
            stopPing();
            wsStarted = false;
            // Disconnect is sent only while connected; a socket still connecting or already closed
            // is left as it is.
            if (wsClient.getConnectStatus() == ISocketClient.ConnectStatus.CONNECT_SUCCESS) {
                wsClient.disconnect(); //断开连接
            }
        }
    }

    protected void startPing() {
        // A period of 0 means none was received, and no timer is created.
        if (globalData.getDeviceRegPeriod() != 0) {
            pingTimer = new Timer();
            task = new TimerTask() {
                @Override
                public void run() {
                    toRegistToWs();
                }
            };

            // Period is in seconds: DeviceRegPeriod 30 gives a registration immediately and then
            // one every 30000 ms on the timer's own thread.
            pingTimer.schedule(task, 0, globalData.getDeviceRegPeriod() * 1000);
        }
    }

    protected void stopPing() {
        DLog.d(TAG, "stop ping pong");
        // Both fields are nulled, so a second call, such as cancel after a disconnect, finds
        // nothing to cancel.
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (pingTimer != null) {
            pingTimer.cancel();
            pingTimer = null;
        }
    }

    public void toRegistToWs() {
        // Called from the timer thread and the message callback; nothing is sent unless connected,
        // so timer ticks while offline are dropped.
        if (wsClient.getConnectStatus() == ISocketClient.ConnectStatus.CONNECT_SUCCESS) {
            // IP list and token are refreshed on every send, so a new address or a token from a
            // later login_rsp or reg_rsp goes out with the next registration.
            globalData.getRegisterModel().setIpList(DataUtil.getIps());
            globalData.getRegisterModel().setToken(globalData.getToken());
            wsClient.sendMsg(globalData.getRegisterModel().toReq()); //向服务器注册
        }
    }

    /**
     * 注销注册到服务器, 如果不在线则不做任何操作
     */
    public void toUnRegisterToWs() {
        if (wsClient.getConnectStatus() == ISocketClient.ConnectStatus.CONNECT_SUCCESS) {
            globalData.getUnRegisterModel().setToken(globalData.getToken());
            wsClient.sendMsg(globalData.getUnRegisterModel().toReq()); //向服务器注销
        }
    }
}
