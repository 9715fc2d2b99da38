/*
 * Shows an audio-only channel as a full-size image with a centered, animated music icon on top,
 * and reports the view's lifecycle to CastManager through channel flags. onCreate must run first:
 * it stores the channel that getChannelId, onDestroy and seeking all use. It then destroys the
 * view at once if the channel's context is missing or marked closed. A SeekBar moved by the user
 * is passed on to the channel as a seek.
 */
package com.ixtavik.bj60Box.view.surfaceview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.ixtavik.bj60Box.base.MediaChannelCtx;
import com.ixtavik.bj60Box.core.CastManager;
import com.ixtavik.bj60Box.view.BaseView;
import com.ixtavik.bjcastsdk.R;
import com.ixtavik.cbox.module.MediaChannel;

import java.util.Timer;

public class DlnaAudioView extends BaseView implements SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "DlnaAudioView";
    /**
     * Null until onCreate; getChannelId dereferences it, so only getChannel is usable before
     * onCreate.
     */
    private MediaChannel channel;
    private Timer timer;

    private ImageView imageView;
    Context context;
    FrameLayout.LayoutParams textureParams;

    public DlnaAudioView(@NonNull Context context) {
        super(context);
        this.context = context;
        init();
    }

    public DlnaAudioView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();

    }

    public DlnaAudioView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init(){
        setBackgroundColor(getResources().getColor(R.color.dev_back));
        // Keeps animated children drawn inside this view's bounds.
        setClipChildren(true);
    }

    @Override
    public MediaChannel getChannel() {
        return channel;
    }

    @Override
    public int getChannelId() {
        return channel.getChannelId();
    }

    @Override
    public void setDisplayViewCount(int count) {

    }

    @Override
    public void onCreate(MediaChannel mediaChannel) {

        channel = mediaChannel;

        // Flag 4 is sent before the context lookup, so it is reported even when the view is
        // destroyed right after, in which case onDestroy then sends flag 8.
        CastManager.getMgr().updateChannelFlag(getChannelId(), 4);
        MediaChannelCtx ctx = CastManager.getMgr().getChannelCtxById(getChannelId());
        if(ctx == null) {
            Log.e(TAG, "onCreate:");
            onDestroy();
        }
        else if((ctx.getChannelMask() & 2) == 2) {
            Log.i(TAG,"onCreate: channel has closed now channel:" +  ctx.toString());
            onDestroy();
        }

        else {
            ImageView musicView = new ImageView(context);
            musicView.setImageResource(R.drawable.mp_music_default);
            FrameLayout.LayoutParams musicParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            musicParams.gravity = Gravity.CENTER;
            Animation animation = AnimationUtils.loadAnimation(context,R.anim.img_animation);
            // A linear interpolator makes the animation run at a constant rate.
            LinearInterpolator lin = new LinearInterpolator();
            animation.setInterpolator(lin);
            musicView.startAnimation(animation);
            musicView.setLayoutParams(musicParams);


            imageView = new ImageView(context);
            textureParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            textureParams.gravity = Gravity.CENTER;
            imageView.setLayoutParams(textureParams);

            // imageView is added first, so the music icon added after it is drawn on top.
            addView(imageView);
            addView(musicView);

        }


    }



    @Override
    public void onDestroy() {
        // The field is cleared after cancelling, so a second onDestroy skips the timer.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        CastManager.getMgr().updateChannelFlag(getChannelId(), 8);
        // Releases any cached drawing bitmap of this view.
        this.destroyDrawingCache();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Log.d(TAG, "onProgressChanged: "+progress  +" "+fromUser);
        // Only changes made by the user seek, so progress set from code sends no seek back to the
        // channel; the progress value is passed unchanged as the seek target.
        if (fromUser) {
            channel.seek(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

}
