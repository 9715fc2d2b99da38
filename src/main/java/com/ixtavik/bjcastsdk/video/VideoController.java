/*
 * On-screen playback overlay that drives an IVideoPlayer from remote keys, taps, drags and
 * buttons, and mirrors the player's state into a progress bar, time labels, play/pause icons and
 * speed markers. setVideoPlayer attaches a player. The VideoListener callbacks set isPlaying, and
 * onPerFrame refreshes the widgets on the UI thread. A main-looper handler hides the overlay five
 * seconds after the last key, touch or visibility change. Long D-pad presses and horizontal drags
 * build up skipTime and preview the target on the bar. The seek is made on release through
 * stepSeek, which treats positions as milliseconds and seeks in seconds.
 */
package com.ixtavik.bjcastsdk.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtavik.bjcastsdk.BJCastSdk;
import com.ixtavik.bjcastsdk.R;
import com.ixtavik.bjcastsdk.airplay.AirplayAudioChannel;
import com.ixtavik.bjcastsdk.dlna.DlnaMusicChannel;
import com.ixtavik.bjcastsdk.dlna.DlnaVideoChannel;
import com.ixtavik.bjcastsdk.event.DisplayEvent;
import com.ixtavik.bjcastsdk.util.DataUtil;
import com.ixtavik.bjcastsdk.util.HTMLDecoder;
import com.ixtavik.bjcastsdk.video.monostate.StateNotify;
import com.ixtavik.bjcastsdk.video.monostate.VideoCtrlState;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.util.Log;

import org.greenrobot.eventbus.EventBus;

public class VideoController extends RelativeLayout implements VideoListener, StateNotify {

    private static final String TAG = VideoController.class.getSimpleName();

    protected RelativeLayout rlVideo;
    protected RelativeLayout rlControllerBar;

    protected ImageView ivPlay;
    protected ImageView ivPause;

    protected TextView videoTitle;
    protected TextView tvTimeCurrent;
    protected TextView tvTimeEnd;
    protected TextView tvTimeDivider;
    protected ProgressBar progressBar;

    protected LinearLayout speedItems;

    protected IVideoPlayer videoPlayer;
    /**
     * Starts true, so the first Enter, center press or double tap pauses. Only onStart and onPause
     * change it; play and pause leave it alone.
     */
    protected boolean isPlaying = true;
    /**
     * Distance in milliseconds that one short left or right press seeks. It is passed to stepSeek
     * unchanged.
     */
    protected int unitTime = 5000;

    /**
     * After every user action, trigger() is called on it. Its notifications come back through
     * onBusy and onIdle, which do nothing here.
     */
    protected VideoCtrlState ctrlState;

    private DisplayEvent event;

    /**
     * Pending seek distance in milliseconds. During a long press it is always positive and the key
     * sets the direction; during a drag its sign sets the direction. It is reset to 0 once the
     * seek is made.
     */
    protected int skipTime = 0;
    /**
     * True after the first key-down without repeats, false once repeats arrive. onKeyUp uses it to
     * choose unitTime or skipTime.
     */
    private boolean shortPress = false;
    /**
     * Preview position shown on the bar while a long press or drag is in progress, not the
     * player's real position.
     */
    private int currentPts = 0;
    /**
     * True when no long press is in progress. The first repeat sets it false, so the player's
     * position is read once and onPerFrame stops overwriting the preview on the bar.
     */
    private boolean progressLongPress = true;

    // Message 0 hides the controller after a period of inactivity
    private final Handler handler = new Handler(Looper.getMainLooper()){
        // Only what 0 does anything; other values, such as the 1 sent while dragging, fall through
        // with no effect.
        @Override
        public void dispatchMessage(Message msg) {
            if (msg.what == 0){
                VideoController.this.setVisibility(GONE);
            }
        }
    };;

    /**
     * Each constructor inflates and wires the layout through initViews.
     */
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

