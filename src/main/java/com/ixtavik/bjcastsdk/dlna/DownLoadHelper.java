/*
 * Fetches a URL over HTTP into a local file on one worker thread that the helper owns. init
 * creates the worker, syncDownLoadFile queues tasks onto it, and unInit stops it. shutdownNow
 * discards downloads still queued, and interrupts the one that is running, whose result is then
 * suppressed.
 */
package com.ixtavik.bjcastsdk.dlna;

import com.ixtavik.cbox.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files one at a time on its own thread, between init() and unInit(). Each download
 * ends in one downLoadResult call; once unInit() has run, no result is reported.
 */
public class DownLoadHelper {
    private static final String TAG = "DownLoadHelper";
    private static final int CONNECT_TIMEOUT_MS = 10 * 1000;
    private static final int READ_TIMEOUT_MS = 10 * 1000;

    public interface IDownLoadCallback {
        void downLoadResult(boolean isSuccess, String savePath);
    }

    private ExecutorService executor;

    /**
     * A second call keeps the existing worker and its queue; after unInit, a call creates a fresh
     * worker.
     */
    public synchronized void init() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
    }

    public synchronized void unInit() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * Queues the download of url to savePath; downloads run in the order they were asked for.
     * A failed download leaves no file behind.
     */
    public synchronized void syncDownLoadFile(String url, String savePath, IDownLoadCallback callback) {
        if (executor == null) {
            Log.w(TAG, "syncDownLoadFile: not initialised, dropped " + url);
            return;
        }
        // The task keeps the executor it was queued on. After unInit and a new init, a stale task
        // still sees its own shut-down executor and stays silent, rather than reporting into the
        // new session.
        final ExecutorService owner = executor;
        owner.execute(() -> {
            boolean success = downLoad(url, savePath);
            // The callback runs on the worker thread, not on the caller's thread.
            if (!owner.isShutdown() && callback != null) {
                callback.downLoadResult(success, savePath);
            }
        });
    }

    private static boolean downLoad(String url, String savePath) {
        File file = new File(savePath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            int code = connection.getResponseCode();
            // Any status outside 2xx returns before the output file is opened, so nothing is
            // written.
            if (code < 200 || code >= 300) {
                Log.w(TAG, "downLoad " + url + " answered " + code);
                return false;
            }
            // Both streams close before the size is logged, so file.length() counts every byte
            // written.
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
            Log.i(TAG, "downLoad " + url + " to " + savePath + " done, " + file.length() + " bytes");
            return true;
        } catch (IOException e) {
            Log.w(TAG, "downLoad " + url + " failed: " + e);
            // This removes a partly written file. If the failure came before the file was created,
            // the delete simply finds nothing.
            file.delete();
            return false;
        } finally {
            // Runs on success, on a bad status and on an exception alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
