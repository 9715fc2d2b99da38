/*
 * Abstract base for one media channel, keeping a lifecycle state, a channel id, the negotiated
 * MediaChannelInfo, a render Surface and a string-keyed property table. Subclasses must supply
 * open and close. Nearly every other hook (frame delivery, playback control, cursor, volume, track
 * info, statistics) is an empty default or returns a fixed value, so a subclass overrides only
 * what it handles. State changes pass through setStateNoSync, which treats MC_DEAD as final.
 * Buffer requests route through reqBuffer(int, int), which yields null here unless overridden.
 */
package com.ixtavik.cbox.module;

import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.util.Hashtable;

public abstract class MediaChannel {
    private static String TAG = Util.TAG;
    private ChannelViewInfo viewInfo;
    /**
     * Lifecycle values; desc is used only by toString, so MC_OPENED prints as
     * MCState{desc='OPENED'}, which is the text the state-change logs show.
     */
    public enum MCState {
        MC_CREATED ("CREATED"),
        MC_OPENED ("OPENED"),
        MC_RUN_BACK ("RUN_BACK"),
        MC_RUN_FRONT("RUN_FRONT"),
        MC_STOP("STOP"),
        MC_DEAD ("DEAD")
        ;
        MCState(String tag) {
            this.desc = tag;
        }

        String desc;

        @Override
        public String toString() {
            return "MCState{" +
                    "desc='" + desc + '\'' +
                    '}';
        }
    }
    /**
     * Set once by the constructor and never replaced; getMediaInfo returns this same reference.
     */
    private  MediaChannelInfo  media_info;
    protected MCState state;
    /**
     * Hashtable rejects null keys and values, so setProp with a null argument throws
     * NullPointerException rather than storing or clearing an entry.
     */
    private Hashtable<String, Object> props = new Hashtable<>();
    /**
     * Stays -1 from construction until setChannelId is called, so log lines written before then
     * show channel:-1.
     */
    protected int      channelId;
    protected Surface  surface = null;
    protected SurfaceHolder surfaceHodler = null;
    /**
     * The default accepts the offered info unchanged and hands the same object back.
     */
    public MediaChannelInfo mediaNegotiation (MediaChannelInfo channelValue) {
        return channelValue;
    }
    public MediaChannelInfo getMediaInfo() {
        return media_info;
    }

    public MediaChannel (MediaChannelInfo channelValue) {
        media_info = channelValue;
        state = MCState.MC_CREATED;
        channelId = -1;
    }
    public abstract boolean open();
    public abstract void close();
    public  void onFrame(int tp, int pts, int duation) {
    }

    /**
     * Returns null whenever reqBuffer does, which the base class always does. Otherwise it stamps
     * the requested length and timestamp onto the buffer before returning it.
     */
    public ComBuffer reqBufferAndSetLenTs(int len, long pts) {
        ComBuffer buffer = reqBuffer(len, 0);
        if (buffer != null) {
            buffer.setTs(pts);
            buffer.setLen(len);
        }
        return buffer;
    }
    // the third argument is not used
    public ComBuffer reqBufferAndSetLenTs(int len, long pts, int type) {
        // reqBuffer(len) forwards as reqBuffer(len, 0), so both overloads end up in the same call.
        ComBuffer buffer = reqBuffer(len);
        if (buffer != null) {
            buffer.setTs(pts);
            buffer.setLen(len);
        }
        return buffer;
    }
    /**
     * channelValue is ignored here. With a non-null info, info.ip must also be non-null, because
     * the property table refuses null values.
     */
    public  void onReConnect(MediaChannelInfo channelValue, UserInfo info) {
        if (info != null) {
            setProp("user", info);
            setProp("ip", info.ip);
        }
    }
    public  ComBuffer reqBuffer(int length) {
        return reqBuffer(length, 0);
    }
    /**
     * Single override point for all buffer requests; the default null makes both
     * reqBufferAndSetLenTs overloads return null.
     */
    public  ComBuffer reqBuffer(int length, int type) {
        return null;
    }
    public     boolean isUseComBufferPool() { return false;};
    public     void    play() {
    }
    public  void pause() {

    }
    public  void seek(int sec) {
    }
    public  int getPlayerStatus() {
        return  0;
    }
    public  void onRecoverHeartbeat() {
    }
    public  void onAudioFrame(byte []bytes, int len, long timestamp) {

    }
    public  void onVideoFrame(byte[] bytes, int len, long timestamp) {

    }
    public  void onAudioFrame(ByteBuffer buffer, int offset, int len, long timestamp) {

    }
    public  void onVideoFrame(ByteBuffer buffer, int offset, int len, long timestamp) {

    }
    public  void onAudioFrame(ComBuffer buffer) { }
    public  void onVideoFrame(ComBuffer buffer) { }


