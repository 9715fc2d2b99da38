/*
 * Runs one fetch of the latest cast info on its own thread and tracks progress through an idle,
 * running and stopped status. start launches a thread only when the status is not RUNNING, so a
 * stopped task can be started again. run marks RUNNING and calls the agent. When the agent reports
 * new data, run reads the stored info back and hands it to CastManager, then marks STOPPED.
 */
package com.ixtavik.bjcastsdk.googlecast;

import android.util.Log;

import com.ixtavik.bjcastsdk.core.CastManager;
import com.ixtavik.bjcastsdk.util.SharedPreferenceHelper;

public class GetGoogleCastInfoTask implements Runnable {
    private final GetGoogleCastInfoAgent agent;
    private int status;

    public static final int GET_GOOGLE_CAST_INFO_TASK_STATUS_IDLE = 0;
    public static final int GET_GOOGLE_CAST_INFO_TASK_STATUS_RUNNING = 1;
    public static final int GET_GOOGLE_CAST_INFO_TASK_STATUS_STOPPED = 2;

    private static final String TAG = GetGoogleCastInfoTask.class.getSimpleName();

    /**
     * Logs and assigns only when the value changes, so repeated writes of the same status stay
     * silent.
     */
    public void setStatus(int newStatus) {
        if (status != newStatus) {
            Log.i(TAG, "setStatus: from " + status + " to " + newStatus);
            status = newStatus;
        }
    }

    public int getStatus() {
        return status;
    }

    public GetGoogleCastInfoTask(GetGoogleCastInfoAgent agent) {
        this.agent = agent;
        status = GET_GOOGLE_CAST_INFO_TASK_STATUS_IDLE;
    }

    public void start() {
        synchronized(this) {
            if (GET_GOOGLE_CAST_INFO_TASK_STATUS_RUNNING != status) {
                new Thread(this).start();
            }
        }
    }

    @Override
    public void run() {
        synchronized (this) {
            setStatus(GET_GOOGLE_CAST_INFO_TASK_STATUS_RUNNING);
        }

        boolean needUpdate = agent.fetchLatestInfo();

        if (needUpdate) {
            String googlecastinfo = SharedPreferenceHelper.getInstance().getGoogleCastLatestInfo();
            CastManager.getMgr().updateGoogleCastInfo(googlecastinfo);
        }

        synchronized (this) {
            setStatus(GET_GOOGLE_CAST_INFO_TASK_STATUS_STOPPED);
        }
    }
}
