package com.ixtavik.bjcastsdk.timer;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ixtavik.bjcastsdk.util.NetSpeed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * While started, measures the download speed once a second and sends it to the handler as
 * message NET_SPEED_TIMER_DEFAULT (101010) with the speed text, e.g. "120 KB/S", as obj.
 */
public class NetSpeedTimer {
    /**
     * The message what that handlers match on.
     */
    public static final int NET_SPEED_TIMER_DEFAULT = 101010;
    private static final long PERIOD_MS = 1000;

    private final NetSpeed netSpeed;
    private final Handler handler;
    /**
     * getNetSpeed is always asked about this app's uid.
     */
    private final int uid;
    private Timer timer;

    public NetSpeedTimer(Context context, NetSpeed netSpeed, Handler handler) {
        this.netSpeed = netSpeed;
        this.handler = handler;
        this.uid = context.getApplicationInfo().uid;
    }

    /**
     * Starting a running timer does nothing; a stopped one can be started again.
     */
    public synchronized void startSpeedTimer() {
        if (timer != null) {
            return;
        }
        // Sets the baseline, so the first report covers one period and not all bytes since boot.
        netSpeed.getNetSpeed(uid);
        timer = new Timer();
        // The first report comes one period after start, then one every 1000 ms. It runs on the
        // Timer thread, and the handler carries it to its own looper.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage(NET_SPEED_TIMER_DEFAULT, netSpeed.getNetSpeed(uid));
                handler.sendMessage(msg);
            }
        }, PERIOD_MS, PERIOD_MS);
    }

    public synchronized void stopSpeedTimer() {
        if (timer != null) {
            // Stops future reports; a message already sent may still arrive.
            timer.cancel();
            timer = null;
        }
    }
}
