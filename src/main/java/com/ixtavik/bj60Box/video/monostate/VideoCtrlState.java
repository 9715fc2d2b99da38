/*
 * Keeps one state shared by every instance through static fields: a single Idle and a single Busy
 * object, the current state and one listener. trigger forwards to whichever state is current,
 * while toIdle and toBusy switch the state and notify the listener if one is set.
 */
package com.ixtavik.bj60Box.video.monostate;

public class VideoCtrlState {

    protected static final VideoCtrlState Idle = new CtrlIdle();
    protected static final VideoCtrlState Busy = new CtrlBusy();

    protected static StateNotify notify;
    protected static VideoCtrlState state = Idle;

    public void setNotify(StateNotify notify) {
        VideoCtrlState.notify = notify;
    }

    public void toIdle() {
        state = Idle;
        if(notify != null) {
            notify.onIdle();
        }
    }

    public void toBusy() {
        state = Busy;
        if(notify != null) {
            notify.onBusy();
        }
    }

    public void trigger() {
        state.trigger();
    }
}
