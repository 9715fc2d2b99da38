/*
 * Holds the URL and display metadata of a pushed media item. Every field is null until its setter
 * is called. toString quotes each field, so an unset field prints as 'null' in single quotes.
 */
package com.ixtavik.cbox.module;

/**
 * Metadata of a pushed media item (DLNA): its URL and the title, artist, album and album art
 * the controller sent with it.
 */
public class MediaModel {
    private String url;
    private String title;
    private String artist;
    private String album;
    /**
     * The album art address is kept as text; nothing in this class loads it.
     */
    private String albumUri;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getAlbumUri() {
        return albumUri;
    }

    public void setAlbumUri(String albumUri) {
        this.albumUri = albumUri;
    }

    /**
     * Meant for logging; no field is escaped, so quotes inside the values appear unchanged.
     */
    @Override
    public String toString() {
        return "MediaModel{" +
                "url='" + url + '\'' +
                ", title='" + title + '\'' +
                ", artist='" + artist + '\'' +
                ", album='" + album + '\'' +
                ", albumUri='" + albumUri + '\'' +
                '}';
    }
}