    /**
     * Fixed defaults of pts 1 and duration 0 until a subclass overrides them.
     */
    public  int getPts() { return 1; };
    public  int getDuation() {return 0;};
    /**
     * Returns null both for a key that is absent and, through the containsKey check, without ever
     * reaching a stored null, since none can be stored.
     */
    public Object getProp(String name) {
        if (props.containsKey(name)) {
            return props.get(name);
        }
        return null;
    }


    /**
     *  @param videoCodecType: 0: Unknown, 1:H264  ...
     *  @param profile: BP(0x42),MP(0x4D,0x58), Hp(0x64)
     */
    public  void onNotifyMirrorVideoCodecPara(int videoCodecType, int profile, byte[] buf, int bufLen) {

    }
    public void setProp(String key, Object v) {
        props.put(key, v);
    }

    public void showPicture(ComBuffer path) {

    }
    public  void showPicture(String fileName) {

    }

    public void rotate(int rotate) {

    }
    public void setSurface(Surface surface) { this.surface = surface;};
    /**
     * The holder and the surface are kept in step: a non-null holder replaces surface with the
     * holder's Surface, and a null holder clears both. setSurface alone leaves surfaceHodler
     * untouched.
     */
    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        this.surfaceHodler = surfaceHolder;
         if (surfaceHolder != null) {
             this.surface = surfaceHolder.getSurface();
         } else {
             surface = null;
         }
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }
    public void onChannelEvent(int event, String detail) {
    }
    public void setUnmute(){

    }
    public void setMute(){

    }
    public void setVolume(int percent){

    }
    /**
     * Adds no locking of its own; it only forwards to setStateNoSync.
     */
    public void setState(MCState state) {
        setStateNoSync(state);
    }
    public MCState getState() {
        return state;
    }

    /**
     * Setting the current state again is a silent no-op. Leaving MC_DEAD is refused with a
     * warning, so DEAD is terminal: DEAD to OPENED logs a warning and the state stays DEAD. Any
     * other change is logged at info level and then applied.
     */
    public void setStateNoSync(MCState state) {
        if (this.state != state) {
            if (this.state == MCState.MC_DEAD) {
                Log.w(TAG, "channel:" + getChannelId() + "can not change state from " + this.state.toString() + " to:" + state.toString());
                return;
            }
            Log.i(TAG, "channel:" + getChannelId() + " state from " + this.state.toString() + " to:" + state.toString());
            this.state = state;
        }
    }

    /// return heartbeat interval: 1, already received heart beat, no need send
    public  int onLostHeartbeat(int num) {
        return 0;
    }
    public void updateCursorPos(short x, short y) {

    }
    public void updateCursorShape(byte[] shape_id) {

    }
    public void hindCursor() {

    }
    public void onMediaStatistics(MediaStatistics info, MediaStatistics lastInfo) {

    }
    public void ctrl(int cmd) {
    }

    public int getRotate() {
        return 0;
    }
    public void onRefreshTrackInfo(String albumName, String artists,String title) {
    }
    public void onRefreshCoverArt(byte[] binaryData, int mime_type) {
    }
    public void onUpdateMediaRsp(MediaChannelInfo channelInfo) {

    }
    public void setTrackCodecInfo(byte[] data, int data_len, String contentType) {

    }
    public void notifyTrackCodecInfo(int type, AudioTrackInfo trackInfo) {}
    public ChannelViewInfo getViewInfo() {
        return viewInfo;
    }

    public void setViewInfo(ChannelViewInfo viewInfo) {
        this.viewInfo = viewInfo;
    }
}
