/*
 * Idle state whose trigger switches to Busy, then starts Busy's countdown.
 */
package com.ixtavik.bjcastsdk.video.monostate;

public class CtrlIdle extends VideoCtrlState {
    @Override
    public void trigger() {
        toBusy();
        state.trigger();
    }
}
