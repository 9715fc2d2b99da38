/*
 * Shows a media channel's video on a texture surface, handing the Surface to the channel and
 * clearing it on destroy. It also rotates and rescales the texture when a VideoRotateEvent arrives
 * for its own channel.
 */
package com.ixtavik.bj60Box.view.textureview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;

import com.ixtavik.bj60Box.event.VideoRotateEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DlnaVideoTextureView extends BaseTextureView {
	private static final String TAG = DlnaVideoTextureView.class.getSimpleName();

	public DlnaVideoTextureView(@NonNull Context context) {
		super(context);
	}

	public DlnaVideoTextureView(@NonNull Context context,
								@Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public DlnaVideoTextureView(@NonNull Context context,
								@Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
										  int height) {
		getChannel().setSurface(new Surface(surface));
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		getChannel().setSurface(null);
		return false;
	}

	/**
	 * Rotation is in degrees, and multiples of 180 keep the original orientation, so the scale is
	 * reset to 1. Any other angle turns the video sideways, so the size is computed with height
	 * and width swapped, and the first element of the result is divided by the current texture
	 * height. For example, 720 over 1080 gives a scale of about 0.667.
	 */
	public void sizeChange(int rotation) {
		textureView.setRotation(rotation);
		if(rotation % 180 == 0) {
			textureView.setScaleX(1.0f);
			textureView.setScaleY(1.0f);
		} else {
			int [] newSize = getScaleSize(video_height, video_width);
			float scale = (float)newSize[0] / textureParams.height;
			textureView.setScaleX(scale);
			textureView.setScaleY(scale);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRotateChannel(VideoRotateEvent event) {
		Log.i(TAG, "onVideoRotateEvent channel:" + event);
		// Every view receives every rotate event, so only events for this view's channel are
		// applied.
		if(event.getChannelID() == getChannelId()) {
			sizeChange(event.getAngle());
		}
	}
}
