/*
 * Turns Android touch, hover and key events into fixed-layout byte packets and writes them through
 * MiracastNativeUibc.sendPacket to the socket given by setSocket. Every packet goes through
 * takeAction except those from rightClick and absoluteMouseAction. takeAction first sends the
 * mouse or wheel report descriptor once per connect, tracked in lastFlag. mouseAction scales touch
 * points into the hres by vres space with an optional horizontal reposition offset, and turns long
 * presses and double taps into extra packet sequences. keyboardAction keeps modifier bits across
 * calls. connect() only starts MiracastNativeUibc's own connection, so setSocket must still be
 * called before any packet can go out.
 */
package com.ixtavik;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import java.net.Socket;

public class MotionEventToMiracastUibc {

    private static final String TAG = "MotionEventMiraUibc";

    /**
     * Tracks which descriptor has been sent: -1 none, 0 after connect, 1 mouse, 2 wheel, 3 both; each
     * descriptor goes out at most once until connect() resets it.
     */
    private int lastFlag = -1;
    /**
     * Stays null until setSocket(); sends are then dropped, and hoverMouseAction and keyboardAction
     * throw a NullPointerException.
     */
    private Socket socket = null;
    /**
     * Position and time of the previous ACTION_UP, used for the double-tap check. They stay at -1
     * and 0 until the first lift.
     */
    float lastX = -1;
    float lastY = -1;
    /**
     * Position of the last ACTION_DOWN, used by the long-press and drag checks.
     */
    float downX = -1;
    float downY = -1;
    /**
     * Horizontal shift in hres units, applied to every mapped X in mouseAction and
     * hoverMouseAction. A value of 0 means plain scaling.
     */
    float repositionOffset = 0;
    /**
     * Counts consecutive lifts far from lastx. Reaching 2 computes a new offset and resets the
     * count.
     */
    int repositionStep = 0;
    long lastEventTime = 0;
    /**
     * Time of the ACTION_DOWN, reset to 0 after any lift that is not a long press.
     */
    long longPressTime = 0;
    /**
     * Cleared once a move strays more than 10 px from the down point, so a dragged press never
     * counts as a long press.
     */
    boolean longpresstap = false;

    /**
     * Modifier bits kept across keyboardAction calls: 1 Ctrl, 2 Shift, 4 Alt, 8 Meta.
     */
    private byte multiKey = 0;

