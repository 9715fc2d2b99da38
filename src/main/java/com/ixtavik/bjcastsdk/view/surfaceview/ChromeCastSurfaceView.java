/*
 * Renders a cast video stream onto a surface and overlays a mouse cursor image on it. The
 * SurfaceHolder callbacks pass the current Surface and holder to the channel from getChannel(),
 * and clear the Surface on destruction. Three EventBus subscribers run on the main thread.
 * EventBus hands each of them every MouseEvent, so each keeps only its own tag and this view's
 * channel id. Bitmap and move events update the shared cursor fields and then call setCursorView,
 * which scales and places a lazily created ImageView over the video.
 */
package com.ixtavik.bjcastsdk.view.surfaceview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixtavik.bjcastsdk.event.MouseEvent;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.UserInfo;
import com.ixtavik.cbox.util.Log;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChromeCastSurfaceView extends BaseSurfaceView {

    /**
     * Latest cursor image from a bitmap event; while it is null, setCursorView draws nothing.
     */
    Bitmap cursorBitmap;
    /**
     * -1 means no position has arrived yet. Coordinates are in the video's own pixel space and are
     * divided by cursorScale before use.
     */
    int cursorLocationX = -1;
    int cursorLocationY = -1;
    /**
     * Ratio of video pixels to on-screen pixels, recomputed on every setCursorView call.
     */
    float cursorScale = 0;
    int cursorWidth = 0;
    int cursorHeight = 0;

    private ImageView mouseView;
    FrameLayout.LayoutParams cursorParams;
    UserInfo userinfo = null;

    public ChromeCastSurfaceView(Context context) {
        super(context);
    }

    public ChromeCastSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChromeCastSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onCreate(MediaChannel channel, UserInfo userInfo) {
        super.onCreate(channel, userInfo);
        // Kept in this subclass as well as being passed to the base class.
        userinfo = userInfo;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        com.ixtavik.cbox.util.Log.i("ChromeCastSurfaceView", "surfaceCreated: setSurface");
        // Hands the channel the new Surface as soon as it exists, so decoded frames have a target.
        this.getChannel().setSurface(surfaceHolder.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        com.ixtavik.cbox.util.Log.i("AirUrlSurfaceView", "surfaceChanged: setSurfaceHolder");
        // Runs again on every format or size change, so the channel always holds the current
        // holder.
        this.getChannel().setSurfaceHolder(holder);
    }

    /**
     * Called immediately before a surface is being destroyed. After returning from this call, you
     * should no longer try to access this surface. If you have a rendering thread that directly
     * accesses the surface, you must ensure that thread is no longer touching the Surface before
     * returning from this function.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        com.ixtavik.cbox.util.Log.i("ChromeCastSurfaceView", "surfaceDestroyed: setSurface");
        // Clears the channel's Surface before the system releases it, so nothing keeps rendering
        // into a destroyed surface.
        this.getChannel().setSurface(null);
    }

    @Override
    public View getSurfaceView() {
        return null;
    }

    @Override
    public UserInfo getUserInfo() {
        return null;
    }

    @Override
    public int getTitleStatus() {
        return 0;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMouseEvent(MouseEvent event) {
        // All three subscribers receive this same event type, so each filters by tag first and
        // then by channel id.
        if (event.tag == MouseEvent.MOUSEBITMAP) {
            if (event.channelID == getChannelId()) {
                cursorBitmap = event.bitmap;
                cursorWidth = event.bitmap.getWidth();
                cursorHeight = event.bitmap.getHeight();
                setCursorView(true);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMouseShowEvent(MouseEvent event) {
        if (event.tag == MouseEvent.MOUSEISSHOW) {
            if (event.channelID == getChannelId()) {
                // Only hiding is handled here. The cursor reappears through setCursorView on the
                // next bitmap or move event.
                if (!event.isShow) {
                    if (mouseView != null) {
                        mouseView.setVisibility(GONE);
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMousePositionEvent(MouseEvent event) {
        if (event.tag == MouseEvent.MOUSEISMOVE) {
            if (event.channelID == getChannelId()) {
                int locationX = event.x;
                int locationY = event.y;
                // Stored even when no bitmap exists yet, so a later bitmap event can place the
                // cursor at once.
                cursorLocationX = locationX;
                cursorLocationY = locationY;
                setCursorView(false);
            }
        }
    }

    private void setCursorView(boolean isUpdateCursor) {
        // Nothing is drawn until a bitmap and at least one real coordinate have both arrived.
        if (cursorBitmap != null && (cursorLocationX != -1 || cursorLocationY != -1)) {

            // With a zero video height the scale below would be zero and every division by it
            // would blow up.
            if (video_height == 0) {
                return;
            }
            // These offsets are added to the margins, so the cursor is measured from the picture's
            // edge rather than the view's edge.
            int vSpace = (maxHeight - textureParams.height) / 2; // 视频上下属性黑边
            int hSpace = (maxWidth - textureParams.width) / 2; // 视频左右属性黑边

            // Example: a video 1080 high shown 540 high gives a scale of 2.0. A 32x32 cursor then
            // becomes 16x16, and video x 400 becomes 200 plus hSpace.
            cursorScale = (float) video_height / (float) textureParams.height; // 视频实际高度/surfaceview高度
            int width = (int) (cursorWidth / cursorScale);
            int height = (int) (cursorHeight / cursorScale);
            int leftMargin = (int) (hSpace + cursorLocationX / cursorScale);
            int topMargin = (int) (vSpace + cursorLocationY / cursorScale);

            // The ImageView is created once, on the first call that gets this far, and reused
            // afterwards; later calls only rewrite its layout params.
            if (mouseView == null) {
                mouseView = new ImageView(getContext());
                cursorParams = new FrameLayout.LayoutParams(width, height);
                cursorParams.setMargins(leftMargin, topMargin, 0, 0);
                mouseView.setLayoutParams(cursorParams);
                mouseView.setScaleType(ImageView.ScaleType.FIT_XY);
                addView(mouseView);
            } else {
                cursorParams.width = width;
                cursorParams.height = height;
                cursorParams.setMargins(leftMargin, topMargin, 0, 0);
                mouseView.setLayoutParams(cursorParams);
            }

            // Applied on every call, which also undoes a hide from onMouseShowEvent.
            mouseView.setImageBitmap(cursorBitmap);
            mouseView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void setDisplayViewCount(int count) {
        super.setDisplayViewCount(count);
    }
}
