/*
 * Keeps a busy state that falls back to idle after a quiet period. The first trigger starts one
 * background thread that sleeps in 500 ms ticks, and each later trigger resets the tick count, so
 * idle comes about 8 seconds (16 ticks) after the last trigger. Once the count passes the limit,
 * the thread clears delayStarted and calls toIdle on that same thread.
 */
package com.ixtavik.bj60Box.video.monostate;

import com.ixtavik.bj60Box.log.DLog;

public class CtrlBusy extends VideoCtrlState {
protected final static int Max_Delay = 16;
protected final static int Period= 500;
    private static final String TAG = CtrlBusy.class.getSimpleName();

    protected boolean delayStarted = false;
    protected int count=0;

    protected Thread idleDelay;

    @Override
    public void trigger() {
        startDelay();
    }

    protected void startDelay() {
        count = 0;
        // Only one timer thread runs at a time; a trigger while it runs just resets count.
        if(!delayStarted){
            DLog.d(TAG, "start delay thread count: " + count);
            delayStarted = true;
            idleDelay = new Thread(new Runnable() {
                @Override
                public void run() {
                    while(delayStarted) {
                        if(++count<=Max_Delay) {
                            DLog.d(TAG, "timer count: " + count);
                            try {
                                Thread.sleep(Period);
                            } catch (InterruptedException e) {
                            }
                        }
                        else {
                            delayStarted = false;
                        }
                    }
                    toIdle();
                }
            });
            idleDelay.start();
        }
    }
}
