/*
 * Connects a surface to BaseSurfaceView's channel like the other surface views, and also draws the
 * remote mouse cursor over the video. Three EventBus handlers each receive every MouseEvent and
 * act only on their own tag and this view's channel id. One stores the cursor bitmap, one hides
 * the cursor, and one stores its position. The bitmap and position paths both call setCursorView.
 * That method scales the cursor from video pixels into the displayed video's area and positions an
 * ImageView child that is created on first use.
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

public class BJSurfaceView extends BaseSurfaceView {

    public BJSurfaceView(Context context) {
        super(context);
    }

    public BJSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BJSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onCreate(MediaChannel channel, UserInfo userInfo) {
        super.onCreate(channel, userInfo);
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        Log.i("BJSurfaceView", "surfaceCreated: setSurface");
        getChannel().setSurface(holder.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i("AirUrlSurfaceView", "surfaceChanged: setSurfaceHolder");
        getChannel().setSurfaceHolder(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("BJSurfaceView", "surfaceDestroyed: setSurface");
        // Unlike surfaceCreated, this tolerates a channel that has not been set yet.
        if (getChannel() != null) {
            getChannel().setSurface(null);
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
    public UserInfo getUserInfo() {
        return null;
    }

    @Override
    public void setDisplayViewCount(int count) {

    }

    /**
     * -1 marks that no position has arrived yet; setCursorView draws nothing until one does.
     */
    int cursorLocationX = -1, cursorLocationY = -1;
    /**
     * Holds the scale computed by the most recent setCursorView call.
     */
    float cursorScale = 0;
    Bitmap cursorBitmap;
    private ImageView mouseView;
    FrameLayout.LayoutParams cursorParams;
    int cursorWidth = 0;
    int cursorHeight = 0;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMouseEvent(MouseEvent mouseEvent) {
        // tag=2: cursor bitmap
        if (mouseEvent.tag == MouseEvent.MOUSEBITMAP) {
            if (mouseEvent.channelID == getChannelId()) {
                // A new bitmap replaces the old one, and its pixel size becomes the unscaled
                // cursor size. The cursor is drawn only once a position is known.
                cursorBitmap = mouseEvent.bitmap;
                cursorWidth = mouseEvent.bitmap.getWidth();
                cursorHeight = mouseEvent.bitmap.getHeight();
                setCursorView(true);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMouseShowEvent(MouseEvent mouseEvent) {
        // tag=1: cursor visibility
        if (mouseEvent.tag == MouseEvent.MOUSEISSHOW) {
            if (mouseEvent.channelID == getChannelId()) {
                // Only hiding is handled here; the cursor becomes visible again the next time
                // setCursorView runs from a bitmap or position event.
                if (!mouseEvent.isShow) {
                    if (mouseView != null) mouseView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMousePositionEvent(MouseEvent mouseEvent) {
        // tag=3: cursor position
        if (mouseEvent.tag == MouseEvent.MOUSEISMOVE) {
            if (mouseEvent.channelID == getChannelId()) {
                short oldLocationX = mouseEvent.x;
                short oldLocationY = mouseEvent.y;
                // Coordinates arrive as shorts in video pixels and are widened to int;
                // setCursorView scales them.
                cursorLocationX = oldLocationX;
                cursorLocationY = oldLocationY;
                setCursorView(false);
            }
        }
    }

    private void setCursorView(boolean isInit) {
        if (cursorBitmap == null) return;
        if (cursorLocationX == -1 && cursorLocationY == -1) return;
        // A zero video height would give a scale of zero, and the cursor size and position would
        // then be divided by it. So nothing is drawn until the inherited video_height is known.
        if (video_height == 0) {
            return;
        }

        // textureParams, maxWidth and maxHeight come from BaseSurfaceView as the displayed video's
        // size and the full area, with the video assumed to be centred.
        int startX = 0, startY = 0, uiWidth = textureParams.width, uiHeight = textureParams.height, screenWidth = maxWidth, screenHeight = maxHeight, imageWidth, imageHeight;

        // The height ratio alone sets the scale for both axes. Example: a video_height of 1080
        // shown at a uiHeight of 720 gives a scale of 1.5. A 1920 x 1080 area around a 1280 x 720
        // picture gives startX 320 and startY 180.
        float scale = (float) video_height / uiHeight;

        startY = (screenHeight - uiHeight) / 2;
        startX = (screenWidth - uiWidth) / 2;

        cursorScale = scale;

        imageWidth = (int) (cursorWidth / scale);
        imageHeight = (int) (cursorHeight / scale);

        // Continuing the example, a cursor at video (300, 150) lands at 320 + 200 = 520 and 180 +
        // 100 = 280. A 48 x 48 cursor bitmap is drawn at 32 x 32, and the int casts drop any
        // fractions.
        int cursorX = (int) (startX + cursorLocationX / scale);
        int cursorY = (int) (startY + cursorLocationY / scale);

        // The ImageView is created and added once; later calls reuse it and change only its size
        // and top-left margins.
        if (mouseView == null) {
            mouseView = new ImageView(getContext());
            cursorParams = new FrameLayout.LayoutParams(imageWidth, imageHeight);
            cursorParams.setMargins(cursorX, cursorY, 0, 0);

            mouseView.setLayoutParams(cursorParams);
            mouseView.setScaleType(ImageView.ScaleType.FIT_XY);
            addView(mouseView);
        } else {
            cursorParams.width = imageWidth;
            cursorParams.height = imageHeight;
            cursorParams.setMargins(cursorX, cursorY, 0, 0);
            mouseView.setLayoutParams(cursorParams);
        }
        mouseView.setImageBitmap(cursorBitmap);
        mouseView.setVisibility(View.VISIBLE);
    }
}