    /**
     * Sent unchanged by takeAction, once per connect, before the first action code below 8.
     */
    private byte[] mouse_report_descriptor = new byte[]{
            0, 1, 2, 45, 1, 3, 1, 2, 36, 5, 13, 9, 4, -95, 1, -123, 1, 9, 34, -95, 2,
            9, 66, 21, 0, 37, 1, 117, 1, -107, 1, -127, 2, -107, 2, -127, 3, 9, 81, 37, 31, 117, 5, -107, 1, -127, 2, 5,
            1, 117, 16, 9, 48, 38, -128, 7, -127, 2, 9, 49, 38, 56, 4, -127, 2, -64, 5, 13, 9, 34, -95, 2, 9, 66, 21, 0,
            37, 1, 117, 1, -107, 1, -127, 2, -107, 2, -127, 3, 9, 81, 37, 31, 117, 5, -107, 1, -127, 2, 5, 1, 117, 16,
            9, 48, 38, -128, 7, -127, 2, 9, 49, 38, 56, 4, -127, 2, -64, 5, 13, 9, 34, -95, 2, 9, 66, 21, 0, 37, 1, 117,
            1, -107, 1, -127, 2, -107, 2, -127, 3, 9, 81, 37, 31, 117, 5, -107, 1, -127, 2, 5, 1, 117, 16, 9, 48, 38,
            -128, 7, -127, 2, 9, 49, 38, 56, 4, -127, 2, -64, 5, 13, 9, 34, -95, 2, 9, 66, 21, 0, 37, 1, 117, 1, -107,
            1, -127, 2, -107, 2, -127, 3, 9, 81, 37, 31, 117, 5, -107, 1, -127, 2, 5, 1, 117, 16, 9, 48, 38, -128, 7,
            -127, 2, 9, 49, 38, 56, 4, -127, 2, -64, 5, 13, 9, 34, -95, 2, 9, 66, 21, 0, 37, 1, 117, 1, -107, 1, -127,
            2, -107, 2, -127, 3, 9, 81, 37, 31, 117, 5, -107, 1, -127, 2, 5, 1, 117, 16, 9, 48, 38, -128, 7, -127, 2, 9,
            49, 38, 56, 4, -127, 2, -64, 5, 13, 9, 34, -95, 2, 9, 66, 21, 0, 37, 1, 117, 1, -107, 1, -127, 2, -107, 2,
            -127, 3, 9, 81, 37, 31, 117, 5, -107, 1, -127, 2, 5, 1, 117, 16, 9, 48, 38, -128, 7, -127, 2, 9, 49, 38, 56,
            4, -127, 2, -64, 5, 13, 9, 34, -95, 2, 9, 66, 21, 0, 37, 1, 117, 1, -107, 1, -127, 2, -107, 2, -127, 3, 9,
            81, 37, 31, 117, 5, -107, 1, -127, 2, 5, 1, 117, 16, 9, 48, 38, -128, 7, -127, 2, 9, 49, 38, 56, 4, -127, 2,
            -64, 5, 13, 9, 34, -95, 2, 9, 66, 21, 0, 37, 1, 117, 1, -107, 1, -127, 2, -107, 2, -127, 3, 9, 81, 37, 31,
            117, 5, -107, 1, -127, 2, 5, 1, 117, 16, 9, 48, 38, -128, 7, -127, 2, 9, 49, 38, 56, 4, -127, 2, -64, 5, 13,
            9, 34, -95, 2, 9, 66, 21, 0, 37, 1, 117, 1, -107, 1, -127, 2, -107, 2, -127, 3, 9, 81, 37, 31, 117, 5, -107,
            1, -127, 2, 5, 1, 117, 16, 9, 48, 38, -128, 7, -127, 2, 9, 49, 38, 56, 4, -127, 2, -64, 5, 13, 9, 34, -95,
            2, 9, 66, 21, 0, 37, 1, 117, 1, -107, 1, -127, 2, -107, 2, -127, 3, 9, 81, 37, 31, 117, 5, -107, 1, -127, 2,
            5, 1, 117, 16, 9, 48, 38, -128, 7, -127, 2, 9, 49, 38, 56, 4, -127, 2, -64, 5, 13, 21, 0, 39, -1, -1, 0, 0,
            117, 16, -107, 1, 9, 86, -127, 2, 37, 10, 117, 8, 9, 84, -127, 2, -123, 2, 9, 85, -79, 2, -64, 0, 1, 0, 11,
            1, 3, 0, 0, 2, 2, 10, 0, 1, 0, 67, 1, 1, 1, 0, 58, 5, 1, 9, 2, -95, 1, 9, 1, -95, 0, 5, 9, 25, 1, 41, 3, 21,
            0, 37, 1, -107, 3, 117, 1, -127, 2, -107, 1, 117, 5, -127, 3, 5, 1, 117, 16, 9, 48, 70, -128, 7, 38, -128,
            7, -127, 2, 9, 49, 38, 56, 4, 70, 56, 4, -127, 2, -64, -64
    };
    /**
     * Sent unchanged by takeAction, once per connect, before the first action code of 8 or more.
     */
    private byte[] whell_report_descriptor = new byte[]{
            0, 1, 0, 60, 1, 1, 1, 0, 51,
            5, 1, 9, 2, -95, 1, -123, 40, 9,
            1, -95, 0, 5, 9, 25, 1, 41, 8,
            21, 0, 37, 1, -107, 8, 117, 1, -127,
            2, 5, 1, 9, 48, 9, 49, 9, 56,
            10, 56, 2, 21, -127, 37, 127, 117, 8,
            -107, 4, -127, 6, -64, -64, 0, 1, 0,
            74, 1, 0, 1, 0, 65, 5, 1, 9,
            6, -95, 1, -123, 41, 5, 7, 25, -32,
            41, -25, 21, 0, 37, 1, 117, 1, -107,
            8, -127, 2, -107, 1, 117, 8, -127, 3,
            -107, 5, 117, 1, 5, 8, 25, 1, 41,
            5, -111, 2, -107, 1, 117, 3, -111, 3,
            -107, 6, 117, 8, 21, 0, 37, 101,
            5, 7, 25, 0, 41, 101, -127, 0,
            -64
    };

