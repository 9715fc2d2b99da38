/*
 * Busy state that falls back to Idle after a quiet spell: each trigger restarts a counter, and one
 * background thread ticks it every 500 ms, calling toIdle once it passes 16, about 8 seconds after
 * the last trigger.
 */
package com.ixtavik.bjcastsdk.video.monostate;

import com.ixtavik.cbox.util.Log;

public class CtrlBusy extends VideoCtrlState {

    private final static String TAG = "CtrlBusy";

    protected boolean delayStarted = false;
    protected Thread idleDelay;
    protected int count = 0;
    protected final static int Period = 500;
    protected final static int Max_Delay = 16;

    @Override
    public void trigger() {
        startDelay();
    }

    protected void startDelay() {
        // Resetting count before the running check lets a repeated trigger extend the countdown
        // already running instead of starting a second thread.
        count = 0;
        if (delayStarted) return;
        Log.d(TAG, "start delay thread count: " + count);
        delayStarted = true;
        idleDelay = new Thread(new Runnable() {
            @Override
            public void run() {
                while (delayStarted) {
                    if(++count <= Max_Delay) {
                        Log.d(TAG, "timer count: " + count);
                        try {
                            Thread.sleep(Period);
                        } catch (InterruptedException e) {
                            // keep counting towards idle
                        }
                    } else {
                        delayStarted = false;
                    }
                }
                toIdle();
            }
        });
        idleDelay.start();
    }

}
