/*
 * Shows an audio-only cast session as a full-size SurfaceView with a blurred background, cover
 * art, and the track's title, artist and album. onCreate stores the channel and subscribes to
 * EventBus. It then checks the channel context and tears the view down again if the context is
 * missing or already flagged as closed; onDestroy unsubscribes. Surface callbacks hand the surface
 * and holder to the channel. Track-info and cover-art events, filtered by channel id, update the
 * text and images on the main thread.
 */
package com.ixtavik.bjcastsdk.view.surfaceview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtavik.bjcastsdk.R;
import com.ixtavik.bjcastsdk.airplay.AirplayAudioChannel;
import com.ixtavik.bjcastsdk.base.MediaChannelCtx;
import com.ixtavik.bjcastsdk.core.CastManager;
import com.ixtavik.bjcastsdk.dlna.DlnaMusicChannel;
import com.ixtavik.bjcastsdk.event.CoverArtEvent;
import com.ixtavik.bjcastsdk.event.TrackInfoEvent;
import com.ixtavik.bjcastsdk.util.UtilTool;
import com.ixtavik.bjcastsdk.view.BaseView;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.UserInfo;
import com.ixtavik.cbox.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AudioView extends BaseView implements SurfaceHolder.Callback {
    private static final String TAG = "AudioView";
    /**
     * Kept for the blur call in onCoverArtEvent.
     */
    Context context;
    private final SurfaceView surfaceView;
    /**
     * Null until onCreate runs; getChannelId and both event handlers dereference it, so onCreate
     * must come before them.
     */
    private MediaChannel channel;
    private UserInfo userInfo;
    private final ImageView audio_coverArt;
    private final TextView audio_ablum, audio_artist, audio_title;
    private final LinearLayout audio_info;

    public AudioView(Context context) {
        // The shorter constructors delegate with null attributes and style 0, so all setup runs in
        // the three-argument constructor.
        this(context, null);
    }

    public AudioView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
        // Inflating with this view as root attaches the layout's children to it, which is why the
        // lookups on v below find them.
        View v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.airplay_audio_layout, this);
        surfaceView=v.findViewById(R.id.surfaceView);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        surfaceView.setLayoutParams(lp);
        // Registering this view as the holder callback is what later drives surfaceCreated,
        // surfaceChanged and surfaceDestroyed.
        surfaceView.getHolder().addCallback(this);


        audio_info = v.findViewById(R.id.audio_info);
        audio_coverArt = v.findViewById(R.id.audio_coverArt);
        audio_ablum = v.findViewById(R.id.audio_album);
        audio_artist = v.findViewById(R.id.audio_artist);
        audio_title = v.findViewById(R.id.audio_title);
        // Until cover art arrives, the background is a blurred copy of the bundled music drawable;
        // onCoverArtEvent later replaces it the same way.
        Bitmap originBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.music);
        Bitmap bitmap = UtilTool.blur(context, originBitmap, 10, 25);
        Drawable drawable = new BitmapDrawable(bitmap);
        surfaceView.setBackground(drawable);
    }

    private void init() {
        setBackgroundColor(getResources().getColor(R.color.dev_back));
        setClipChildren(true);
    }

    @Override
    public int getTitleStatus() {
        return 0;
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
    public UserInfo getUserInfo() {
        return userInfo;
    }

    @Override
    public void setDisplayViewCount(int count) {

    }

    @Override
    public void onCreate(MediaChannel channel, UserInfo userInfo) {
        super.onCreate(channel, userInfo);
        // Both fields are set before getChannelId() is called, since getChannelId reads channel.
        this.channel = channel;
        this.userInfo = userInfo;
        // Registering before the early-return checks keeps it paired with the unregister in
        // onDestroy, which both failure branches call.
        EventBus.getDefault().register(this);
        CastManager.getMgr().updateChannelFlag(getChannelId(), 4);
        MediaChannelCtx channelCtx = CastManager.getMgr().getChannelCtxById(getChannelId());
        // No context for this id means the manager does not know the channel, so the view undoes
        // its own setup right away.
        if (channelCtx == null) {
            com.ixtavik.cbox.util.Log.e(TAG, "onCreate:");
            onDestroy();
            return;
        }
        // the channel may already have been closed before the view was created
        if ((channelCtx.getChannelMask() & 2) == 2) {
            com.ixtavik.cbox.util.Log.i(TAG, "onCreate: channel has closed now channel:"+channelCtx.toString());
            onDestroy();
            return;
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering stops track and cover events from reaching this view.
        EventBus.getDefault().unregister(this);
        CastManager.getMgr().updateChannelFlag(getChannelId(), 8);
        destroyDrawingCache();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(TAG, "surfaceCreated");
        getChannel().setSurface(holder.getSurface());
        MediaChannel channel=this.channel;
        // Only these two channel types get the viewCreated notice; other channel types receive
        // only the surface.
        if(channel instanceof AirplayAudioChannel){
            ((AirplayAudioChannel)channel).viewCreated();
        }
        if(channel instanceof DlnaMusicChannel){
            ((DlnaMusicChannel)channel).viewCreated();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i(TAG, "surfaceChanged: setSurfaceHolder");
        getChannel().setSurfaceHolder(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Tolerates the surface being torn down while channel is still null.
        if(getChannel()!=null) {
            getChannel().setSurface(null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTrackInfoEvent(TrackInfoEvent trackInfoEvent) {
        Log.i(TAG, trackInfoEvent.toString());
        // Events for every channel arrive here, and only those matching this view's id change the
        // text. The info panel stays hidden until the first match.
        if (getChannelId() == trackInfoEvent.getChannelId()) {
            audio_info.setVisibility(VISIBLE);
            audio_title.setText(trackInfoEvent.getTitle());
            audio_artist.setText(trackInfoEvent.getArtist());
            audio_ablum.setText(trackInfoEvent.getAlbum());
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCoverArtEvent(CoverArtEvent coverArtEvent) {
        if (channel.getChannelId() == coverArtEvent.getChannelID()) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(coverArtEvent.getBuffer(), 0, coverArtEvent.getLen());
            // A buffer that cannot be decoded leaves the previous cover art and background in
            // place.
            if (bitmap == null) {
                return;
            }
            // downsample cover art larger than 100 MB in ARGB_8888
            if (bitmap.getHeight() * bitmap.getWidth() * 4 > 104857600) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                // Example: a 6000 x 5000 image needs 6000*5000*4 = 120,000,000 bytes, which is
                // above the limit. It is decoded again with inSampleSize 2 to 3000 x 2500, a
                // quarter of the memory.
                bitmap = BitmapFactory.decodeByteArray(coverArtEvent.getBuffer(), 0, coverArtEvent.getLen(), options);
            }
            audio_coverArt.setImageBitmap(bitmap);
            // The same bitmap shown as cover art is blurred to become the surface background.
            Bitmap originBitmap = UtilTool.blur(context, bitmap,  10, 25);
            Drawable drawable = new BitmapDrawable(originBitmap);
            surfaceView.setBackground(drawable);
        }
    }

    @Override
    public View getSurfaceView() {
        return null;
    }

}