    // Android key code (index) to HID keyboard usage id
    private int[] keyCodeExchange = new int[]{
            0, 0, 0, 0, 0, 0, 0, 39, 30, 31, 32, 33, 34, 35, 36, 37, 38, 0, 0, 82, 81, 80, 79,
            0, 0, 0, 0, 0, 0, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27,
            28, 29, 54, 55, 226, 230, 225, 229, 43, 44, 0, 0, 0, 40, 42, 53, 45, 46, 47, 48, 49, 51, 52, 56, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 75, 78, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 41, 76, 224,
            228, 57, 71, 227, 231, 0, 0, 0, 0, 77, 73, 0, 0, 0, 0, 0, 0, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69
    };

    /**
     * Resets lastFlag to 0 so both descriptors go out again. The socket opened here lands in
     * MiracastNativeUibc.channelIdSocketMap, not in this object.
     */
    public void connect(int channelid) {
        MiracastNativeUibc.connection(channelid);
        lastFlag = 0;
    }

    public void takeAction(int action, float x, float y) {
        // Android's ACTION_DOWN, UP, MOVE, CANCEL and HOVER_MOVE, plus the keyboard code -2, are
        // below 8 and take the mouse descriptor. ACTION_SCROLL (8) and ACTION_BUTTON_RELEASE (12)
        // take the wheel descriptor. Once both are sent, lastFlag is 3 and neither goes out again.
        if (action < 8) {
            if (lastFlag < 1 || lastFlag == 2) {
                MiracastNativeUibc.sendPacket(mouse_report_descriptor, socket);
                lastFlag = lastFlag == 2 ? 3 : 1;
            }
        } else {
            if (lastFlag < 2) {
                MiracastNativeUibc.sendPacket(whell_report_descriptor, socket);
                lastFlag = lastFlag == 1 ? 3 : 2;
            }
        }
        if (action == MotionEvent.ACTION_MOVE
                || action == MotionEvent.ACTION_DOWN) {
            // Each coordinate is truncated to int and split into a low and a high byte, sent low
            // first. For example, x = 1000.7 gives 1000, high 3 and low 232 (stored as byte -24).
            byte highX = (byte) ((int) x / 256);
            byte lowX = (byte) ((int) x % 256);
            byte highY = (byte) ((int) y / 256);
            byte lowY = (byte) ((int) y % 256);
            // Byte 9 is 1 for down and move, 0 for hover and up, and 3 for cancel; the other bytes
            // match in all four packets.
            byte[] packet = new byte[]{0, 1, 0, 14, 1, 1, 0, 0, 5 ,
                    1, lowX, highX, lowY, highY};
            MiracastNativeUibc.sendPacket(packet, socket);
        } else if (action == MotionEvent.ACTION_HOVER_MOVE) {
            byte highX = (byte) ((int) x / 256);
            byte lowX = (byte) ((int) x % 256);
            byte hightY = (byte) ((int) y / 256);
            byte lowY = (byte) ((int) y % 256);
            byte[] packet = new byte[]{0, 1, 0, 14, 1, 1, 0, 0, 5 ,
                    0, lowX, highX, lowY, hightY};
            MiracastNativeUibc.sendPacket(packet, socket);

        } else if (action == MotionEvent.ACTION_UP) {
            byte highX = (byte) ((int) x / 256);
            byte lowX = (byte) ((int) x % 256);
            byte hightY = (byte) ((int) y / 256);
            byte lowY = (byte) ((int) y % 256);
            byte[] packet = new byte[]{0, 1, 0, 14, 1, 1, 0, 0, 5 ,
                    0, lowX, highX, lowY, hightY};
            MiracastNativeUibc.sendPacket(packet, socket);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            byte highX = (byte) ((int) x / 256);
            byte lowX = (byte) ((int) x % 256);
            byte hightY = (byte) ((int) y / 256);
            byte lowY = (byte) ((int) y % 256);
            byte[] packet = new byte[]{0, 1, 0, 14, 1, 1, 0, 0, 5 ,
                    3, lowX, highX, lowY, hightY};
            MiracastNativeUibc.sendPacket(packet, socket);
        } else if (action == -2) {
            // keyboard report: x carries the modifier bits, y the key usage id
            byte[] packet = new byte[]{0, 1, 0, 17, 1, 0, 0, 0, (byte) 8, (byte) (int) x, 0, (byte) (int) y, 0, 0, 0, 0, 0};
            MiracastNativeUibc.sendPacket(packet, socket);
        } else if (action == MotionEvent.ACTION_BUTTON_RELEASE) {
            // Same layout as the -2 keyboard report but one byte longer, with 41 placed before the
            // modifier byte. keyboardAction uses it when the socket's port is not 50000.
            byte[] packet = new byte[]{0, 1, 0, 18, 1, 0, 0, 0, (byte) 9, 41, (byte) (int) x, 0, (byte) (int) y, 0, 0, 0, 0, 0};
            MiracastNativeUibc.sendPacket(packet, socket);
        } else if (action == MotionEvent.ACTION_SCROLL) {
            byte[] packet;
            // Only the sign of x matters: positive x scrolls by 1, and zero or negative x by -1. y
            // is ignored.
            if (x > 0) {
                packet = new byte[]{0, 1, 0, 16, 1, 1, 0, 0, 6 , 40,
                        0, 0, 0, 1, 0, 0};
            } else {
                packet = new byte[]{0, 1, 0, 16, 1, 1, 0, 0, 6 , 40,
                        0, 0, 0, -1, 0, 0};
            }
            MiracastNativeUibc.sendPacket(packet, socket);
        }
    }

