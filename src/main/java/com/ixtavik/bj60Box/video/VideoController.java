/*
 * Drives an on-screen control bar for an IVideoPlayer. The player's onPerFrame callback fills the
 * progress bar and time label, while the play and pause icons, confirm and left/right keys, taps
 * on the bar and horizontal swipes across the view become play, pause and seek calls. Progress is
 * counted in steps of unitTime milliseconds, so the bar's maximum is the duration divided by 30000
 * and each seek converts steps back to seconds. User actions call ctrlState.trigger, and the
 * shared state machine answers through onIdle and onBusy, which hide or show the controls. Until
 * setVideoPlayer is called, play, pause, key seeks and bar taps do nothing.
 */
package com.ixtavik.bj60Box.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtavik.bj60Box.log.DLog;
import com.ixtavik.bj60Box.util.DataUtil;
import com.ixtavik.bj60Box.video.monostate.StateNotify;
import com.ixtavik.bj60Box.video.monostate.VideoCtrlState;
import com.ixtavik.bjcastsdk.R;

public class VideoController extends RelativeLayout implements VideoListener, StateNotify {
    private final static String TAG = VideoController.class.getSimpleName();

    /**
     * Set by setVideoPlayer and null until then; every use in this class checks it first.
     */
    protected IVideoPlayer videoPlayer;

    protected RelativeLayout rlVideo;
    protected RelativeLayout rlController;
    protected ProgressBar progressBar;
    protected ImageView ivPlay;
    protected ImageView ivPause;
    protected TextView  tvTimestmap;

    /**
     * Changed only by the player's onStart and onPause callbacks, not by play or pause, so the
     * confirm key and the icons follow what the player reports.
     */
    protected boolean isPlaying;
    /**
     * Milliseconds per progress-bar step; the bar's maximum and every seek are derived from it,
     * and a D-pad press moves by this amount.
     */
    protected int unitTime = 30000;
    protected VideoCtrlState ctrlState;
    /**
     * X of the last ACTION_DOWN on this view, or -1 when no swipe is pending; reset once an
     * ACTION_UP is handled.
     */
    protected float startX = -1;

    public VideoController(Context context) {
        super(context);
        initViews(context);
    }

    public VideoController(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public VideoController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    protected void initViews(Context context) {
        // Because this view is passed as the root, the layout is attached to the controller and
        // inflate returns the controller itself, so the lookups below search its children.
        rlVideo = (RelativeLayout) inflate(context, R.layout.video_controller, this);

        rlController = (RelativeLayout) rlVideo.findViewById(R.id.rl_controller);
        progressBar = (ProgressBar)rlVideo.findViewById(R.id.pb_video_progress);
        ivPlay = (ImageView)rlVideo.findViewById(R.id.iv_play);
        ivPause = (ImageView)rlVideo.findViewById(R.id.iv_pause);
        tvTimestmap = (TextView)rlVideo.findViewById(R.id.tv_timestmap);

        ivPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });

        ivPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pause();
            }
        });

        progressBar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean ret = false;
                // Only ACTION_DOWN seeks and is reported as consumed; any other action, or any
                // action with no player set, returns false.
                if(videoPlayer != null && event.getAction() == MotionEvent.ACTION_DOWN) {
                    try {
                        DLog.d(TAG, "progress touch x: " + event.getX() + ", progress width: " + progressBar.getWidth());
                        if (progressBar != null && progressBar.getWidth() > 0) {
                            // Maps the tap to a step: with max 20 and width 400, a tap at x 100
                            // gives 20 * 100 / 400 = 5, and a tap past the right edge is clamped
                            // to max.
                            int progress = progressBar.getMax() * (int) event.getX() / progressBar.getWidth();
                            if (progress > progressBar.getMax()) {
                                progress = progressBar.getMax();
                            }
                            progressBar.setProgress(progress);
                            // Converts bar steps back to milliseconds and seeks in seconds, e.g.
                            // progress 5 is 150000 ms and seeks to 150.
                            int total = progress * unitTime;
                            videoPlayer.seek(total / 1000);
                            ctrlState.trigger();
                        }
                    }catch(Exception e) {}
                    ret = true;
                }
                return ret;
            }
        });

        // notify is static in VideoCtrlState, so the most recently created controller receives
        // onIdle and onBusy; toIdle comes after setNotify so the first onIdle hides this bar.
        ctrlState = new VideoCtrlState();
        ctrlState.setNotify(this);
        ctrlState.toIdle();
    }

    public void setVideoPlayer(IVideoPlayer player) {
        videoPlayer = player;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Confirm keys toggle using the reported isPlaying flag, and left and right seek one
        // unitTime back or forward; any other key goes to the superclass.
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            DLog.d(TAG, "keycode: " + keyCode);
            if (KeyEvent.isConfirmKey(keyCode)) {
                if (isPlaying) {
                    pause();
                } else {
                    play();
                }
                ret = true;
            }
            else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                stepSeek(false);
                ret = true;
            }
            else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                stepSeek(true);
                ret = true;
            }
        }
        if(!ret) {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            startX = event.getX();
            ret = true;
        }
        else if(event.getAction() == MotionEvent.ACTION_UP) {
            // Skips an ACTION_UP that has no recorded ACTION_DOWN.
            if(startX != -1) {
                DLog.d(TAG, "touch x: " + event.getX() + ", start x: " + startX);
                // A swipe seeks relative to the bar's current step: on a 400-pixel bar with max
                // 20, a 100-pixel move right adds 20 * 100 / 400 = 5 steps, and the result is
                // clamped to 0..max.
                int moveX = (int) (event.getX() - startX);
                int progress_seek = progressBar.getMax() * moveX / progressBar.getWidth();
                int cur_progress = progressBar.getProgress() + progress_seek;

                if (cur_progress > progressBar.getMax()) {
                    cur_progress = progressBar.getMax();
                } else if (cur_progress < 0) {
                    cur_progress = 0;
                }
                progressBar.setProgress(cur_progress);

                int total = cur_progress * unitTime;
                // Like the progress-bar tap, the seek is skipped until setVideoPlayer has been
                // called.
                if (videoPlayer != null) {
                    videoPlayer.seek(total / 1000);
                }
                ctrlState.trigger();
                startX = -1;
            }
            ret = true;
        }
        if(!ret) {
            ret = super.onTouchEvent(event);
        }
        return ret;
    }

    @Override
    public void onPerFrame() {
        if(videoPlayer != null) {
            // The view updates are posted so they run on the UI thread, whichever thread calls
            // onPerFrame.
            post(new Runnable() {
                @Override
                public void run() {
                    DLog.d(TAG, "current pts: " + videoPlayer.getPts() + ", duration: " + videoPlayer.getDuation());
                    // A duration below unitTime gives max 0, so progress stays 0; a duration of 0
                    // also gives progress 0.
                    int max = videoPlayer.getDuation()/unitTime;
                    // For a 600000 ms video at pts 300000, max is 20 and progress is 300000 * 20 /
                    // 600000 = 10.
                    int progress = videoPlayer.getDuation() > 0 ? videoPlayer.getPts()*max/videoPlayer.getDuation() : 0;
                    progressBar.setMax(max);
                    progressBar.setProgress(progress);
                    // Hours are shown only once a value reaches 3600000 ms, one hour; position and
                    // duration choose their formats separately.
                    String durationFormat = videoPlayer.getDuation() < 3600000 ? "mm:ss" : "hh:mm:ss";
                    String posFormat = videoPlayer.getPts() < 3600000 ? "mm:ss" : "hh:mm:ss";
                    String duration = DataUtil.getTimeFormat(durationFormat, videoPlayer.getDuation());
                    String pos = DataUtil.getTimeFormat(posFormat, videoPlayer.getPts());
                    tvTimestmap.setText(pos+"/"+duration);

                    // The icons are refreshed only here, so a play or pause shows on the next
                    // frame.
                    setPlayPause();
                }
            });
        }
    }

    @Override
    public void onPause() {
        isPlaying = false;
    }

    @Override
    public void onStart() {
        isPlaying = true;
    }

    @Override
    public void onIdle() {
        // Posted because CtrlBusy calls toIdle from its own background thread, and visibility must
        // change on the UI thread.
        post(new Runnable() {
            @Override
            public void run() {
                rlController.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onBusy() {
        post(new Runnable() {
            @Override
            public void run() {
                rlController.setVisibility(View.VISIBLE);
            }
        });
    }

    protected void play() {
        if(videoPlayer != null) {
            videoPlayer.play();
            // When the current state is CtrlBusy, this trigger restarts its hide countdown.
            ctrlState.trigger();
        }
    }

    protected void pause() {
        if(videoPlayer != null) {
            videoPlayer.pause();
            ctrlState.trigger();
        }
    }

    /**
     * Shows exactly one of the two icons: pause while playing, play otherwise.
     */
    protected void setPlayPause() {
        if(isPlaying) {
            ivPause.setVisibility(VISIBLE);
            ivPlay.setVisibility(GONE);
        }
        else {
            ivPause.setVisibility(GONE);
            ivPlay.setVisibility(VISIBLE);
        }
    }

    /**
     * Clamps the target to the range 0 to duration in milliseconds, then passes it in seconds,
     * as seek takes them, like the touch paths.
     */
    protected void stepSeek(boolean plus) {
        if(videoPlayer != null) {
            // From pts 10000, a back step gives -20000, which is clamped to 0; near the end a
            // forward step is clamped to the duration.
            int total = 0;
            if(plus) {
                total = videoPlayer.getPts() + unitTime;
            }
            else {
                total = videoPlayer.getPts() - unitTime;
            }
            if(total < 0)
                total = 0;
            else if(total > videoPlayer.getDuation())
                total = videoPlayer.getDuation();
            videoPlayer.seek(total/1000);
            ctrlState.trigger();
        }
    }
}
