/*
 * Opens TCP connections to a configurable host and port and writes raw byte messages to a given
 * socket. connection() connects on a background thread and stores the socket in channelIdSocketMap
 * under its channel id. Senders then pass that socket to sendPacket or buildUibcHidcMouseMsg, and
 * both go through sendByte. Host, port, hres and vres are static and shared by every caller. After
 * each successful connect the port goes back to 50000, so setUibcPort must be called again before
 * each connection that needs another port.
 */
package com.ixtavik;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MiracastNativeUibc {
    private static final Logger LOGGER = LoggerFactory.getLogger(MiracastNativeUibc.class);

    private static String uibcHost = "127.0.0.1";
    private static String uibcPort = "50000";
    /**
     * Both stay 0 until setHres or setVres accepts a value.
     */
    private static int hres = 0;
    private static int vres = 0;
    /**
     * Wrapped as synchronized because every connection() call writes to it from its own thread. A
     * repeated channel id replaces the earlier socket.
     */
    public static Map<Integer,Socket> channelIdSocketMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Holds a socket only while its connect is in progress, and stop() closes whatever is here.
     */
    public static Socket socket = null;
    /**
     * Type codes compared with uibc_hidc_type in buildUibcHidcMouseMsg. The movement bytes come
     * from the arguments whatever the type, and only the wheel and button codes change anything
     * further.
     */
    private static int LR_KEY_UP=0;
    private static int LEFT_MOVE=1;
    private static int RIGHT_MOVE=2;
    private static int UP_MOVE=4;
    private static int DOWN_MOVE=8;
    private static int WHELL_DOWN=16;
    private static int WHELL_UP=32;
    private static int LEFT_KEY_DOWN=64;
    private static int RIGHT_KEY_DOWN=128;
    /**
     * Static, so a button state set by one call stays in every later report until LR_KEY_UP (0)
     * arrives.
     */
    private static byte mouse_status=0;


    public static void connection(int channelid) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        LOGGER.debug("=======uibc sockettt:" + uibcHost + ":" + uibcPort);
                        Socket s = new Socket();
                        // Published before the blocking connect, so stop() on another thread can
                        // close the socket while it is still connecting.
                        socket = s;
                        s.connect(new InetSocketAddress(uibcHost, NumberUtils.toInt(uibcPort)));
                        LOGGER.debug("=======uibc socketttt:" + s.toString());
                        channelIdSocketMap.put(channelid,s);
                        // Clears the shared field only if it still refers to this socket, which
                        // leaves a newer attempt's socket in place.
                        synchronized (MiracastNativeUibc.class) {
                            if (socket == s) {
                                socket = null;
                            }
                        }
                        // Reached only after a successful connect, so a failed attempt keeps any
                        // custom port.
                        uibcPort = "50000";
                    } catch (Exception e) {
                        LOGGER.error("connection error", e);
                    }
                }
            }).start();
    }

    /**
     * Closes only a socket whose connect is still in progress. Connected sockets live in
     * channelIdSocketMap and are not touched here.
     */
    public static void stop() {
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (Exception e) {
            LOGGER.error("connection error", e);
        }
    }

    /**
     * Writes the whole array and flushes. A null socket is logged and the data dropped, and an
     * IOException is printed and swallowed, so callers never see a send failure.
     */
    private static void sendByte(byte[] arr, Socket socket) {
        if (socket == null) {
            LOGGER.error("socket error");
        } else {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(arr);
                out.flush();
            } catch (IOException e) {
                System.out.println("sendByte error" + e);
            }
        }

    }

    /**
     * Builds a 14-byte report: the 9 fixed header bytes, the button status, then the x, y and
     * wheel bytes and a fourth byte that stays 0. A negative move becomes a two's-complement byte:
     * x = -5 gives dele(0, 5) = -5, masked to 251 (0xFB). A positive value is truncated to its low
     * 8 bits.
     */
    public static void buildUibcHidcMouseMsg(int uibc_hidc_type, short mouse_move_x, short mouse_move_y, Socket socket) {
        byte[] mouse_buffer = {0, 0, 0, 0};
        if (mouse_move_x < 0) {
            short a = (short) (dele((short) mouse_buffer[1], (short) -mouse_move_x) & 0xff);
            mouse_buffer[0] = (byte) a;
        }
        if (mouse_move_x > 0) {
            mouse_buffer[0] = (byte) mouse_move_x;
        }
        if (mouse_move_y < 0) {
            short a = (short) (dele((short) mouse_buffer[2], (short) -mouse_move_y) & 0xff);
            mouse_buffer[1] = (byte) a;
        }
        if (mouse_move_y > 0) {
            mouse_buffer[1] = (byte) mouse_move_y;
        }

        // The wheel amount is taken from mouse_move_x, not y. WHELL_DOWN stores its negation, so 3
        // becomes 253.
        if (uibc_hidc_type == WHELL_DOWN) {
            short a = (short) (dele((short) mouse_buffer[3], mouse_move_x) & 0xff);
            mouse_buffer[2] = (byte) a;
        }
        if (uibc_hidc_type == WHELL_UP) {
            mouse_buffer[2] = (byte) mouse_move_x;
        }
        if (uibc_hidc_type == LEFT_KEY_DOWN) {
            mouse_status = 1;
        }
        if (uibc_hidc_type == RIGHT_KEY_DOWN) {
            mouse_status = 2;
        }
        if (uibc_hidc_type == LR_KEY_UP) {
            mouse_status = 0;
        }
        byte[] headers = {0, 17, 0, 14, 1, 1, 0, 0, 4};
        byte[] mousereportmsg = new byte[14];
        int i;
        for (i = 0; i < 9; i++) {
            mousereportmsg[i] = headers[i];
        }
        mousereportmsg[9] = mouse_status;
        for (i = 0; i < 4; i++) {
            mousereportmsg[i + 10] = mouse_buffer[i];
        }
        sendByte(mousereportmsg, socket);
    }

    public static void sendPacket(byte[] hid, Socket socket) {
        sendByte(hid, socket);
    }

    public static void setUibcHost(String uibcHost) {
        MiracastNativeUibc.uibcHost = uibcHost;
    }

    public static void setUibcPort(String uibcPort) {
        // Accepts 1 to 65535, and a rejected value leaves the old port. Non-numeric text throws
        // NumberFormatException from parseInt.
        if(Integer.parseInt(uibcPort)>0&&Integer.parseInt(uibcPort)<=65535){
            MiracastNativeUibc.uibcPort = uibcPort;
        }else{
            LOGGER.error("====uibc port"+uibcPort);
        }
    }

    public static int getHres() {
        return hres;
    }

    public static void setHres(int Hres) {
        // Stores only values from 101 to 99999; any other value is logged and the old one kept.
        if(Hres<100000&&Hres>100){
            MiracastNativeUibc.hres = Hres;
        }else{
            LOGGER.error("====uibc hres"+Hres);
        }

    }

    public static int getVres() {
        return vres;
    }

    public static void setVres(int vres) {
        if(vres<100000&&vres>100){
            MiracastNativeUibc.vres = vres;
        }else{
            LOGGER.error("====uibc vres"+vres);
        }
    }

    private static short add(short b1, short b2) {
        return (short) ((java_short_to_unsigned_char(b1) + java_short_to_unsigned_char(b2)) % 256);
    }

    /**
     * Difference of the two low bytes read as 0..255. Java's % keeps the sign, so the result spans
     * -255..255 and callers mask it with 0xff.
     */
    private static short dele(short b1, short b2) {
        return (short) ((java_short_to_unsigned_char(b1) - java_short_to_unsigned_char(b2)) % 256);
    }

    /**
     * Keeps the low 8 bits as an unsigned value: 300 gives byte 44, so 44, and -1 gives byte -1,
     * so 255.
     */
    private static short java_short_to_unsigned_char(short b1) {
        return (short) (((byte) b1 + 256) % 256);
    }

}
