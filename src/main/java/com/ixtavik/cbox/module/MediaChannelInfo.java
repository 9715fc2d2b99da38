/*
 * Carries what a module asks a channel for. The int constructor is for stream channels and sets an
 * empty URL. The String constructor is for URL playback and fixes the play type at 0. Both start
 * with empty track objects and extFT at 0.
 */
package com.ixtavik.cbox.module;

/**
 * What a module asks a channel for: the play type (BJCast/Google Cast 0 web view, 1 surface;
 * DLNA 4 video, 5 music, 6 picture), the media URL and metadata for URL playback, and the
 * negotiated video and audio tracks for streams. Tracks start empty, never null.
 */
public class MediaChannelInfo {
    private int channelPlayType;
    private String urlPath;
    /**
     * Null unless setMediaModel is called, because neither constructor fills it.
     */
    private MediaModel mediaModel;
    private VideoTrackInfo videoTrack;
    private AudioTrackInfo audioTrack;
    private int extFT;  //1:支持 0：不支持

    public MediaChannelInfo(int channelPlayType) {
        this.channelPlayType = channelPlayType;
        this.urlPath = "";
        this.videoTrack = new VideoTrackInfo();
        this.audioTrack = new AudioTrackInfo();
        this.extFT = 0;
    }

    public MediaChannelInfo(String urlPath) {
        // Type 0 is the BJCast/Google Cast web view type. The URL is stored exactly as given, so a
        // null argument stays null.
        this.channelPlayType = 0;
        this.urlPath = urlPath;
        this.videoTrack = new VideoTrackInfo();
        this.audioTrack = new AudioTrackInfo();
        this.extFT = 0;
    }

    public int getChannelPlayType() {
        return channelPlayType;
    }

    public void setChannelPlayType(int channelPlayType) {
        // No check is made that the value is one of the listed play types.
        this.channelPlayType = channelPlayType;
    }

    public String getUrlPath() {
        return urlPath;
    }

    public void setUrlPath(String urlPath) {
        this.urlPath = urlPath;
    }

    public MediaModel getMediaModel() {
        return mediaModel;
    }

    public void setMediaModel(MediaModel mediaModel) {
        this.mediaModel = mediaModel;
    }

    public VideoTrackInfo getVideoTrack() {
        return videoTrack;
    }

    public void setVideoTrack(VideoTrackInfo videoTrack) {
        this.videoTrack = videoTrack;
    }

    public AudioTrackInfo getAudioTrack() {
        return audioTrack;
    }

    public void setAudioTrack(AudioTrackInfo audioTrack) {
        this.audioTrack = audioTrack;
    }

    public int getExtFT() {
        return extFT;
    }

    public void setExtFT(int extFT) {
        this.extFT = extFT;
    }

    @Override
    public String toString() {
        // The model and both tracks print through their own toString, so an unset mediaModel
        // prints as null.
        return "MediaChannelInfo{" +
                "channelPlayType=" + channelPlayType +
                ", urlPath='" + urlPath + '\'' +
                ", mediaModel=" + mediaModel +
                ", videoTrack=" + videoTrack +
                ", audioTrack=" + audioTrack +
                ", extFT=" + extFT +
                '}';
    }
}
