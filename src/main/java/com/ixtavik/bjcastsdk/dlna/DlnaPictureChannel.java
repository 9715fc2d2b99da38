/*
 * Shows one DLNA picture by downloading it to the app's external cache directory and telling the
 * view about the result through sticky EventBus events. open creates and inits a DownLoadHelper
 * and then shows the channel URL. Each showPicture first posts a TogglePictureEvent and then
 * starts a download to a new path, and downLoadResult posts success with the saved path or a
 * failure. close uninits the helper and sets it to null, so a later showPicture does not download.
 */
package com.ixtavik.bjcastsdk.dlna;

import com.ixtavik.bjcastsdk.BJCastSdk;
import com.ixtavik.bjcastsdk.base.MediaChannelWrapper;
import com.ixtavik.bjcastsdk.event.DownloadFailEvent;
import com.ixtavik.bjcastsdk.event.DownloadSucessEvent;
import com.ixtavik.bjcastsdk.event.TogglePictureEvent;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.cbox.util.Log;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

public class DlnaPictureChannel extends MediaChannelWrapper implements DownLoadHelper.IDownLoadCallback {

    private static final String TAG = "DlnaPictureChannel";

    /**
     * Returns the target path of the latest showPicture; it is set before the download finishes,
     * so the file may not exist yet.
     */
    public String getPath() {
        return path;
    }

    private String path;

    /**
     * Null before open and after close; showPicture checks it before downloading.
     */
    DownLoadHelper download;

    public DlnaPictureChannel(MediaChannelInfo info) {
        super(info);
    }

    @Override
    public boolean open() {
        // The helper must exist before showPicture, or the first picture would not be downloaded.
        download = new DownLoadHelper();
        download.init();
        Log.i("BJMediaRender", "DlnaPictureChannel open");
        showPicture(getMediaInfo().getUrlPath());
        return true;
    }

    @Override
    public void close() {
        super.close();
        if (download != null) {
            download.unInit();
            download = null;
        }
        Log.i("BJMediaRender", "DlnaPictureChannel close");
    }

    @Override
    public void showPicture(String picUrl){
        super.showPicture(picUrl);
        // The view shows the loading state until this picture's download ends.
        EventBus.getDefault().postSticky(new TogglePictureEvent());
        // The file name comes from FileManager for this URL, inside the app's external cache
        // directory.
        path = BJCastSdk.getInstance().getContext().getExternalCacheDir() + File.separator + FileManager.getFileNameFormatDate(picUrl);
        if(download != null){
            download.syncDownLoadFile(picUrl,path,this);
        }
    }

    @Override
    public void downLoadResult(boolean isSuccess, String savePath)
    {
        Log.i(TAG,"isSuccess: " + isSuccess+", savePath: " + savePath);
        // Both outcomes are posted sticky, so a view that subscribes later still gets the latest
        // result.
        if(isSuccess){
            DownloadSucessEvent event = new DownloadSucessEvent(savePath);
            EventBus.getDefault().postSticky(event);
        }else {
            DownloadFailEvent event = new DownloadFailEvent();
            EventBus.getDefault().postSticky(event);
        }
    }

    @Override
    public void onFrame( int tp, int pts, int duation)
    {
        // do nothing
    }
}
