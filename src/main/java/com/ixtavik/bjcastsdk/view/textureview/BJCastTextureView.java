/*
 * Shows a cast channel's video in a texture view, sends touch and generic motion input back
 * through the cast module, and draws a remote mouse cursor over the picture. The surface callbacks
 * give the channel a Surface built on the texture and clear it on teardown. Main-thread event bus
 * handlers store the cursor bitmap and position in the fields at the bottom, then call
 * setCursorView. That method places an ImageView only once a bitmap, a position and a non-zero
 * video height are all known.
 */
package com.ixtavik.bjcastsdk.view.textureview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixtavik.bjcastsdk.core.CastManager;
import com.ixtavik.bjcastsdk.event.MouseEvent;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.UserInfo;
import com.ixtavik.cbox.util.Log;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BJCastTextureView extends BaseTextureView {

    private static final String TAG = "BJCastTextureView";

    public BJCastTextureView(Context context) {
        super(context);
    }

    public BJCastTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BJCastTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onCreate(MediaChannel channel, UserInfo userInfo) {
        super.onCreate(channel, userInfo);
        // Input on the inner texture view is forwarded and consumed only while the channel
        // rotation is 0 or 180. At any other rotation the listener returns false, so the event is
        // left for other handlers.
        textureView.setOnTouchListener((v, event) -> {
            if (getChannel().getRotate()==0||getChannel().getRotate()==180) {
                // Message 0 goes out at once. Any pending message 1 is dropped and rescheduled, so
                // it fires 5000 ms after the latest touch rather than once per touch.
                if (event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN)) {
                    handler.sendEmptyMessage(0);
                    if (handler.hasMessages(1)) {
                        handler.removeMessages(1);
                    }
                    handler.sendEmptyMessageDelayed(1, 5000);
                }
                CastManager.getMgr().getCastModule().onTouchListener(getChannel(), event, v.getWidth(), v.getHeight());
                return true;
            }
            return false;
        });
        textureView.setOnGenericMotionListener((v, event) -> {
            if (getChannel().getRotate()==0||getChannel().getRotate()==180) {
                CastManager.getMgr().getCastModule().onGenericMotionEvent(getChannel(), event, v.getWidth(), v.getHeight());
                return true;
            }
            return false;
        });
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.i(TAG, "onSurfaceTextureAvailable: setSurface");
        getChannel().setSurface(new Surface(surface));
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.i(TAG, "onSurfaceTextureDestroyed: setSurface");
        // Clears the channel's surface before the texture goes away. Returning false tells
        // TextureView not to release the SurfaceTexture itself.
        getChannel().setSurface(null);
        return false;
    }

    /**
     * Callers get null here, and 0 and null from getTitleStatus and getSurfaceView, so they must
     * handle those values.
     */
    @Override
    public UserInfo getUserInfo() {
        return null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMouseEvent(MouseEvent mouseEvent) {
        // Every posted MouseEvent reaches all three handlers. Each acts only on its own tag and on
        // this view's channel id.
        if (mouseEvent.tag == MouseEvent.MOUSEBITMAP && mouseEvent.channelID ==this.getChannelId()) {
            cursorBitmap = mouseEvent.bitmap;
            cursorWidth = mouseEvent.bitmap.getWidth();
            cursorHeight = mouseEvent.bitmap.getHeight();
            setCursorView();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMouseShowEvent(MouseEvent mouseEvent) {
        if (mouseEvent.tag == MouseEvent.MOUSEISSHOW && mouseEvent.channelID == getChannelId()) {
            // Only a hide request acts here. A show request is ignored, and the cursor reappears
            // on the next update that reaches setCursorView.
            if (!mouseEvent.isShow) {
                if (mouseView != null) {
                    mouseView.setVisibility(GONE);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMousePositionEvent(MouseEvent mouseEvent) {
        if (mouseEvent.tag == MouseEvent.MOUSEISMOVE && mouseEvent.channelID == getChannelId()) {
            cursorLocationX = mouseEvent.x;
            cursorLocationY = mouseEvent.y;
            setCursorView();
        }
    }

    private void setCursorView() {
        if (cursorBitmap != null) {//图片
            // Passes once either coordinate has left its initial -1, so a bitmap alone draws
            // nothing.
            if (cursorLocationX != -1 || cursorLocationY != -1) { //描点
                // Until video_height is known the scale would be zero, so nothing is drawn.
                if (video_height != 0) {
                    // Half the gap between maxWidth/maxHeight and the texture size is the offset
                    // of a centred texture, and the cursor position starts from it.
                    int diffHeight = (maxHeight - textureParams.height) / 2;
                    int diffWidth = (maxWidth - textureParams.width) / 2;
                    // Example: video_height 1080 over texture height 540 gives scale 2, so a 32 by
                    // 32 cursor becomes 16 by 16. With maxWidth 1000, texture width 960 and
                    // maxHeight 600, video point (200, 100) lands at margins (20 + 100, 30 + 50) =
                    // (120, 80).
                    cursorScale = (float) video_height / (textureParams.height);
                    int width = (int) (cursorWidth / cursorScale);
                    int height = (int) (cursorHeight / cursorScale);
                    int locationX = (int) (diffWidth + cursorLocationX / cursorScale);
                    int locationY = (int) (diffHeight + cursorLocationY / cursorScale);
                    // The ImageView and its params are created once and added as a child. Later
                    // calls change the same params object and set it again so the new size and
                    // margins take effect.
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
    public int getTitleStatus() {
        return 0;
    }

    @Override
    public View getSurfaceView() {
        return null;
    }


    @Override
    public void setDisplayViewCount(int displayViewCount) {
        super.setDisplayViewCount(displayViewCount);
    }

    /**
     * Unlike the texture view listener, this forwards and consumes every event whatever the
     * rotation, using the inner texture view's size.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN)) {
            handler.sendEmptyMessage(0);
            if (handler.hasMessages(1)) {
                handler.removeMessages(1);
            }
            handler.sendEmptyMessageDelayed(1, 5000);
        }
        CastManager.getMgr().getCastModule().onTouchListener(getChannel(), event, textureView.getWidth(), textureView.getHeight());
        return true;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        CastManager.getMgr().getCastModule().onGenericMotionEvent(getChannel(), event, textureView.getWidth(), textureView.getHeight());
        return true;
    }

    /**
     * Cursor state shared by the handlers and setCursorView. The value -1 means no position has
     * been received, and cursorParams stays null until the first draw.
     */
    private ImageView mouseView;
    Bitmap cursorBitmap;
    int cursorLocationX = -1;
    int cursorLocationY = -1;
    FrameLayout.LayoutParams cursorParams;
    int cursorWidth = 0;
    float cursorScale = 0f;
    int cursorHeight = 0;
}
