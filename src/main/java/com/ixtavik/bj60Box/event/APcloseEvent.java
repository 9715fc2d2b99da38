/*
 * Empty marker event class with no fields; it carries only its type.
 */
package com.ixtavik.bj60Box.event;

public class APcloseEvent {
}
