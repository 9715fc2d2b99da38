package com.ixtavik.cbox.module;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs posted work on the looper of a WorkThread.
 */
public class WorkHandler extends Handler {

    /**
     * Work posted here runs on whichever thread owns the looper passed in.
     */
    public WorkHandler(Looper looper) {
        super(looper);
    }
}
