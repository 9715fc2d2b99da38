/*
 * Listener told when the shared video control state becomes Busy or Idle.
 */
package com.ixtavik.bjcastsdk.video.monostate;

public interface StateNotify {
    void onBusy();
    void onIdle();
}
