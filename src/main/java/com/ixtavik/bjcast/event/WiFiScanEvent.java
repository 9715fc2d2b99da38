/*
 * Empty marker the receiver posts when Wi-Fi scan results become available.
 */
package com.ixtavik.bjcast.event;

public class WiFiScanEvent {
}
