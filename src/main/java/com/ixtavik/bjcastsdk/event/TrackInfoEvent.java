/*
 * Holds track text and a channel id; the constructor does not set albumUri, so it stays null until
 * setAlbumUri is called.
 */
package com.ixtavik.bjcastsdk.event;

import lombok.Data;

@Data
public class TrackInfoEvent {
    private String album;
    private String title;
    private String artist;
    private String albumUri;
    private int channelId;

    public TrackInfoEvent(int channelId, String album, String title, String artist) {
        this.channelId = channelId;
        this.album = album;
        this.title = title;
        this.artist = artist;
    }
}
