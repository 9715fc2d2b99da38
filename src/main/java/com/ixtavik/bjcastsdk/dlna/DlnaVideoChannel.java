/*
 * Wraps a player engine as a DLNA video media channel. The engine is built in the constructor from
 * the channel's URL path. Playback commands go straight to the engine. Player state changes, the
 * duration and the periodic position are posted as messages to a DlnaEventHandle. That handler
 * runs on a dedicated HandlerThread, which passes events to the video listener. close() marks the
 * channel dead, then stops the position timer, the engine and the handler thread, in that order.
 */
package com.ixtavik.bjcastsdk.dlna;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Surface;

import com.ixtavik.bjcastsdk.base.MediaChannelWrapper;
import com.ixtavik.bjcastsdk.base.PlayerState;
import com.ixtavik.bjcastsdk.playerEngine.PlayerEngine;
import com.ixtavik.bjcastsdk.playerEngine.PlayerEngineSuper;
import com.ixtavik.bjcastsdk.video.IVideoPlayer;
import com.ixtavik.bjcastsdk.video.VideoListener;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.cbox.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class DlnaVideoChannel extends MediaChannelWrapper implements IVideoPlayer {
    private static final String TAG = DlnaVideoChannel.class.getSimpleName();
    protected Context context;
    protected VideoListener videoListener;
    /**
     * Runs on handlerThread's looper, so listener callbacks queued here arrive off the caller's
     * thread.
     */
    private final DlnaEventHandle handler;
    private final PlayerEngineSuper playerEngine;
    /**
     * Created lazily by refreshPos() and kept non-null afterwards, so at most one position poller
     * exists per channel.
     */
    private Timer checkPosTimer;
    private final HandlerThread handlerThread;

    public DlnaVideoChannel(MediaChannelInfo mediaChannelInfo) {
        super(mediaChannelInfo);
        String strPath = mediaChannelInfo.getUrlPath();
        playerEngine = new PlayerEngine(this,strPath).getPlayerEngine();
        // The thread must be started before getLooper(), which returns null for a thread that is
        // not alive and otherwise blocks until the looper is ready.
        handlerThread = new HandlerThread("dlna_video_channl");
        handlerThread.start();
        handler = new DlnaEventHandle(handlerThread.getLooper(),this);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setVideoListener(VideoListener listener) {
        this.videoListener = listener;
        // The handler keeps its own reference so that the events it dispatches reach the same
        // listener.
        handler.setVideoListener(listener);
    }

    @Override
    public VideoListener getVideoListener() {
        return videoListener;
    }

    @Override
    public int getDuation() {
        return playerEngine.getDuation();
    }


    public void pause() {
        Log.i(TAG, "pause: DlnaVideoChannel pause ,channel id:" + this.getChannelId());
        // The listener hears onPause before the engine is paused, on the calling thread.
        if (this.videoListener != null) {
            this.videoListener.onPause();
        }
        if (this.playerEngine != null) {
            this.playerEngine.pause();
        }
    }

    public void play() {
        Log.i(TAG, "DlnaVideoChannel play ,channel id:" + this.getChannelId());
        if (this.videoListener != null) {
            this.videoListener.onStart();
        }
        if (this.playerEngine != null) {
            this.playerEngine.play();
        }
    }

    public void seek(int pos){
        if(playerEngine != null){
            playerEngine.seek(pos);
        }
    }

    public int getPts() {
        if(playerEngine != null){
            return playerEngine.getPts();
        }else{
            // With no engine, the position is reported as zero.
            return  0;
        }

    }
    @Override
    public void onFrame(int subType, int frameIndex, int frameLen) {

    }

    public void setSurface(Surface surface) {
        this.surface = surface;
        // Unlike most commands, this has no null check on the engine.
        playerEngine.setSurface(surface);
        Log.i(TAG, "setSurface surface:" + surface);
    }

    public boolean open() {
        Log.d(TAG,"DlnaVideoChannel open id:"+ this.getChannelId() + " state:" + this.state);
        // The state becomes MC_OPENED before the engine opens, and the method returns true
        // whatever the engine does.
        this.setState(MediaChannel.MCState.MC_OPENED);
        playerEngine.open();
        return true;
    }

    public void close() {
        super.close();
        Log.i(TAG,"DlnaVideoChannel close id:"+ this.getChannelId() + " state:" + this.state);
        // After the first close, later calls stop here after super.close(), so the engine and
        // thread are released only once.
        if(this.state == MediaChannel.MCState.MC_DEAD){
            return;
        }
        this.setState(MediaChannel.MCState.MC_DEAD);

        // The timer is cancelled before the handler thread quits, so position posts stop before
        // the looper goes away.
        if(this.checkPosTimer!=null){
            this.checkPosTimer.cancel();
        }
        if(this.playerEngine!=null){
            this.playerEngine.close();
        }
        if(handlerThread!=null){
            // quitSafely lets messages already due be handled; join then waits for the thread to
            // end before close returns.
            handlerThread.quitSafely();
            try {
                handlerThread.join();
            } catch (InterruptedException e) {
               Log.e(TAG,e.toString());
            }
        }
        Log.i(TAG,"DlnaVideoChannel close done id:"+ this.getChannelId() + " state:" + this.state);
    }




    public void setVolume(int volume) {
        super.setVolume(volume);
        if(this.playerEngine != null){
            this.playerEngine.setVolume(volume);
        }
    }

    public void setSpeed(float speed){
        if(this.playerEngine != null){
            this.playerEngine.setSpeed(speed);
        }
    }

    public float getSpeed(){
        if(this.playerEngine != null){
            return this.playerEngine.getSpeed();
        }else{
            // 1.0 (normal speed) is the fallback when no engine exists.
            return 1.0f;
        }
    }

    // Posts the current playback position to the handler every 500 ms
    public void refreshPos()
    {
        // Repeated calls, for example a second PREPARED state, do not start another timer.
        if(this.checkPosTimer == null){
            checkPosTimer = new Timer();
            TimerTask checkCtrTask=new TimerTask() {
                @Override
                public void run() {
                    Message msg = handler.obtainMessage(DlnaEventHandle.DLNA_VIDEO_EVENT_REFRESH_POS);
                    // getPts() runs on the Timer's own thread; only the message delivery moves
                    // onto the handler thread.
                    msg.arg1 = getPts();
                    msg.sendToTarget();
                }
            };

            // No initial delay; for example, the position is sent at 0, 500, 1000 ms and so on
            // until the timer is cancelled.
            checkPosTimer.schedule(checkCtrTask, 0, 500);
        }
    }
    private void notifyAll(PlayerState playerState){

        // PREPARED is not in this set. It only starts position polling and sends no state message.
        if(playerState == PlayerState.PLAYER_STATE_PREPARING || playerState == PlayerState.PLAYER_STATE_STARTED
                || playerState == PlayerState.PLAYER_STATE_PAUSED || playerState == PlayerState.PLAYER_STATE_RELEASED
                ||playerState == PlayerState.PLAYER_STATE_ERROR || playerState == PlayerState.PLAYER_STATE_COMPLETED){

            Message msg = handler.obtainMessage(DlnaEventHandle.DLNA_VIDEO_EVENT_SET_STATE);
            msg.obj = playerState;
            msg.sendToTarget();
        }
        if(playerState == PlayerState.PLAYER_STATE_PREPARED){
            refreshPos();
        }

        // STARTED sends a state message and then a duration message. The looper queue delivers
        // them in that order.
        if(playerState == PlayerState.PLAYER_STATE_STARTED){
            Message msg = handler.obtainMessage(DlnaEventHandle.DLNA_VIDEO_EVENT_SET_DURATION);
            msg.arg1 = playerEngine.getDuation();
            msg.sendToTarget();
        }

    }

    @Override
    public void setPlayerState(PlayerState playerState) {
        Log.i(TAG,"setPlayerState",playerState.toString());
        // Only these seven states are forwarded; any other value is logged and ignored.
        switch (playerState){
            case PLAYER_STATE_PREPARING:
            case PLAYER_STATE_PAUSED:
            case PLAYER_STATE_STARTED:
            case PLAYER_STATE_RELEASED:
            case PLAYER_STATE_ERROR:
            case PLAYER_STATE_COMPLETED:
            case PLAYER_STATE_PREPARED:
                notifyAll(playerState);
                break;
            default:break;
        }
    }


    @Override
    public void setMute() {
        super.setMute();
        if(this.playerEngine!=null){
            this.playerEngine.setMute();
        }
    }



    @Override
    public void setUnmute() {
        super.setUnmute();
        if(this.playerEngine != null){
            this.playerEngine.setUnmute();
        }
    }

}
