package com.ixtavik.bjcastsdk.airplay;

import com.ixtavik.bjcastsdk.BJCastSdk;
import com.ixtavik.bjcastsdk.base.MediaChannelWrapper;
import com.ixtavik.bjcastsdk.event.DownloadFailEvent;
import com.ixtavik.bjcastsdk.event.DownloadSucessEvent;
import com.ixtavik.cbox.module.ComBuffer;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.cbox.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

/**
 * AirPlay photo session: each photo the sender pushes is written to the external cache and shown
 * by the picture view, through the same sticky events as a DLNA picture (the view deletes the
 * file after decoding it).
 */
public class AirplayPicViewChannel extends MediaChannelWrapper {
    private static final String TAG = AirplayPicViewChannel.class.getSimpleName();

    public AirplayPicViewChannel(MediaChannelInfo info) {
        super(info);
    }

    @Override
    public boolean open() {
        // Nothing is allocated here, so opening always succeeds; the photo file is made per call
        // in showPicture.
        setState(MediaChannel.MCState.MC_OPENED);
        return true;
    }

    @Override
    public void close() {
        super.close();
        // From here on both showPicture overloads return at once, so no event is posted for a
        // closed channel.
        setState(MediaChannel.MCState.MC_DEAD);
        Log.i(TAG, "AirplayPicViewChannel close channel:" + getChannelId());
    }

    /**
     * @param buffer the photo's encoded bytes, the first buffer.len of buffer.buffer
     */
    @Override
    public void showPicture(ComBuffer buffer) {
        // A photo arriving after close is dropped: no file is written and no event is posted.
        if (state == MediaChannel.MCState.MC_DEAD) {
            return;
        }
        // Channel id plus the current milliseconds, e.g. "airplay_photo_3_<ms>.jpg", so photos
        // from different channels never share a name.
        String path = BJCastSdk.getInstance().getContext().getExternalCacheDir() + File.separator
                + "airplay_photo_" + getChannelId() + "_" + System.currentTimeMillis() + ".jpg";
        // A null buffer, null bytes or a zero length count as failure, and no file is written.
        boolean success = buffer != null && buffer.getBuffer() != null && buffer.getLen() > 0;
        if (success) {
            try (FileOutputStream out = new FileOutputStream(path)) {
                out.write(buffer.getBuffer(), 0, buffer.getLen());
            } catch (IOException e) {
                Log.e(TAG, "showPicture: write " + path + " failed: " + e);
                success = false;
            }
        }
        Log.i(TAG, "showPicture success:" + success + " path:" + path);
        // Each call that gets past the closed check posts exactly one event, success or failure.
        postResult(success, path);
    }

    /**
     * @param fileName a photo file the engine has already written
     */
    @Override
    public void showPicture(String fileName) {
        if (state == MediaChannel.MCState.MC_DEAD) {
            return;
        }
        // Only an existing regular file counts; a missing path or a directory posts
        // DownloadFailEvent.
        boolean success = fileName != null && new File(fileName).isFile();
        Log.i(TAG, "showPicture success:" + success + " file:" + fileName);
        postResult(success, fileName);
    }

    /**
     * EventBus keeps one sticky event per class, so a later result of the same kind replaces the
     * earlier one.
     */
    private void postResult(boolean success, String path) {
        // Sticky, so a view created after the photo arrived still shows it.
        if (success) {
            EventBus.getDefault().postSticky(new DownloadSucessEvent(path));
        } else {
            EventBus.getDefault().postSticky(new DownloadFailEvent());
        }
    }
}
