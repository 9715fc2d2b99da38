/*
 * Base for a channel's video decoder that holds the state shared by concrete decoders: the
 * channel, output surface, picture size, render strategy, statistics, error listener and dump
 * settings. Subclasses supply open, onVideoFrame and close, and they may override
 * onNotifyMirrorVideoCodecPara, which does nothing here. The base class only stores and returns
 * these values and does no decoding itself.
 */
package com.ixtavik.media.player;

import android.view.Surface;

import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.media.cast.ChannelRenderStrategy;
import com.ixtavik.media.cast.DefaultChannelRenderStrategy;
import com.ixtavik.media.stat.VideoStatInfo;

public abstract class MediaCodecVideoDecodeWrapper {

    
	/**
	 * Values for codecCreateStrategy; the constructor sets the first, and nothing in this class
	 * moves it to the others.
	 */
	public static final int CONST_CREATE_CODEC_IN_INIT = 0;
	public static final int CONST_CREATE_CODEC_SURFCAE_READY = 1;
	public static final int CONST_CREATE_CODEC_SURFCAE_AND_VIDEOCODEC_READY = 2;
	public static final int CONST_CREATE_CODEC_SURFCAE_AND_VIDEOCODEC_CHANGED = 3;
	
	protected MediaChannel mediaChannel;
	public VideoStatInfo videoStat;

	/**
	 * Both stay -1 until a subclass records a real size, so the getters return -1 while the size
	 * is unknown.
	 */
	protected int videoWidth = -1;
	protected int videoHeight = -1;
	
	protected ChannelRenderStrategy renderStrategy;

	//相关状态
	protected int codecCreateStrategy;
	
	//用于显示视频图像
	protected Surface surface;

	//解码错误监听
	protected MediaCodecVideoDecodeListener videoDecoderListener;

	//是否dump
	protected boolean dump = false;
	//路径
	protected String dumpPath;
	
	/**
	 * Starts with a new VideoStatInfo and a DefaultChannelRenderStrategy, and either can be
	 * replaced through its setter.
	 */
	public MediaCodecVideoDecodeWrapper(MediaChannel mediaChannel) {

		this.mediaChannel = mediaChannel;
		this.videoStat = new VideoStatInfo();
		this.codecCreateStrategy = CONST_CREATE_CODEC_IN_INIT;
		this.renderStrategy  = new DefaultChannelRenderStrategy();
	}

	public abstract void onVideoFrame(byte[] videoBuffer,int offset,long ts);

	//通知码流对应的codec参数信息，默认不处理
	public void onNotifyMirrorVideoCodecPara(int codecId, int codecParam, byte[] videoCodecPara, int len) {
		
	}		

	public int getVideoWidth() {
		return videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public abstract boolean open();

	public abstract void close();

	// 统计相关
	public void stat() {
	}

	public MediaChannel getMediaChannel() {
		return mediaChannel;
	}

	public void setMediaChannel(MediaChannel mediaChannel) {
		this.mediaChannel = mediaChannel;
	}

	public VideoStatInfo getVideoStat() {
		return videoStat;
	}

	public void setVideoStat(VideoStatInfo videoStat) {
		this.videoStat = videoStat;
	}

	public void setSurface(Surface surface) {

		this.surface = surface;
	}

	public Surface getSurface() {
		return this.surface;
	}

	public boolean isDump() {
		return dump;
	}

	public void setDump(boolean dump) {
		this.dump = dump;
	}

	public void setDumpPath(String dumpPath) {
		this.dumpPath = dumpPath;
	}

	public ChannelRenderStrategy getRenderStrategy() {
		return renderStrategy;
	}

	public void setRenderStrategy(ChannelRenderStrategy renderStrategy) {
		this.renderStrategy = renderStrategy;
	}

	public MediaCodecVideoDecodeListener getVideoDecoderListener() {
		return videoDecoderListener;
	}

	public void setVideoDecoderListener(MediaCodecVideoDecodeListener videoDecoderListener) {
		this.videoDecoderListener = videoDecoderListener;
	}

	/**
	 * Throws NullPointerException if mediaChannel has been set to null.
	 */
	protected int getChannelId() {
		return this.mediaChannel.getChannelId();
	}
}
