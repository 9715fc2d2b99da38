/*
 * Callback that receives an event kind and an optional result object.
 */
package com.ixtavik.bjcastsdk.listener;

public interface Listener {
    public void invoke(EventCode code, Object result);
}
