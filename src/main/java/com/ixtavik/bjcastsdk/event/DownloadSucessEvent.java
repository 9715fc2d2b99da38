/*
 * Carries one path string, set by the constructor and readable only through getPath.
 */
package com.ixtavik.bjcastsdk.event;

public class DownloadSucessEvent {
    String path;

    public DownloadSucessEvent(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
