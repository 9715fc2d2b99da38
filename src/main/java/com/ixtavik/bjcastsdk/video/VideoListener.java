/*
 * Callbacks that VideoController receives for playback start, pause and progress refresh.
 */
package com.ixtavik.bjcastsdk.video;

public interface VideoListener {

    public void onStart();

    public void onPause();

    public void onPerFrame();
}
