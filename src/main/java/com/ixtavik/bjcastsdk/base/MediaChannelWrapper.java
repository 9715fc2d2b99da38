/*
 * Media channel that, on channel event 10000, reads a time limit from the JSON message and starts
 * a one-second timer. Each tick decrements the limit and posts a countdown event when something
 * subscribes to it. Once the limit reaches zero, the channel is kicked out through CastManager.
 * close cancels the timer, and open always returns false.
 */
package com.ixtavik.bjcastsdk.base;

import com.ixtavik.bjcastsdk.core.CastManager;
import com.ixtavik.bjcastsdk.event.TrailTimeCountDownEvent;
import com.ixtavik.bjcastsdk.util.JacksonUtils;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

/**
 * 封装视频通道信息
 */
public class MediaChannelWrapper extends MediaChannel {
    /**
     * Remaining ticks of the time-limited cast, decremented by the timer thread.
     */
    private int limitDuration;

    private Timer trailTimer = null;

    public MediaChannelWrapper(MediaChannelInfo info) {
        super(info);
    }

    public void setPlayerState(PlayerState playerState) {

    }

    public int getLimitDuration() {
        return limitDuration;
    }

    @Override
    public boolean open() {
        return false;
    }

    @Override
    public void close() {
        if (trailTimer != null) {
            this.trailTimer.cancel();
            this.trailTimer = null;
        }
    }

    @Override
    public void onChannelEvent(int event, String message) {
        super.onChannelEvent(event, message);
        if (event == 10000) {
            //限时投屏
            JsonNode jsonNode = JacksonUtils.fromJson(message, JsonNode.class);
            if (jsonNode == null) return;

            // A missing key reads as 0, so the first tick kicks the channel out.
            limitDuration = jsonNode.path("limit_duation").asInt();
            countTrailTime();
        }
    }

    public Timer getTrailTimer() {
        return trailTimer;
    }

    private void countTrailTime() {
        // A repeated event only updates limitDuration, and the running timer keeps counting down
        // from the new value.
        if (trailTimer == null) {
            trailTimer = new Timer();
            trailTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (limitDuration <= 0) {

                        CastManager.getMgr().kickOut(MediaChannelWrapper.this);
                        return;
                    }
                    // E.g. a limit of 3 posts 2, 1 and 0 on the first three ticks, and the fourth
                    // tick kicks the channel out.
                    limitDuration--;
                    if (EventBus.getDefault().hasSubscriberForEvent(TrailTimeCountDownEvent.class)) {
                        EventBus.getDefault().post(new TrailTimeCountDownEvent(getChannelId(), limitDuration));
                    }
                }

            }, 0, 1000);

        }
    }
}
