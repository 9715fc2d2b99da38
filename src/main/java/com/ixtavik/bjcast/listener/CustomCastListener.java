/*
 * Bridges SDK listener callbacks onto the default EventBus, wrapping each code and object
 * unchanged in a ListenerEvent for subscribers.
 */
package com.ixtavik.bjcast.listener;

import com.ixtavik.bjcast.event.ListenerEvent;
import com.ixtavik.bjcastsdk.listener.EventCode;
import com.ixtavik.bjcastsdk.listener.Listener;

import org.greenrobot.eventbus.EventBus;

/**
 * 原始监听器
 */
public class CustomCastListener implements Listener {
    @Override
    public void invoke(EventCode eventCode, Object object) {
        EventBus.getDefault().post(new ListenerEvent(eventCode, object));
    }
}
