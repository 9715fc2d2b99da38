/*
 * Shows a media channel's video on a texture surface and draws a remote mouse cursor over it as an
 * ImageView. When the surface becomes available it is handed to the channel, and it is cleared
 * from the channel when the surface is destroyed. Three EventBus subscribers run on the main
 * thread, and each receives every MouseEvent, so each one filters by tag and channel id. Icon and
 * position updates both feed setCursorView, which draws nothing until it has a bitmap, a position
 * and a nonzero video height.
 */
package com.ixtavik.bj60Box.view.textureview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Surface;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixtavik.bj60Box.event.MouseEvent;
import com.ixtavik.cbox.module.MediaChannel;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BJCastTextureView extends BaseTextureView {
	private static final String TAG = BJCastTextureView.class.getSimpleName();
	/**
	 * A value of -1 on both axes means no position has arrived yet, and setCursorView checks for
	 * that pair.
	 */
	int cursorLocationX = -1;
	int cursorLocationY = -1;
	Bitmap cursorBitmap;
	/**
	 * Ratio of the video's pixel height to the displayed texture height, recomputed on each draw;
	 * cursor sizes and offsets in video pixels are divided by it.
	 */
	float cursorScale = 0;
	int cursorWidth = 0;
	int cursorHeight = 0;
	int rotationVideoWidth = 0;
	int rotationVideoHeight = 0;
	/**
	 * Created together with mouseView on the first draw and reused after that.
	 */
	FrameLayout.LayoutParams cursorParams;
	private ImageView mouseView;

	public BJCastTextureView(@NonNull Context context) {
		super(context);
	}

	public BJCastTextureView(@NonNull Context context,
			@Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public BJCastTextureView(@NonNull Context context,
			@Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void onCreate(MediaChannel mediaChannel) {
		super.onCreate(mediaChannel);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {
		// The channel decodes into this new Surface, which wraps the texture.
		getChannel().setSurface(new Surface(surface));
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		getChannel().setSurface(null);
		// Returning false tells TextureView not to release the SurfaceTexture itself.
		return false;
	}

	// tag 2: cursor icon changed
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMouseEvent(MouseEvent event) {
		// All three subscribers see every MouseEvent, so the tag and channel id checks keep each
		// one to its own kind and channel.
		if (event.tag == 2
				&& event.channelID == getChannelId()) {
			cursorBitmap = event.bitmap;
			// Native cursor size in video pixels, scaled down to screen size when drawn.
			cursorWidth = event.bitmap.getWidth();
			cursorHeight = event.bitmap.getHeight();
			setCursorView(true);
		}
	}

	// tag 1: cursor show/hide
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMouseShowEvent(MouseEvent event) {
		if (event.tag == 1
				&& event.channelID == getChannelId()) {
			boolean isShow = event.isShow;
			// Only hiding is handled here; the cursor becomes visible again the next time
			// setCursorView runs.
			if (!isShow && mouseView != null) {
				mouseView.setVisibility(GONE);
			}
		}
	}

	// tag 3: cursor position
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMousePositionEvent(MouseEvent event) {
		if (event.tag == 3
				&& event.channelID == getChannelId()) {
			short x = event.x;
			short y = event.y;
			// Coordinates are widened from short and stay in video pixel space until setCursorView
			// divides them by the scale.
			cursorLocationX = x;
			cursorLocationY = y;
			setCursorView(false);
		}
	}

	private void setCursorView(boolean isIconChange) {
		// Returns without drawing until the bitmap, a position and the video height are all known;
		// a zero video height would make cursorScale zero and every division below infinite.
		if (cursorBitmap == null
				|| (cursorLocationX == -1 && cursorLocationY == -1)
				|| video_height == 0)
			return;
		// The texture is centered in the maxWidth by maxHeight area, so these margins are the
		// letterbox offsets; for example, maxHeight 1080 and texture height 900 give marginTop 90.
		int marginTop = (maxHeight - textureParams.height) / 2;
		int marginLeft = (maxWidth - textureParams.width) / 2;
		// For example, a video height of 1080 on a texture 540 high gives a scale of 2, so a 32x32
		// cursor at (400, 300) becomes 16x16, placed at marginLeft + 200 and marginTop + 150.
		cursorScale = video_height / (float) textureParams.height;
		int ivCursorWidth = (int) (cursorWidth / cursorScale);
		int ivCursorHeight = (int) (cursorHeight / cursorScale);
		int cursorMarginLeft = (int) (marginLeft + cursorLocationX
				/ cursorScale);
		int cursorMarginTop = (int) (marginTop + cursorLocationY / cursorScale);
		// The first draw creates the view and its params; later draws change the same params
		// object and set it again so the layout is redone.
		if (mouseView == null) {
			mouseView = new ImageView(getContext());
			cursorParams = new FrameLayout.LayoutParams(ivCursorWidth,
					ivCursorHeight);
			cursorParams.setMargins(0, 0, cursorMarginLeft, cursorMarginTop);
			mouseView.setLayoutParams(cursorParams);
			mouseView.setScaleType(ImageView.ScaleType.FIT_XY);
			addView(mouseView);
		} else {
			cursorParams.width = ivCursorWidth;
			cursorParams.height = ivCursorHeight;
			cursorParams.setMargins(cursorMarginLeft, cursorMarginTop, 0, 0);
			mouseView.setLayoutParams(cursorParams);
		}
		// The bitmap is set again on every draw, including draws that only move the cursor.
		mouseView.setImageBitmap(cursorBitmap);
		mouseView.setVisibility(VISIBLE);
	}

	@Override
	public void setDisplayViewCount(int count) {
		super.setDisplayViewCount(count);
	}

}
