/*
 * Empty marker type: it has no fields, so only its class carries meaning.
 */
package com.ixtavik.bjcastsdk.event;

public class DownloadFailEvent {
}
