/*
 * Callback through which a video decoder reports a new picture size or a codec error.
 */
package com.ixtavik.media.player;

public interface MediaCodecVideoDecodeListener {

	public void OnVideoSizeChanged(int width, int height);
	public void OnCodecError();
	
}
