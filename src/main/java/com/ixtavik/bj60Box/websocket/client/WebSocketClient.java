/*
 * Wraps nv-websocket-client to open one URI asynchronously, pass connection and text events to a
 * SocketClientListener, and retry after failures. connect builds a fresh socket on each attempt
 * and marks the status CONNECTING, and the inner listener updates the status as events arrive.
 * reconnect schedules connect on a Timer 3 seconds later, but only when a socket exists, is not
 * open and is not already connecting. A connect error, or a disconnect the listener asks to retry,
 * first sleeps 5 seconds on the callback thread.
 */
package com.ixtavik.bj60Box.websocket.client;

import com.ixtavik.bj60Box.log.DLog;
import com.ixtavik.bj60Box.websocket.core.BaseSocketClient;
import com.ixtavik.bj60Box.websocket.core.ISocketClient;
import com.ixtavik.bj60Box.websocket.core.SocketClientListener;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class WebSocketClient extends BaseSocketClient {

    private static final String TAG = WebSocketClient.class.getSimpleName();
    /**
     * Caps how many outgoing frames can be queued before a send has to wait.
     */
    private static final int FRAME_QUEUE_SIZE = 5;
    protected String uri;
    protected WebSocketFactory wsFactory;
    protected WebSocket webSocket;

    public WebSocketClient(SocketClientListener listener) {
        setSocketListener(listener);
    }

    public WebSocketClient(SocketClientListener listener, String uri, int timeout) {
        this(listener);
        this.uri = uri;
        // The timeout is in milliseconds; only the URI constructors create the factory that
        // connect uses.
        wsFactory = new WebSocketFactory().setConnectionTimeout(timeout);
    }

    public WebSocketClient(SocketClientListener listener, String uri) {
        // Uses a default connection timeout of 3000 ms.
        this(listener, uri, 3000);
    }

    @Override
    public void connect() {
        try {
            DLog.i(TAG, "OS. WebSocket start connect " + uri);
            // A new socket is built on each attempt. A missing close frame counts as an error, and
            // connectAsynchronously returns at once, with the outcome reported through
            // NVWebSocketListener.
            webSocket = wsFactory.createSocket(uri)
                    .setFrameQueueSize(FRAME_QUEUE_SIZE)
                    .setMissingCloseFrameAllowed(false)
                    .addListener(new NVWebSocketListener()).connectAsynchronously();
            setConnectStatus(ISocketClient.ConnectStatus.CONNECTING);
        } catch (IOException e) {
            e.printStackTrace();
            // If the socket cannot be created, the code falls back to the timed retry.
            reconnect();
        }
    }

    @Override
    public void disconnect() {
        DLog.i(TAG, "OS. WebSocket disconnect");
        if (webSocket != null) {
            webSocket.disconnect();
        }
        // The status is set to disconnected whether or not a socket exists.
        setConnectStatus(ISocketClient.ConnectStatus.CONNECT_DISCONNECT);

    }

    protected TimerTask reConTask;
    protected Timer reConTimer;

    @Override
    public void reconnect() {
        DLog.i(TAG, "OS. WebSocket reconnect");
        // The CONNECTING check stops a second attempt from being stacked while one is pending, and
        // the isOpen check skips the retry when already connected.
        if (webSocket != null && !webSocket.isOpen()
                && getConnectStatus() != ISocketClient.ConnectStatus.CONNECTING) {

            reConTimer = new Timer();
            reConTask = new TimerTask() {
                @Override
                public void run() {
                    connect();
                }
            };
            // After 3000 ms, connect runs on the Timer's thread, and a new Timer is created for
            // each retry.
            reConTimer.schedule(reConTask, 3000);
        }
    }


    @Override
    public void sendMsg(String jsonMsg) {
        DLog.i(TAG, "OS. WebSocket send: " + jsonMsg);
        // Needs connect to have created the socket first; sendText only queues the frame for
        // sending.
        webSocket.sendText(jsonMsg);
    }


    class NVWebSocketListener extends WebSocketAdapter {
        @Override
        public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
            super.onConnected(websocket, headers);
            DLog.i(TAG, "OS. WebSocket onConnected");
            // The status is set before the listener is called, so the listener sees
            // CONNECT_SUCCESS.
            setConnectStatus(ISocketClient.ConnectStatus.CONNECT_SUCCESS);
            if (listener != null) {
                listener.onConnected(WebSocketClient.this, headers);
            }
        }

        @Override
        public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {
            super.onConnectError(websocket, exception);
            DLog.i(TAG, "OS. WebSocket onConnectError: " + exception.toString());
            setConnectStatus(ISocketClient.ConnectStatus.CONNECT_FAIL);
            //reconnect
            Thread.sleep(5000);
            reconnect();
        }


        @Override
        public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
            super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
            DLog.i(TAG, "OS. WebSocket onDisconnected");
            setConnectStatus(ISocketClient.ConnectStatus.CONNECT_DISCONNECT);
            if (listener != null) {
                // The listener decides whether to retry; with no listener there is never a
                // reconnect after a disconnect.
                boolean reconnect = listener.onDisconnected(WebSocketClient.this);
                if (reconnect) {
                    //reconnect
                    Thread.sleep(5000);
                    reconnect();
                }
            }
        }

        @Override
        public void onTextMessage(WebSocket websocket, String text) throws Exception {
            super.onTextMessage(websocket, text);
            DLog.i(TAG, "OS. WebSocket onTextMessage: " + text);

            if (listener != null) {
                // The text is passed to the listener unparsed.
                listener.onTextMessage(WebSocketClient.this, text);
            }
        }
    }
}
