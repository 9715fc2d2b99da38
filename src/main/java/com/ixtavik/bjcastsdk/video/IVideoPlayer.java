/*
 * Playback operations a player offers: play, pause, speed, current position and duration, seeking,
 * and a registered playback listener.
 */
package com.ixtavik.bjcastsdk.video;

public interface IVideoPlayer {
    public void play();

    public void pause();

    public float getSpeed();

    public void setSpeed(float speed);

    public int getPts();

    public int getDuation();

    public void seek(int position);

    public void setVideoListener(VideoListener listener);

    public VideoListener getVideoListener();
}
