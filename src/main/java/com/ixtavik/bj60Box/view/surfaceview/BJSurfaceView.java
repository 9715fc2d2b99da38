/*
 * Renders a media channel onto the inherited surface and lays a remote mouse cursor over it. The
 * holder's surface is passed to the channel when it is created and cleared when it is destroyed.
 * MouseEvent messages for this view's channel id are split by tag: 2 carries the cursor bitmap, 3
 * its position, and 1 a show flag that can hide it. Bitmap and position events both call
 * setCursorView, which scales the cursor from video pixels to the on-screen texture and places an
 * ImageView over it.
 */
package com.ixtavik.bj60Box.view.surfaceview;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixtavik.bj60Box.event.MouseEvent;
import com.ixtavik.cbox.module.MediaChannel;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BJSurfaceView extends BaseSurfaceView {
    /**
     * Cursor position in video pixels; -1 means no position has arrived yet.
     */
    int cursorLocationX = -1;
    int cursorLocationY = -1;
    float cursorScale = 0;
    int cursorWidth = 0;
    int cursorHeight = 0;
    Bitmap cursorBitmap;

    public BJSurfaceView(@NonNull Context context) {
        super(context);
    }

    public BJSurfaceView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BJSurfaceView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onCreate(MediaChannel mediaChannel) {
        super.onCreate(mediaChannel);
    }

    @Override
    public void setDisplayViewCount(int count) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The channel must already be set by the time the surface is created.
        getChannel().setSurface(surfaceHolder.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (getChannel() != null) {
            // Clears the surface so the channel no longer holds one that is being released.
            getChannel().setSurface(null);
        }
    }

    /**
     * 获取光标位图
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMouseEvent(MouseEvent event) {
        // All three handlers take MouseEvent, so each receives every such event and filters it by
        // tag and channel id.
        if (2 == event.tag && event.channelID == getChannelId()) {
            cursorBitmap = event.bitmap;
            // The size stays in video pixels and is scaled down in setCursorView.
            cursorWidth = event.bitmap.getWidth();
            cursorHeight = event.bitmap.getHeight();
            setCursorView(true);
        }
    }

    /**
     * 显示隐藏光标
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMouseShowEvent(MouseEvent event) {
        if (1 == event.tag && event.channelID == getChannelId()) {
            boolean isShow = event.isShow;
            // Only hiding is handled here; the cursor becomes visible again on the next bitmap or
            // position update.
            if (!isShow && mouseView != null) {
                mouseView.setVisibility(GONE);
            }
        }
    }

    /**
     * 获取光标位置
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMousePositionEvent(MouseEvent event) {
        if (3 == event.tag && event.channelID == getChannelId()) {
            short x = event.x;
            short y = event.y;
            // Stored even before any bitmap exists, so the first bitmap can be placed at once.
            cursorLocationX = x;
            cursorLocationY = y;
            setCursorView(false);
        }
    }


    /**
     * Created on the first update that can be drawn, then reused with its layout params changed in
     * place.
     */
    private ImageView mouseView;
    FrameLayout.LayoutParams cursorParams;

    /**
     * 设置光标样式
     */
    private void setCursorView(boolean isIconChange) {

        if (cursorBitmap != null && (cursorLocationX != -1 || cursorLocationY != -1)) {
            // A zero video height would make the scale zero and be divided by below, so nothing is
            // drawn until the height is known.
            if (video_height == 0) return;
            // Half of the spare room between the available size and the texture, used as the
            // texture's offset inside this view.
            int marginTop = (maxHeight - textureParams.height) / 2;
            int marginLeft = (maxWidth - textureParams.width) / 2;
            // Uses the height alone for both axes: a 1080-pixel video in a 540-pixel texture gives
            // 2, so a 32x32 cursor at x 800 becomes 16x16 at marginLeft + 400.
            cursorScale = (float) video_height / textureParams.height;
            // 逆缩放
            int ivCursorWidth = (int) (cursorWidth / cursorScale);
            int ivCursorHeight = (int) (cursorHeight / cursorScale);
            int cursorMarginLeft = (int) (marginLeft + cursorLocationX / cursorScale);
            int cursorMarginTop = (int) (marginTop + cursorLocationY / cursorScale);
            if (mouseView == null) {
                mouseView = new ImageView(getContext());
                cursorParams = new FrameLayout.LayoutParams(ivCursorWidth, ivCursorHeight);
                cursorParams.setMargins(cursorMarginLeft, cursorMarginTop, 0, 0);
                mouseView.setLayoutParams(cursorParams);
                mouseView.setScaleType(ImageView.ScaleType.FIT_XY);
                addView(mouseView);
            } else {
                cursorParams.width = ivCursorWidth;
                cursorParams.height = ivCursorHeight;
                cursorParams.setMargins(cursorMarginLeft, cursorMarginTop, 0, 0);
                mouseView.setLayoutParams(cursorParams);
            }
            // The bitmap is set again on every update, whether the image or the position changed.
            mouseView.setImageBitmap(cursorBitmap);
            mouseView.setVisibility(VISIBLE);
        }

    }


}
