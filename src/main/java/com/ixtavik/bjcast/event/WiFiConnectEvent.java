/*
 * Empty marker the receiver posts when the supplicant state reaches COMPLETED.
 */
package com.ixtavik.bjcast.event;

public class WiFiConnectEvent {
}