    /**
     * Because this view is passed as the root, inflate attaches the layout to this view and
     * returns it. rlVideo is therefore the controller itself, and each lookup searches its
     * children.
     */
    protected void initViews(Context context){
        rlVideo = (RelativeLayout) inflate(context, R.layout.video_controller,this);

        videoTitle = rlVideo.findViewById(R.id.video_title);

        rlControllerBar = rlVideo.findViewById(R.id.rl_controller_bar);
        progressBar = rlVideo.findViewById(R.id.pb_video_progress);

        ivPlay = rlVideo.findViewById(R.id.iv_play);
        ivPause = rlVideo.findViewById(R.id.iv_pause);
        tvTimeCurrent = rlVideo.findViewById(R.id.tv_time_current);
        tvTimeDivider = rlVideo.findViewById(R.id.tv_time_divider);
        tvTimeEnd = rlVideo.findViewById(R.id.tv_time_end);
        speedItems = rlVideo.findViewById(R.id.speed_items);

        ivPlay.setOnClickListener(view -> {
            play();
        });

        ivPause.setOnClickListener(view -> {
            pause();
        });

        // Seeks to the point tapped on the bar. Example: max 600000, width 1200 px, x 300 gives
        // 600000*300/1200 = 150000, so seek(150). The long cast keeps max*x from overflowing int
        // for long media.
        progressBar.setOnTouchListener((view, motionEvent) -> {
            if (null == videoPlayer) return false;
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    Log.d(TAG, "progress touch x: " + motionEvent.getX() + ", progress width: " + progressBar.getWidth());
                    if (progressBar != null && progressBar.getWidth() > 0) {
                        int progress = (int) ((long) progressBar.getMax() * (int) motionEvent.getX() / progressBar.getWidth());
                        // A touch past the bar's right edge would give more than max, so the value
                        // is held at max.
                        if (progress > progressBar.getMax()){
                            progress = progressBar.getMax();
                        }
                        progressBar.setProgress(progress);

                        // The bar position is in milliseconds and seek takes seconds, as in
                        // stepSeek.
                        int pts = progress / 1000;
                        videoPlayer.seek(pts);
                        ctrlState.trigger();
                    }
                } catch (Exception e) {
                }
                // Consuming ACTION_DOWN keeps the bar's own touch handling from running for it;
                // other actions return false.
                return true;
            }
            return false;
        });
        // onKeyDown and onKeyUp only act on left and right while the bar has focus, so the bar
        // takes focus from the start.
        progressBar.requestFocus();

        // These buttons apply the speed to the player and move the check mark.
        rlVideo.findViewById(R.id.x1).setOnClickListener(view -> {
            setSpeed(1.0F, true);
        });
        rlVideo.findViewById(R.id.x1_25).setOnClickListener(view -> {
            setSpeed(1.25F, true);
        });
        rlVideo.findViewById(R.id.x1_5).setOnClickListener(view -> {
            setSpeed(1.5F,true);
        });
        rlVideo.findViewById(R.id.x2).setOnClickListener(view -> {
            setSpeed(2.0F, true);
        });
        x1Selected = rlVideo.findViewById(R.id.x1_selected);
        x125Selected = rlVideo.findViewById(R.id.x1_25_selected);
        x15Selected = rlVideo.findViewById(R.id.x1_5_selected);
        x2selected = rlVideo.findViewById(R.id.x2_selected);

        // Created after all views are found, so any notification it sends reaches fully wired
        // views; it starts idle.
        ctrlState = new VideoCtrlState();
        ctrlState.setNotify(this);
        ctrlState.toIdle();
    }

    /**
     * Check marks for the four speeds. setSpeed shows at most one of them.
     */
    protected ImageView x1Selected;
    protected ImageView x125Selected;
    protected ImageView x15Selected;
    protected ImageView x2selected;
    /**
     * Attaches a player, or detaches it with null. The speed marker is synced to the configured
     * speed without changing the player's speed.
     */
    public void setVideoPlayer(IVideoPlayer videoPlayer){
        this.videoPlayer = videoPlayer;

        setSpeed(BJCastSdk.getInstance().getConfigurations().getPlayer_speed(), false);
        // Detaching posts the same not-paused pauseIcon event that onStart posts.
        if (null == videoPlayer){
            event=new DisplayEvent(false,"pauseIcon");
            EventBus.getDefault().post(event);
            ctrlState.trigger();
        }

        // Cleared first so an earlier title does not stay when the new player is null or not a
        // DLNA channel.
        videoTitle.setText("");
        if (videoPlayer instanceof DlnaVideoChannel) {
            String title = ((MediaChannel) videoPlayer).getMediaInfo().getMediaModel().getTitle();
            videoTitle.setText(title);
        }
        // Music titles go through HTMLDecoder; video titles are shown as they are.
        if (videoPlayer instanceof DlnaMusicChannel) {
            String title = ((MediaChannel) videoPlayer).getMediaInfo().getMediaModel().getTitle();
            videoTitle.setText(HTMLDecoder.decode(title));
        }
    }

    /**
     * Needs a non-null player even to move the marker. The floats are compared exactly, so a speed
     * such as 1.75 leaves the previous marker showing. toPlay false only updates the marker.
     */
    private void setSpeed(float speed, boolean toPlay) {
        if (null != videoPlayer) {
            if (toPlay)
                videoPlayer.setSpeed(speed);
            if (speed == 1.0F) {
                x1Selected.setVisibility(VISIBLE);
                x125Selected.setVisibility(GONE);
                x15Selected.setVisibility(GONE);
                x2selected.setVisibility(GONE);
            }
            if (speed == 1.25f) {
                x1Selected.setVisibility(GONE);
                x125Selected.setVisibility(VISIBLE);
                x15Selected.setVisibility(GONE);
                x2selected.setVisibility(GONE);
            }
            if (speed == 1.5F) {
                x1Selected.setVisibility(GONE);
                x125Selected.setVisibility(GONE);
                x15Selected.setVisibility(VISIBLE);
                x2selected.setVisibility(GONE);
            }
            if (speed == 2.0F) {
                x1Selected.setVisibility(GONE);
                x125Selected.setVisibility(GONE);
                x15Selected.setVisibility(GONE);
                x2selected.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Each key restarts the five-second hide timer. Returns true when the key is consumed here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        Log.i(TAG, "onKeyDown, keycode: " + keyCode);

        if (null == videoPlayer) return false;

        synchronized (videoPlayer){
            if (null == videoPlayer) return false;
            // The pending hide is removed before a new one is sent, so the countdown restarts
            // instead of keeping the earlier deadline.
            if (handler.hasMessages(0)) {
                handler.removeMessages(0);
            }
            handler.sendEmptyMessageDelayed(0, 5000);
            switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                    setVisibility(GONE);

                    return true;
                // If the overlay is hidden, the first press shows it and focuses the bar. If the
                // bar still cannot take focus, for example with no duration, the key is left
                // unhandled. Example: holding right for three repeats from 60000 previews 65000,
                // 70000, 75000 and leaves skipTime at 15000.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (!this.isShown()){
                        setVisibility(VISIBLE);
                        progressBar.requestFocus();
                    }
                    if (!progressBar.hasFocus())
                        return false;

                    if (event.getRepeatCount() == 0){
                        event.startTracking();
                        shortPress = true;
                    }else {
                        // Long press: accumulate the skip and preview it on the progress bar
                        if (progressLongPress) {
                            // The position is read only on the first repeat, so later repeats
                            // build on the preview instead of restarting from the moving player
                            // position.
                            currentPts = videoPlayer.getPts();
                            progressLongPress = false;
                        }

                        skipTime += 5000;
                        shortPress = false;

                        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
                            currentPts += 5000;
                            progressBar.setProgress(currentPts);
                        }else {
                            currentPts -= 5000;
                            progressBar.setProgress(currentPts);
                        }
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // Toggles playback when the bar is focused, when it cannot take focus because
                    // there is no duration, or when the overlay is hidden. Otherwise the key is
                    // left unhandled here.
                    if (progressBar.hasFocus() || !progressBar.isFocusable() || getVisibility() == GONE){
                        if (isPlaying){
                            Log.d(TAG, "pause");
                            pause();
                        }else {
                            Log.d(TAG, "play");
                            play();
                        }
                        return true;
                    }
                    return false;
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // When the overlay is hidden, the first press only shows it. After that, the
                    // key is swallowed unless the speed row is shown, letting normal handling such
                    // as focus movement happen there.
                    if (!this.isShown()){
                        setVisibility(VISIBLE);
                        return true;
                    }
                    return speedItems == null || !speedItems.isShown();
                case KeyEvent.KEYCODE_BACK:
                    setVisibility(GONE);
                    return true;

                // The superclass result is ignored and false is returned.
                default:
                    super.onKeyDown(keyCode, event);
            }

            return false;
        }
    }

    /**
     * A short press seeks unitTime from the player's real position. After a long press it seeks
     * the built-up skipTime and resets the preview state, which lets onPerFrame drive the bar
     * again. Example: a short right press at 30000 seeks to 35000, so seek(35).
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyUp, keycode: " + keyCode);
        switch (keyCode){
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (!progressBar.hasFocus()) return false;

                if (shortPress){
                    stepSeek(false, unitTime);
                }else {
                    stepSeek(false, skipTime);
                    skipTime = 0;
                    currentPts = 0;
                    progressLongPress = true;
                    Log.d(TAG, "onKeyLongPress, keycode: " + keyCode);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (!progressBar.hasFocus()) return false;

                if (shortPress){
                    stepSeek(true, unitTime);
                }else {
                    stepSeek(true, skipTime);
                    skipTime = 0;
                    currentPts = 0;
                    progressLongPress = true;
                    Log.d(TAG, "onKeyLongPress, keycode: " + keyCode);
                }
                shortPress = false;
                return true;
            default:
                super.onKeyUp(keyCode, event);
                return false;
        }
    }

    /**
     * downX is the x of the last ACTION_DOWN. lastActionTime is the time of the last lone
     * ACTION_UP, used to detect a second tap.
     */
    private double downX = 0;
    private long lastActionTime = 0;
    /**
     * Every touch event restarts the five-second hide timer.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        Log.i(TAG, motionEvent.toString());
        if (handler.hasMessages(0)) {
            handler.removeMessages(0);
        }
        handler.sendEmptyMessageDelayed(0, 5000);
        int action = motionEvent.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = motionEvent.getX();
                break;
            case MotionEvent.ACTION_UP:
                // Two taps within 500 ms toggle play/pause
                long nowTime = System.currentTimeMillis();
                if (nowTime - lastActionTime < 500){
                    if (isPlaying){
                        pause();
                    }else {
                        play();
                    }
                    // Zeroed after a toggle, so a third quick tap starts a new pair instead of
                    // toggling back.
                    lastActionTime = 0;
                }else {
                    lastActionTime = nowTime;
                }
                downX = 0;
                // Makes the pending drag seek. A positive skipTime seeks forward and a negative
                // one seeks back, by its absolute size.
                if (skipTime != 0) {
                    handler.sendEmptyMessageDelayed(0, 5000);
                    stepSeek(skipTime > 0, Math.abs(skipTime));
                    skipTime = 0;
                    currentPts = 0;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A move of more than 5 px from downX counts as a drag and cancels the auto-hide.
                if (null != videoPlayer && Math.abs(motionEvent.getX() - downX) > 5){
                    if (handler.hasMessages(0)) {
                        handler.removeMessages(0);
                    }
                    handler.sendEmptyMessage(1);
                    currentPts = videoPlayer.getPts();

                    // The cast applies to the ceil result, so each pixel is one second. Example:
                    // dx -12.4 gives ceil -12, so -12000. The offset runs from downX, not from the
                    // last move.
                    skipTime = (int) Math.ceil(motionEvent.getX() - downX) * 1000;

                    // The preview is the live position plus the whole drag offset, recomputed on
                    // every move.
                    currentPts += skipTime;
                    progressBar.setProgress(currentPts);
                }
                break;
        }
        return super.onTouchEvent(motionEvent);
    }

    /**
     * post runs the refresh on the UI thread. The bar's max becomes the duration, so bar positions
     * share the player's millisecond units.
     */
    @Override
    public void onPerFrame() {
        if (null != videoPlayer){
            post(() -> {
                // The field is copied and re-checked because it may be set to null between the
                // outer check and when the runnable runs.
                IVideoPlayer player = videoPlayer;
                if (null == player) return;
                int duration = player.getDuation();
                Log.i(TAG, "current pts: " + player.getPts() + ", duration: " + duration);
                progressBar.setMax(duration);
                // The bar is left alone during a long-press preview, so the preview is not
                // overwritten.
                if (progressLongPress) progressBar.setProgress(player.getPts());
                String timeFormat;
                if (duration <= 0){
                    // With no usable duration the bar cannot take focus. Left and right then go
                    // unhandled, and Enter toggles playback directly.
                    progressBar.setFocusable(false);
                    tvTimeEnd.setVisibility(GONE);
                    tvTimeDivider.setVisibility(GONE);
                }else {
                    progressBar.setFocusable(true);
                    timeFormat = "mm:ss";
                    // 3600000 ms is one hour. Example: a duration of 5400000 is shown as hh:mm:ss.
                    if (duration >= 3600000){
                        timeFormat = "hh:mm:ss";
                    }
                    String timeEnd = DataUtil.getTimeFormat(timeFormat, duration);
                    tvTimeEnd.setText(timeEnd);
                    tvTimeEnd.setVisibility(VISIBLE);
                    tvTimeDivider.setVisibility(VISIBLE);
                }

                timeFormat = "mm:ss";
                if (player.getPts() >= 3600000){
                    timeFormat = "hh:mm:ss";
                }
                String timeCurrent = DataUtil.getTimeFormat(timeFormat, player.getPts() );
                tvTimeCurrent.setText(timeCurrent);
                // The play/pause icons only follow isPlaying here, so they change on the next
                // refresh after onStart or onPause.
                setPlayPause();
            });
        }
    }

    /**
     * Any visibility change clears the pending hide, and showing the overlay rearms it. The speed
     * row is shown only when a duration is known and the player is not one of the audio channels.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        Log.i(TAG, visibility);

        // The handler field is assigned only after the superclass constructor returns, so this
        // guard covers calls made before then.
        if (handler == null)return;
        if (handler.hasMessages(0)) {
            handler.removeMessages(0);
        }
        if (visibility == VISIBLE){
            handler.sendEmptyMessageDelayed(0, 5000);
            if (progressBar.getMax() > 0) {
                if ((videoPlayer instanceof DlnaMusicChannel)
                        || (videoPlayer instanceof AirplayAudioChannel)) {
                    speedItems.setVisibility(GONE);
                } else {
                    speedItems.setVisibility(VISIBLE);
                }
            }else {
                speedItems.setVisibility(GONE);
            }
        }
    }

    /**
     * Marks playback paused and posts a paused pauseIcon event on the default EventBus for its
     * subscribers.
     */
    @Override
    public void onPause() {
        isPlaying = false;
        event=new DisplayEvent(true,"pauseIcon");
        EventBus.getDefault().post(event);
        ctrlState.trigger();
    }

    /**
     * Marks playback running and posts a not-paused pauseIcon event.
     */
    @Override
    public void onStart() {
        isPlaying = true;
        event=new DisplayEvent(false,"pauseIcon");
        EventBus.getDefault().post(event);
        ctrlState.trigger();
    }

    /**
     * ctrlState notifications are received but ignored.
     */
    @Override
    public void onBusy() {

    }

    @Override
    public void onIdle() {

    }

    /**
     * isPlaying is not changed here; it follows only the onStart and onPause callbacks.
     */
    protected void play(){
        if (null == videoPlayer) return;
        videoPlayer.play();
        ctrlState.trigger();
    }

    protected void pause(){
        if (null == videoPlayer) return;
        videoPlayer.pause();
        ctrlState.trigger();
    }

    protected void setPlayPause(){
        if (isPlaying) {
            ivPause.setVisibility(VISIBLE);
            ivPlay.setVisibility(GONE);
        }else {
            ivPause.setVisibility(GONE);
            ivPlay.setVisibility(VISIBLE);
        }
    }

    /**
     * The target is kept within 0 and the duration, then converted from milliseconds to whole
     * seconds. Example: pts 58000 back 5000 gives 53000, so seek(53). Pts 2000 back 5000 gives
     * -3000, which is held at 0.
     */
    protected void stepSeek(boolean forward, int distance){
        if (null == videoPlayer) return;
        int seek_pts = 0;
        if (forward){
            seek_pts = videoPlayer.getPts() + distance;
        }else {
            seek_pts = videoPlayer.getPts() - distance;
        }
        if (seek_pts < 0){
            seek_pts = 0;
        }
        else if (seek_pts > videoPlayer.getDuation()){
            seek_pts = videoPlayer.getDuation();
        }
        // pts is in milliseconds, seek takes seconds
        videoPlayer.seek(seek_pts / 1000);

        ctrlState.trigger();
    }
}
