/*
 * Base of a two-state machine held in static fields, so all instances share one current state and
 * one listener; trigger delegates to the current state, and toIdle or toBusy switch it and notify
 * the listener.
 */
package com.ixtavik.bjcastsdk.video.monostate;

public class VideoCtrlState {

    protected final static VideoCtrlState Idle = new CtrlIdle();
    protected final static VideoCtrlState Busy = new CtrlBusy();
    protected static VideoCtrlState state = Idle;
    protected static StateNotify notify;

    public void setNotify(StateNotify notify) {
        VideoCtrlState.notify = notify;
    }

    public void toIdle() {
        state = Idle;
        if(notify != null) notify.onIdle();
    }

    public void toBusy() {
        state = Busy;
        if(notify != null) notify.onBusy();
    }

    public void trigger() {
        state.trigger();
    }

}
