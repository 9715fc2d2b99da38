package com.ixtavik.bjcastsdk.base;

/**
 * 音频信息
 */

public class AudioInfo {

    /**
     * Set only through setCoverArt. The caller's array is stored as is, not copied.
     */
    private byte[] coverArt = null;// 封面
    private String title;// 音乐名称
    private String artist;// 艺术家名称
    private String ablum;// 专辑名称
    private int channelID;// 音频 通道ID
    private int len;
    private String albumUri;

    public AudioInfo(){
    }

    /**
     * Sets albumUri. coverArt stays null and len stays 0 until their setters are called.
     */
    public AudioInfo(String title, String artist, String ablum, int channelID, String uri) {

        this.title = title;
        this.artist = artist;
        this.ablum = ablum;
        this.channelID = channelID;
        this.albumUri=uri;
    }

    /**
     * Takes the channel ID first. albumUri is left null here.
     */
    public AudioInfo(int channelID ,String title, String artist, String ablum) {

        this.channelID = channelID;
        this.title = title;
        this.artist = artist;
        this.ablum = ablum;
    }

    /**
     * @return the coverArt
     */
    public byte[] getCoverArt() {
        return coverArt;
    }

    /**
     * @param coverArt the coverArt to set
     */
    public void setCoverArt(byte[] coverArt) {
        this.coverArt = coverArt;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return the artist
     */
    public String getArtist() {
        return artist;
    }

    /**
     * @param artist the artist to set
     */
    public void setArtist(String artist) {
        this.artist = artist;
    }

    /**
     * @return the ablum
     */
    public String getAblum() {
        return ablum;
    }

    /**
     * @param ablum the ablum to set
     */
    public void setAblum(String ablum) {
        this.ablum = ablum;
    }

    /**
     * @return the channelID
     */
    public int getAudioChannelID() {
        // Reads the channelID field. The accessor names say "AudioChannelID", not "channelID".
        return channelID;
    }

    /**
     * @param channelID the channelID to set
     */
    public void setAudioChannelID(int channelID) {
        this.channelID = channelID;
    }

    /**
     * @return the len
     */
    public int getLen() {
        return len;
    }

    /**
     * @param len the len to set
     */
    public void setLen(int len) {
        this.len = len;
    }

    public String getAlbumUri() {
        return albumUri;
    }

    public void setAlbumUri(String albumUri) {
        this.albumUri = albumUri;
    }
}
