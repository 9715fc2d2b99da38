package com.ixtavik.bjcast.event;

import com.ixtavik.bjcastsdk.listener.EventCode;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * EventBus payload that carries one SDK listener callback unchanged; payload is whatever object the
 * SDK passed with the code and may be null.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ListenerEvent {

    private EventCode eventCode;

    private Object payload;
}
