/*
 * Event kinds reported to a Listener, each carrying a fixed integer code from 0 to 11 that only
 * this package can read.
 */
package com.ixtavik.bjcastsdk.listener;

public enum  EventCode {
    NETWORK_UNAVAILABLE(0),
    BJ_CAST_INIT_ERROR(1),
    AIRPLAY_INIT_ERROR(2),
    DLNA_INIT_ERROR(3),
    GOOGLE_CAST_INIT_ERROR(4),
    REFRESH_PIN(5),
    SCREEN_IS_FULL(6),
    CERTIFICATE_CANNOT_EMPTY(7),
    AUTH_STATE(8),
    MAC_UNKNOWN(9),
    LICENSE_ERROR(10),
    NOT_ALLOW_CAST(11);

    private EventCode(int _code) {
        this.code = _code;
    }

    final int code;
}
