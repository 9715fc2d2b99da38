/*
 * Empty EventBus marker posted when Wi-Fi state or connection changes.
 */
package com.ixtavik.bjcast.event;

public class NetworkChangeEvent {
}