    /**
     * Halves both coordinates and sends the high byte first, unlike takeAction: x = 1920 gives
     * 960, high 3 and low 192 (byte -64). Two 20-byte packets go out back to back, differing only
     * in byte 4 (4, then 1). takeAction is bypassed, so no descriptor is sent.
     */
    public void rightClick(int x, int y) {
        byte highX = (byte) (x / 2 / 256);
        byte lowX = (byte) (x / 2 % 256);
        byte highY = (byte) (y / 2 / 256);
        byte lowY = (byte) (y / 2 % 256);
        byte[] packet = new byte[]{0, 0, 0, 20, 4 , 0 , 6 ,
                1, 0, highX, lowX, highY, lowY, 0, 0, 0, 0, 0, 0, 0};
        MiracastNativeUibc.sendPacket(packet, socket);

        byte[] upPacket = new byte[]{0, 0, 0, 20, 1 , 0 , 6 ,
                1, 0, highX, lowX, highY, lowY, 0, 0, 0, 0, 0, 0, 0};
        MiracastNativeUibc.sendPacket(upPacket, socket);
    }

    /**
     * Every mapped X is hres/(hres + repositionOffset) times (repositionOffset +
     * X*hres/displayWidth). With offset 0, X = 540 on a 1080-wide display and hres 1920 gives 960.
     * With offset 1920 the same touch gives 1440. Y is only scaled by vres/displayHeight. hres
     * must be nonzero because the reposition threshold uses integer division.
     */
    public void mouseAction(MotionEvent event, int hres, int vres, int displayWidth, int displayHeight, Context context, int lastx, int lasty) {
        if (event.getAction() == event.ACTION_DOWN) {
            longPressTime = event.getEventTime();
            downX = event.getX();
            downY = event.getY();
            longpresstap = true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // The threshold in display pixels is displayWidth*200/hres in integer division, so a
            // 1080-wide display with hres 1920 gives 112. A lift farther than that from lastx
            // advances repositionStep, and any nearer lift resets it.
            if ((lastx - event.getX() < -(displayWidth * 200 / hres)) || (lastx - event.getX() > (displayWidth * 200 / hres)))
            {
                repositionStep++;
            } else {
                repositionStep = 0;
            }
            // The first far lift clears the offset. A second consecutive far lift computes a new
            // offset below and starts the count over.
            if (repositionStep == 1) {
                Toast.makeText(context, "Mouse Repositioning Finished", Toast.LENGTH_LONG).show();
                repositionOffset = 0;
            }
            if (repositionStep > 1)
            {
                repositionStep = 0;
                // Ratio of the distances from the right edge to lastx and to the lift point, minus
                // one width, then converted to hres units. The +1 keeps the divisor nonzero at the
                // edge. For example, width 1080, lastx 1000, X 100: 80*1080/981 = 88.07, minus
                // 1080 gives -991.9, and times 1920/1080 gives -1763.4.
                repositionOffset = (((float) displayWidth - lastx) * displayWidth / ((float) displayWidth - (int) event.getX() + 1.0F) - displayWidth);
                repositionOffset = (repositionOffset * hres) / displayWidth;
            }
            // A long press is held over 2000 ms, stays within 10 px on both axes and is never
            // dragged. It sends UP, CANCEL, UP at the mapped point and returns early, so lastX,
            // lastY and lastEventTime stay unchanged and the final forward below is skipped.
            if (event.getEventTime() - longPressTime > 2000 && Math.abs((int) (event.getX() - downX)) < 10 && Math.abs((int) (event.getY() - downY)) < 10 && longpresstap) {
                takeAction(MotionEvent.ACTION_UP,
                        (repositionOffset * hres / (hres + repositionOffset)) + hres / (hres + repositionOffset) * event.getX() * hres / displayWidth,
                        event.getY() * vres / displayHeight);
                takeAction(MotionEvent.ACTION_CANCEL,
                        (repositionOffset * hres / (hres + repositionOffset)) + hres / (hres + repositionOffset) * event.getX() * hres / displayWidth,
                        event.getY() * vres / displayHeight);
                takeAction(MotionEvent.ACTION_UP,
                        (repositionOffset * hres / (hres + repositionOffset)) + hres / (hres + repositionOffset) * event.getX() * hres / displayWidth,
                        event.getY() * vres / displayHeight);
                return;
            }
            longPressTime = 0;
            // A double tap is a lift within 800 ms and 10 px of the previous lift. Together with
            // the forward at the end, this sends UP, DOWN, UP, DOWN, UP.
            if (event.getEventTime() - lastEventTime < 800 && Math.abs((int) (event.getX() - lastX)) < 10 && Math.abs((int) (event.getY() - lastY)) < 10)
            {
                takeAction(MotionEvent.ACTION_UP,
                        (repositionOffset * hres / (hres + repositionOffset)) + hres / (hres + repositionOffset) * event.getX() * hres / displayWidth,
                        event.getY() * vres / displayHeight);
                takeAction(MotionEvent.ACTION_DOWN,
                        (repositionOffset * hres / (hres + repositionOffset)) + hres / (hres + repositionOffset) * event.getX() * hres / displayWidth,
                        event.getY() * vres / displayHeight);
                takeAction(MotionEvent.ACTION_UP,
                        (repositionOffset * hres / (hres + repositionOffset)) + hres / (hres + repositionOffset) * event.getX() * hres / displayWidth,
                        event.getY() * vres / displayHeight);
                takeAction(MotionEvent.ACTION_DOWN,
                        (repositionOffset * hres / (hres + repositionOffset)) + hres / (hres + repositionOffset) * event.getX() * hres / displayWidth,
                        event.getY() * vres / displayHeight);
            }
            // Recorded only for lifts that are not long presses, as the reference for the next
            // double-tap check.
            lastX = event.getX();
            lastY = event.getY();
            lastEventTime = event.getEventTime();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (Math.abs((int) (event.getX() - downX)) > 10 || Math.abs((int) (event.getY() - downY)) > 10)
                longpresstap = false;
        }
        // Only down, up and move are forwarded from here; any other action sends nothing.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN)
            takeAction(event.getAction(),
                    (repositionOffset * hres / (hres + repositionOffset)) + hres / (hres + repositionOffset) * event.getX() * hres / displayWidth,
                    event.getY() * vres / displayHeight);
    }

