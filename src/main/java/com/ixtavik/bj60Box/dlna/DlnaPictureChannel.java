/*
 * Shows a DLNA picture by downloading it to local storage. open creates and initialises a
 * DownLoadHelper, then showPicture resolves the save path through FileManager and starts the
 * download with this channel as callback. A successful download posts a DownloadSucessEvent with
 * the saved path on the default EventBus.
 */
package com.ixtavik.bj60Box.dlna;

import android.util.Log;

import com.ixtavik.bj60Box.event.DownloadSucessEvent;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;

import org.greenrobot.eventbus.EventBus;

public class DlnaPictureChannel extends MediaChannel implements DownLoadHelper.IDownLoadCallback{
    private String path;
    private static String TAG = DlnaPictureChannel.class.getSimpleName();
    DownLoadHelper download;
    public DlnaPictureChannel(MediaChannelInfo info) {
        super(info);
    }

    @Override
    public void onFrame(int frameType, int pts, int size) {
        // no-op
    }

    @Override
    public boolean open() {
        // The helper must exist before showPicture, which skips the download when it is null.
        download = new DownLoadHelper();
        download.init();
        Log.i("BJMediaRender", "DlnaPictureChannel open");
        String urlpath = getMediaInfo().getUrlPath();
        showPicture(urlpath);
        return true;
    }

    @Override
    public void close() {
        if(download != null){
            download.unInit();
            download = null;
        }
        Log.i("BJMediaRender", "DlnaPictureChannel close");
    }

    @Override
    public void showPicture(String url) {
        super.showPicture(url);
        path = FileManager.getSaveFullPath(url);
        // After close the helper is null, so a later call only records the path.
        if(download != null)
        download.syncDownLoadFile(url,path,this);
    }

    public String getPath() {
        return path;
    }

    /**
     * A failed download posts no event and logs nothing.
     */
    @Override
    public void downLoadResult(boolean isSuccess, String savaPath) {
        if (isSuccess) {
            DownloadSucessEvent event = new DownloadSucessEvent(savaPath);
            EventBus.getDefault().post(event);
            Log.i(TAG, "isSuccess:" + isSuccess + ",savaPath:" + savaPath);
        }
    }


}
