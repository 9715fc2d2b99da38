/*
 * Lists the playback states a player engine moves through; each value number runs 0 to 8 in
 * declaration order, so getValue matches ordinal().
 */
package com.ixtavik.bjcastsdk.base;

/**
 * getValue gives each state a stable number; the descriptions are only used for logging.
 */
public enum PlayerState {
    PLAYER_STATE_UNINIT("UNINIT", 0),
    PLAYER_STATE_INIT("INIT", 1),
    PLAYER_STATE_PREPARING("PREPARING", 2),
    PLAYER_STATE_PREPARED("PREPARED", 3),
    PLAYER_STATE_STARTED("STARTED", 4),
    PLAYER_STATE_PAUSED("PAUSED", 5),
    PLAYER_STATE_RELEASED("RELEASED", 6),
    PLAYER_STATE_COMPLETED("COMPLETED", 7),
    PLAYER_STATE_ERROR("ERROR", 8);
    private String descp;
    private int value;

    private PlayerState(String desp, int v) {
        this.descp = desp;
        this.value = v;
    }

    /**
     * Wraps the label in braces for logs, so PLAYER_STATE_STARTED prints as "{STARTED}".
     */
    public String toString() {
        return "{" + descp + "}";
    }

    public int getValue() {
        return value;
    }
}
