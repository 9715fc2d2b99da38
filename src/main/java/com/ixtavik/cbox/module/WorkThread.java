package com.ixtavik.cbox.module;

import android.os.HandlerThread;

/**
 * A looper thread for one channel's work; start() it, then hand getLooper() to a WorkHandler.
 */
public class WorkThread extends HandlerThread {

    /**
     * getLooper() returns null before start(), so start the thread first.
     */
    public WorkThread(String name) {
        super(name);
    }
}
