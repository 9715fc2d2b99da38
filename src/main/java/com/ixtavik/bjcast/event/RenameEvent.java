/*
 * Empty EventBus marker class; its type alone is the signal.
 */
package com.ixtavik.bjcast.event;

public class RenameEvent {
}
