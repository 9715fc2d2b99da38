package com.ixtavik.sdk.authservice;

/**
 * One auth result from the auth service. code 0 means licensed; any other code means not
 * licensed (CastManager starts from -1, no result yet). deadlineTs is the licence end in ms since
 * the epoch.
 */
public class AuthState {
    private String token;
    private int code;
    private long startTs;
    private long deadlineTs;

    /**
     * No setters exist, so a new result needs a new object.
     */
    public AuthState(String token, int code, long startTs, long deadlineTs) {
        this.token = token;
        this.code = code;
        this.startTs = startTs;
        this.deadlineTs = deadlineTs;
    }

    /**
     * Only 0 means licensed. Test with == 0, because every other value, -1 included, is
     * unlicensed.
     */
    public int getCode() {
        return code;
    }

    /**
     * Milliseconds since the epoch, comparable with System.currentTimeMillis().
     */
    public long getDeadlineTs() {
        return deadlineTs;
    }

    @Override
    public String toString() {
        return "AuthState{" +
                "token='" + token + '\'' +
                ", code=" + code +
                ", startTs=" + startTs +
                ", deadlineTs=" + deadlineTs +
                '}';
    }
}
