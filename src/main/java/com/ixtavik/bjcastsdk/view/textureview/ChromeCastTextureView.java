/*
 * Shows a cast channel's video in a texture view and draws a remote mouse cursor over it, with no
 * input forwarding. Surface callbacks give the channel a Surface built on the texture and clear it
 * on teardown. Main-thread event bus handlers update the cursor bitmap and position for this
 * channel. setCursorView then places a lazily created ImageView once bitmap, position and video
 * height are all known.
 */
package com.ixtavik.bjcastsdk.view.textureview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixtavik.bjcastsdk.event.MouseEvent;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.UserInfo;
import com.ixtavik.cbox.util.Log;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChromeCastTextureView extends BaseTextureView {

    public ChromeCastTextureView(Context context) {
        super(context);
    }

    public ChromeCastTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChromeCastTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onCreate(MediaChannel channel, UserInfo userInfo) {
        super.onCreate(channel, userInfo);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.i("ChromeCastTextureView", "onSurfaceTextureAvailable: setSurface");
        // Each time the texture becomes available, a new Surface is wrapped around it and handed
        // to the channel.
        getChannel().setSurface(new Surface(surface));
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public int getTitleStatus() {
        return 0;
    }

    /**
     * The channel's surface is cleared before the texture is torn down. Returning false tells
     * TextureView not to release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.i("ChromeCastTextureView", "onSurfaceTextureDestroyed: setSurface");
        getChannel().setSurface(null);
        return false;
    }

    /**
     * Returns null, as getSurfaceView does below, so callers must cope with a missing value.
     */
    @Override
    public UserInfo getUserInfo() {
        return null;
    }

    @Override
    public View getSurfaceView() {
        return null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMouseEvent(MouseEvent mouseEvent) {
        // All three handlers receive every posted MouseEvent on the main thread and filter by tag
        // and by this view's channel id.
        if (mouseEvent.tag == MouseEvent.MOUSEBITMAP && mouseEvent.channelID ==this.getChannelId()) {
            cursorBitmap = mouseEvent.bitmap;
            cursorWidth = mouseEvent.bitmap.getWidth();
            cursorHeight = mouseEvent.bitmap.getHeight();
            setCursorView(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMouseShowEvent(MouseEvent mouseEvent) {
        if (mouseEvent.tag == MouseEvent.MOUSEISSHOW && mouseEvent.channelID ==this.getChannelId()) {
            // Only hiding is handled. The cursor is shown again by the next bitmap or position
            // update that reaches setCursorView.
            if (!mouseEvent.isShow) {
                if (mouseView != null) {
                    mouseView.setVisibility(GONE);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMousePositionEvent(MouseEvent mouseEvent) {
        if (mouseEvent.tag == MouseEvent.MOUSEISMOVE && mouseEvent.channelID ==this.getChannelId()) {
            cursorLocationX = mouseEvent.x;
            cursorLocationY = mouseEvent.y;
            setCursorView(false);
        }
    }

    private void setCursorView(boolean isBitmap) {
        if (cursorBitmap!=null){//图片
            // Drawing waits until at least one coordinate has left its initial -1 and the video
            // height is non-zero, since a zero scale could not be divided by.
            if (cursorLocationX!=-1||cursorLocationY!=-1){ //描点
                if (video_height!=0){
                    int diffHeight = (maxHeight - textureParams.height) / 2;
                    int diffWidth = (maxWidth - textureParams.width) / 2;
                    // Example: video_height 720 over texture height 480 gives scale 1.5, so a 48
                    // pixel cursor becomes 32. With maxWidth 900, texture width 853 and maxHeight
                    // 480, point (300, 150) maps to margins (47 / 2 = 23 + 200, 0 + 100) = (223,
                    // 100).
                    cursorScale = (float) video_height / (textureParams.height);
                    int width = (int) (cursorWidth / cursorScale);
                    int height = (int) (cursorHeight / cursorScale);
                    int locationX = (int) (diffWidth + cursorLocationX / cursorScale);
                    int locationY = (int) (diffHeight + cursorLocationY / cursorScale);
                    // Creates and adds the ImageView only on the first draw. After that the same
                    // params object is updated and set again so the new size and margins apply.
                    if (mouseView == null) {
                        mouseView = new ImageView(getContext());
                        cursorParams = new FrameLayout.LayoutParams(width, height);
                        cursorParams.setMargins(locationX, locationY, 0, 0);
                        mouseView.setLayoutParams(cursorParams);
                        mouseView.setScaleType(ImageView.ScaleType.FIT_XY);
                        addView(mouseView);
                    } else {
                        cursorParams.width = width;
                        cursorParams.height = height;
                        cursorParams.setMargins(locationX, locationY, 0, 0);
                        mouseView.setLayoutParams(cursorParams);
                    }
                    mouseView.setImageBitmap(cursorBitmap);
                    mouseView.setVisibility(VISIBLE);
                }
            }
        }
    }

    @Override
    public void setDisplayViewCount(int displayViewCount) {
        super.setDisplayViewCount(displayViewCount);
    }

    /**
     * Cursor state written by the handlers and read by setCursorView. The value -1 means no
     * position has arrived yet.
     */
    private ImageView mouseView;
    Bitmap cursorBitmap;
    int cursorLocationX = -1;
    int cursorLocationY = -1;
    int cursorWidth = 0;
    int cursorHeight = 0;
    float cursorScale = 0f;
    FrameLayout.LayoutParams cursorParams;
}