    /**
     * Scales straight to hres by vres with no reposition offset and sends one 20-byte packet, high
     * byte first. Byte 4 is 0 for down, 1 for up and 2 for move. For example, X = 540,
     * displayWidth 1080 and hres 1920 give 960, high 3, low 192. takeAction is bypassed, so no
     * descriptor is sent, and any other action sends nothing.
     */
    public void absoluteMouseAction(MotionEvent event, int hres, int vres, int displayWidth, int displayHeight) {
        byte highX = (byte) ((int) (event.getX() * hres / displayWidth) / 256);
        byte lowX = (byte) ((int) (event.getX() * hres / displayWidth) % 256);
        byte highY = (byte) ((int) (event.getY() * vres / displayHeight) / 256);
        byte lowY = (byte) ((int) (event.getY() * vres / displayHeight) % 256);
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            byte[] downPacket = new byte[]{0, 0, 0, 20, 0, 0, 6,
                    1, 0, highX, lowX, highY, lowY, 0, 0, 0, 0, 0, 0, 0};
            MiracastNativeUibc.sendPacket(downPacket, socket);
        }
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            byte[] upPacket = new byte[]{0, 0, 0, 20, 1, 0, 6,
                    1, 0, highX, lowX, highY, lowY, 0, 0, 0, 0, 0, 0, 0};
            MiracastNativeUibc.sendPacket(upPacket, socket);
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            byte[] movePacket = new byte[]{0, 0, 0, 20, 2, 0, 6,
                    1, 0, highX, lowX, highY, lowY, 0, 0, 0, 0, 0, 0, 0};
            MiracastNativeUibc.sendPacket(movePacket, socket);
        }
    }

    public void hoverMouseAction(MotionEvent event, int hres, int vres, int displayWidth, int displayHeight) {
        // getPort() returns the socket's remote port, or 0 if unconnected. Only on port 50000 is a
        // hover move forwarded, using the same X mapping as mouseAction.
        if (socket.getPort() == 50000)
        {
            if (event.getAction() == MotionEvent.ACTION_HOVER_MOVE)
            {
                takeAction(event.getAction(),
                        (repositionOffset * hres / (hres + repositionOffset)) + hres / (hres + repositionOffset) * event.getX() * hres / displayWidth,
                        event.getY() * vres / displayHeight);
            } else if (event.getAction() == MotionEvent.ACTION_SCROLL) {
            }
        } else {
            if (event.getAction() == MotionEvent.ACTION_SCROLL) {
            }
        }
    }

    public void keyboardAction(KeyEvent event) {
        // A modifier key sets its bit on ACTION_DOWN and clears it on any other action. Each mask
        // keeps only the other three low bits.
        if (event.getKeyCode() == KeyEvent.KEYCODE_SHIFT_LEFT || event.getKeyCode() == KeyEvent.KEYCODE_SHIFT_RIGHT) {
            if (event.getAction() == event.ACTION_DOWN) {
                multiKey |= 2;
            } else {
                multiKey &= 0b1101;
            }
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_CTRL_LEFT || event.getKeyCode() == KeyEvent.KEYCODE_CTRL_RIGHT) {
            if (event.getAction() == event.ACTION_DOWN) {
                multiKey |= 1;
            } else {
                multiKey &= 0b1110;
            }
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_ALT_LEFT || event.getKeyCode() == KeyEvent.KEYCODE_ALT_RIGHT) {
            if (event.getAction() == event.ACTION_DOWN) {
                multiKey |= 4;
            } else {
                multiKey &= 0b1011;
            }
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_META_LEFT || event.getKeyCode() == KeyEvent.KEYCODE_META_RIGHT) {
            if (event.getAction() == event.ACTION_DOWN) {
                multiKey |= 8;
            } else {
                multiKey &= 0b0111;
            }
        }
        // Modifier bits are updated before the packet is built, so a Shift press already carries
        // bit 2. The key code indexes keyCodeExchange directly, and codes past its end send usage
        // 0. Port 50000 selects the -2 report and any other port the ACTION_BUTTON_RELEASE one,
        // which also decides which descriptor takeAction sends first.
        if (event.getAction() == event.ACTION_DOWN) {
            int k = 0;
            if (event.getKeyCode() < keyCodeExchange.length) k = keyCodeExchange[event.getKeyCode()];
            if (socket.getPort() == 50000)
                takeAction(-2, multiKey, k);
            else
                takeAction(MotionEvent.ACTION_BUTTON_RELEASE, multiKey, k);
        } else {
            // Any action other than down, including ACTION_MULTIPLE, sends the current modifiers
            // with key usage 0. For example, releasing A while holding Ctrl and Shift sends
            // multiKey 3 with 0.
            if (socket.getPort() == 50000)
                takeAction(-2, multiKey, 0);
            else
                takeAction(MotionEvent.ACTION_BUTTON_RELEASE, multiKey, 0);
        }
    }

    /**
     * The only place socket is assigned; connect() does not fill it.
     */
    public void setSocket(Socket socket) {
        this.socket = socket;
    }
}
