/*
 * Translates player events, queued as messages on the looper given at construction, into DLNA
 * renderer events for one channel, and passes start, pause and per-frame notices to an optional
 * VideoListener. A SET_STATE message carries the player state in obj. REFRESH_POS and SET_DURATION
 * messages carry their value in arg1. Because every message runs on the one looper, the renderer
 * sees events in the order they were sent.
 */
package com.ixtavik.bjcastsdk.dlna;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixtavik.bjcastsdk.base.PlayerState;
import com.ixtavik.bjcastsdk.video.VideoListener;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.util.Log;
import com.ixtavik.dlna.mediarender.DlnaMediaRenderModule;

class  DlnaEventHandle extends Handler {
    private static final String TAG = "DlnaEventHandle";
    /**
     * The channel whose id every renderer event in this handler is reported under.
     */
    private MediaChannel channel;
    public  final static int DLNA_VIDEO_EVENT_SET_STATE = 0;
    public  final static int DLNA_VIDEO_EVENT_REFRESH_POS = 1;
    public  final static int DLNA_VIDEO_EVENT_SET_DURATION = 2;
    /**
     * Null until setVideoListener is called, so each use checks it first; it is written by the
     * caller and read on the looper thread.
     */
    private VideoListener videoListener;
    public DlnaEventHandle(Looper looper,MediaChannel channel)
    {
        super(looper);
        this.channel =channel;
    }
    public void setVideoListener(VideoListener videoListener)
    {
        this.videoListener = videoListener;
    }
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        Log.i(TAG, "handleMessage: what:",msg.what," arg1:", msg.arg1, "channel id:",channel.getChannelId());
        switch (msg.what)
        {
            case DLNA_VIDEO_EVENT_SET_STATE:{
                // obj is compared by reference with the PlayerState constants, so senders must put
                // the constant itself in obj; any other state falls through and reports nothing.
                if (msg.obj == PlayerState.PLAYER_STATE_PREPARING) {
                    DlnaMediaRenderModule.getInstance().setTranstionEvent(channel);
                } else if (msg.obj == PlayerState.PLAYER_STATE_STARTED) {
                    DlnaMediaRenderModule.getInstance().setPlayStateEvent(channel);
                    if (videoListener != null) {
                        videoListener.onStart();
                    }
                } else if (msg.obj == PlayerState.PLAYER_STATE_PAUSED) {
                    DlnaMediaRenderModule.getInstance().setPauseStateEvent(channel);
                    if (videoListener != null) {
                        videoListener.onPause();
                    }
                } else if (msg.obj == PlayerState.PLAYER_STATE_RELEASED || msg.obj == PlayerState.PLAYER_STATE_COMPLETED
                        || msg.obj == PlayerState.PLAYER_STATE_ERROR) {
                    // Ending states reset the reported position to 0 before the stop event, so the
                    // controller does not keep the last playing position.
                    DlnaMediaRenderModule.getInstance().setPositionEvent(channel,0);
                    DlnaMediaRenderModule.getInstance().setStopStateEvent(channel);
                }
            }
            break;
            case DLNA_VIDEO_EVENT_REFRESH_POS:
            {
                // arg1 is the position as the sender read it; this handler passes it through
                // without converting it.
                DlnaMediaRenderModule.getInstance().setPositionEvent(channel,msg.arg1);
                if(videoListener != null)
                {
                    videoListener.onPerFrame();
                }
            }
            break;
            case DLNA_VIDEO_EVENT_SET_DURATION:
            {
                // The duration goes out once per message with no checks; a duration of 0 is sent
                // as it is.
                DlnaMediaRenderModule.getInstance().sendDurationEvent(channel,msg.arg1);
            }
            break;
        }
    }

}
