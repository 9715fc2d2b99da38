/*
 * A playback-speed picker view that inflates a layout of four buttons, each of which applies a
 * fixed rate to the attached player. The rate is applied and remembered only after setVideoPlayer
 * has supplied a player; before that, clicks do nothing. Each time the view becomes visible, focus
 * moves to the button for the remembered rate. Back hides the view, and every key down and up
 * event is reported as handled.
 */
package com.ixtavik.bjcastsdk.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.ixtavik.bjcastsdk.R;
import com.ixtavik.cbox.util.Log;

public class VideoMenu extends RelativeLayout {

    protected RelativeLayout menu;
    protected Button speed05;
    protected Button speed1;
    protected Button speed15;
    protected Button speed2;
    /**
     * Starts at 1.0 to match the initial focus on speed1, and changes only through setSpeed.
     */
    private float speed = 1.0f;
    private static final String TAG = "VideoMenu";
    private IVideoPlayer player;

    public VideoMenu(Context context) {
        super(context);
        initViews(context);
    }

    public VideoMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public VideoMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    protected void initViews(Context context) {
        // Because this is passed as the root, the returned view is this VideoMenu itself, so the
        // lookups below search the inflated children.
        menu = (RelativeLayout) inflate(context, R.layout.video_menu, this);
        speed05 = menu.findViewById(R.id.speed_x0_5);
        speed1 = menu.findViewById(R.id.speed_x1);
        speed15 = menu.findViewById(R.id.speed_x1_5);
        speed2 = menu.findViewById(R.id.speed_x2);

        speed05.setOnClickListener(view -> setSpeed(0.5f));
        speed1.setOnClickListener(view -> setSpeed(1.0f));
        speed15.setOnClickListener(view -> setSpeed(1.5f));
        speed2.setOnClickListener(view -> setSpeed(2.0f));
        speed1.requestFocus();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Exact float comparisons hold because speed only ever takes one of the four literals used
        // by the click listeners; any other value would leave focus unchanged.
        if(visibility == VISIBLE){
            if(speed == 0.5f){
                speed05.requestFocus();
            }
            if(speed == 1.0f){
                speed1.requestFocus();
            }
            if(speed == 1.5f){
                speed15.requestFocus();
            }
            if(speed == 2.0f){
                speed2.requestFocus();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown, keycode: " + keyCode);
        if(keyCode == KeyEvent.KEYCODE_BACK){
            this.setVisibility(View.GONE);
        }

        // Returning true for every key, not only Back, stops default key handling from running.
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyUp, keycode: " + keyCode);
        return true;
    }

    public void setVideoPlayer(IVideoPlayer player) {
        this.player = player;
    }

    private void setSpeed(float speed){
        // Without a player, the stored speed stays at the last applied rate, so focus on the next
        // show still matches the player.
        if(player != null){
            this.speed = speed;
            player.setSpeed(speed);
        }
    }
}
