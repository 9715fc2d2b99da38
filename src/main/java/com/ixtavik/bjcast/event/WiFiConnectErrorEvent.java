/*
 * Empty marker the receiver posts when the supplicant reports an authentication error.
 */
package com.ixtavik.bjcast.event;

public class WiFiConnectErrorEvent {
}
