/*
 * Downloads a URL over HTTP into a file named apkName inside dirpath, on a new worker thread that
 * also makes every listener call: start, then progress, then exactly one of done, cancel or error.
 * download clears the volatile cancelled flag and starts that thread. cancel only sets the flag,
 * which the copy loop checks before each 8 KiB read. A non-200 status or any IOException deletes
 * the partial file and reports error. The connection is disconnected on every path.
 */
package com.ixtavik.upgrade.manager;

import com.ixtavik.upgrade.base.BaseHttpDownloadManager;
import com.ixtavik.upgrade.listener.OnDownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads with HttpURLConnection on its own thread into dirpath/apkName; the listener is called
 * on that thread. Progress is reported each time the percentage (or, for an unknown length, each
 * MiB) changes.
 */
public class HttpDownloadManager extends BaseHttpDownloadManager {
    /**
     * Used for both the connect and each read, so a stalled read surfaces as an IOException on the
     * error path.
     */
    private static final int TIMEOUT = 30 * 1000;

    private final String apkName;
    /**
     * Written by the caller of cancel and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public HttpDownloadManager(String apkName) {
        this.apkName = apkName;
    }

    @Override
    public void download(final String path, final String dirpath, final OnDownloadListener downloadListener) {
        // Cleared before the thread starts, so a cancel left over from an earlier run does not
        // stop this one.
        cancelled = false;
        new Thread(() -> fullDownload(path, dirpath, downloadListener), "HttpDownloadManager").start();
    }

    private void fullDownload(String path, String dirpath, OnDownloadListener listener) {
        listener.start();
        File dir = new File(dirpath);
        // The result is ignored; if the directory cannot be made, FileOutputStream throws and the
        // error path handles it.
        dir.mkdirs();
        File apk = new File(dir, apkName);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(path).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + path);
            }
            // This is -1 when the server gives no usable length; the loop then counts whole MiB
            // instead of percent.
            int max = connection.getContentLength();
            // Both streams are closed before done is called, so the file is complete when the
            // listener receives it.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buffer = new byte[8192];
                int progress = 0;
                int lastStep = -1;
                int len;
                while (!cancelled && (len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    progress += len;
                    // The 100L keeps the product in long, since progress * 100 in int overflows
                    // past about 21 MB. With max = 5,000,000 and progress = 8192 the step is 0.
                    // With an unknown length, 3 MiB plus 10 bytes gives step 3.
                    int step = max > 0 ? (int) (progress * 100L / max) : progress >> 20;
                    // lastStep starts at -1, so the first chunk always reports.
                    if (step != lastStep) {
                        lastStep = step;
                        listener.downloading(max, progress);
                    }
                }
            }
            // If cancel arrives after the last read, the finished file is still deleted.
            if (cancelled) {
                apk.delete();
                listener.cancel();
            } else {
                listener.done(apk);
            }
        } catch (IOException e) {
            apk.delete();
            listener.error(e);
        } finally {
            // The connection is still null when the URL is malformed or openConnection throws.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void cancel() {
        cancelled = true;
    }
}
