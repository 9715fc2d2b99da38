/*
 * Event carrying one int configuration value, set at construction and read-only.
 */
package com.ixtavik.bj60Box.event;

public class WiDiEvent {
    private int config;
    public WiDiEvent(int config) {
        this.config = config;
    }

    public int getConfig() {
        return config;
    }


}
