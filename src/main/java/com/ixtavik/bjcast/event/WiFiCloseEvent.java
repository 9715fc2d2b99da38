/*
 * Immutable EventBus payload; the receiver sets close true when Wi-Fi becomes enabled.
 */
package com.ixtavik.bjcast.event;

public class WiFiCloseEvent {

    private final boolean close;

    public boolean isClose() {
        return close;
    }

    public WiFiCloseEvent(boolean close) {
        this.close = close;
    }
}
