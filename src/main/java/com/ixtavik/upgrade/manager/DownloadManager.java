/*
 * One shared instance, taken through getInstance, coordinates a self-update. Chained setters give
 * it the APK data, then download() checks them and opens UpdateDialog. startDownload gives an
 * HttpDownloadManager a listener whose callbacks are posted to the main-thread handler. There they
 * update the notification, the caller's OnDownloadListener and the dialog. The downloading flag,
 * set in startDownload and cleared in done, cancel and error, blocks a second dialog, gates
 * cancel() and shapes the notification.
 */
package com.ixtavik.upgrade.manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.ixtavik.upgrade.R;
import com.ixtavik.upgrade.base.BaseHttpDownloadManager;
import com.ixtavik.upgrade.config.UpdateConfiguration;
import com.ixtavik.upgrade.dialog.UpdateDialog;
import com.ixtavik.upgrade.listener.OnDownloadListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Entry of the upgrade library: collects the new version's data, shows the update dialog and, on
 * its update button, downloads the APK, checks it against the given MD5 hash and starts the
 * installer through the FileProvider. Listener calls and dialog updates run on the main thread.
 */
public class DownloadManager {
    private static final String TAG = "DownloadManager";
    private static final String CHANNEL_ID = "upgrade";
    /**
     * One id for every notification, so each showNotification replaces the last one and
     * cancelNotification removes it.
     */
    private static final int NOTIFY_ID = 1011;

    /**
     * Created on first use and kept for the process, along with the last context given to
     * getInstance.
     */
    private static DownloadManager manager;

    /**
     * Bound to the main looper, so views, notifications and listeners are touched only on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private String apkName = "";
    private String apkUrl = "";
    /**
     * -1 falls back to the app's own icon in notifications.
     */
    private int smallIcon = -1;
    /**
     * Empty means done accepts the file without an MD5 check.
     */
    private String hash = "";
    private String apkDescription = "";
    private int apkVersionCode;
    private String apkVersionName = "";
    private long apkSize;
    private UpdateConfiguration configuration;
    private BaseHttpDownloadManager httpManager;
    /**
     * True from startDownload until done, cancel or error runs on the main thread; also makes the
     * notification ongoing and gives it a progress bar.
     */
    private boolean downloading;

    private DownloadManager() {
    }

    /**
     * The context shows the dialog, so it must be an activity; every call replaces the one kept.
     */
    public static DownloadManager getInstance(Context context) {
        if (manager == null) {
            manager = new DownloadManager();
        }
        manager.context = context;
        return manager;
    }

    public DownloadManager setApkName(String apkName) {
        this.apkName = apkName;
        return this;
    }

    public DownloadManager setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
        return this;
    }

    public DownloadManager setSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
        return this;
    }

    /**
     * @param hash MD5 of the APK in hex; an empty hash skips the check
     */
    public DownloadManager setHash(String hash) {
        this.hash = hash;
        return this;
    }

    public DownloadManager setApkDescription(String apkDescription) {
        this.apkDescription = apkDescription;
        return this;
    }

    public DownloadManager setApkVersionCode(int apkVersionCode) {
        this.apkVersionCode = apkVersionCode;
        return this;
    }

    public DownloadManager setApkVersionName(String apkVersionName) {
        this.apkVersionName = apkVersionName;
        return this;
    }

    /**
     * @param apkSize size of the APK in bytes
     */
    public DownloadManager setApkSize(long apkSize) {
        this.apkSize = apkSize;
        return this;
    }

    public DownloadManager setConfiguration(UpdateConfiguration configuration) {
        this.configuration = configuration;
        return this;
    }

    public String getApkDescription() {
        return apkDescription;
    }

    public int getApkVersionCode() {
        return apkVersionCode;
    }

    public String getApkVersionName() {
        return apkVersionName;
    }

    public long getApkSize() {
        return apkSize;
    }

    public UpdateConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Shows the update dialog; while a download runs, only says so.
     */
    public void download() {
        // Checked first, so a missing URL or name shows a toast and no dialog.
        if (TextUtils.isEmpty(apkUrl) || TextUtils.isEmpty(apkName)) {
            Log.e(TAG, "apkUrl and apkName must be set");
            Toast.makeText(context, R.string.error_config, Toast.LENGTH_LONG).show();
            return;
        }
        // Filled in here, so the dialog and the download code can read configuration without null
        // checks.
        if (configuration == null) {
            configuration = new UpdateConfiguration();
        }
        // While a download runs no second dialog is opened.
        if (downloading) {
            Toast.makeText(context, R.string.background_downloading, Toast.LENGTH_SHORT).show();
            return;
        }
        new UpdateDialog(context, this).show();
    }

    /**
     * Called by the dialog's update button.
     */
    public void startDownload(final UpdateDialog dialog) {
        // Set before the request starts, so download() and cancel() see it at once.
        downloading = true;
        // The application context is not tied to the activity, and it is used for the directory,
        // the notifications and the installer.
        final Context appContext = context.getApplicationContext();
        // Read once, so a listener set after the download starts is not called.
        final OnDownloadListener listener = configuration.getOnDownloadListener();
        // External cache when available, otherwise internal cache.
        File dir = appContext.getExternalCacheDir() != null ? appContext.getExternalCacheDir() : appContext.getCacheDir();
        // A new downloader each time, kept so cancel() can stop it.
        httpManager = new HttpDownloadManager(apkName);
        httpManager.download(apkUrl, dir.getAbsolutePath(), new OnDownloadListener() {
            @Override
            public void start() {
                handler.post(() -> {
                    showNotification(appContext, R.string.start_download, appContext.getString(R.string.start_download_hint), 0, null);
                    if (listener != null) {
                        listener.start();
                    }
                });
            }

            @Override
            public void downloading(int max, int progress) {
                handler.post(() -> {
                    // Byte progress as a percent computed in long, e.g. 3,000,000 of 12,000,000
                    // gives 25; an unknown max of -1 gives 0.
                    int percent = max > 0 ? (int) (progress * 100L / max) : 0;
                    showNotification(appContext, R.string.start_downloading, percent + "%", percent, null);
                    if (listener != null) {
                        listener.downloading(max, progress);
                    }
                    dialog.onProgress(max, progress);
                });
            }

            @Override
            public void done(File apk) {
                // Hashing reads the whole file, so it runs here on the download thread.
                final boolean valid = TextUtils.isEmpty(hash) || hash.equalsIgnoreCase(md5(apk));
                handler.post(() -> {
                    // Cleared before showNotification, so the final notification is neither
                    // ongoing nor given a progress bar.
                    downloading = false;
                    if (valid) {
                        // Passing the file makes the notification open the installer when tapped
                        // and close itself.
                        showNotification(appContext, R.string.download_completed, appContext.getString(R.string.click_hint), 100, apk);
                        if (listener != null) {
                            listener.done(apk);
                        }
                        dialog.onDone(apk);
                        // The installer starts at once; the install button and the notification
                        // let the user start it again.
                        installApk(appContext, apk);
                    } else {
                        Log.e(TAG, "hash mismatch: " + apk);
                        // The mismatched file is deleted before the error is reported to the
                        // notification, the listener and the dialog.
                        apk.delete();
                        showNotification(appContext, R.string.download_error, appContext.getString(R.string.md5_fail), 0, null);
                        if (listener != null) {
                            listener.error(new IOException("hash mismatch"));
                        }
                        dialog.onError(R.string.md5_fail);
                    }
                });
            }

            @Override
            public void cancel() {
                handler.post(() -> {
                    downloading = false;
                    // Cancel only removes the notification and leaves the dialog as it is.
                    cancelNotification(appContext);
                    if (listener != null) {
                        listener.cancel();
                    }
                });
            }

            @Override
            public void error(Exception e) {
                // Logged straight away on the calling thread; the UI work waits for the main
                // thread.
                Log.e(TAG, "download failed", e);
                handler.post(() -> {
                    downloading = false;
                    showNotification(appContext, R.string.download_error, appContext.getString(R.string.re_download), 0, null);
                    if (listener != null) {
                        listener.error(e);
                    }
                    dialog.onError(R.string.download_error);
                });
            }
        });
    }

    /**
     * Stops the running download, if any.
     */
    public void cancel() {
        // Does nothing before startDownload or after done, cancel or error, since downloading is
        // false then.
        if (downloading && httpManager != null) {
            httpManager.cancel();
        }
    }

    public static void installApk(Context context, File apk) {
        context.startActivity(installIntent(context, apk));
    }

    private static Intent installIntent(Context context, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Required to start an activity from a non-activity context, such as the application
        // context used in done.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        // From Android N on, a file URI cannot be handed to another app. The file is shared
        // through the FileProvider with authority packageName + ".fileProvider", and read access
        // is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", apk);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apk);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        return intent;
    }

    private static String md5(File file) {
        // Reads in 8 KB chunks, so the whole APK is never held in memory.
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Two lower-case hex digits per byte, giving 32 characters for the 16-byte digest.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            Log.e(TAG, "md5", e);
            // Empty on failure, which done treats as a mismatch whenever a hash was given.
            return "";
        }
    }

    /**
     * Progress in the notification bar, only when the configuration asks for it. A finished
     * download's notification opens the installer.
     */
    private void showNotification(Context context, int title, String text, int progress, File apk) {
        // Does nothing when notifications are off; cancelNotification checks the same flag.
        if (!configuration.isShowNotification()) {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android O and later need a channel; creating it again with the same id is allowed,
            // and low importance makes no sound.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.newVersion),
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // The notification can't be swiped away only while the download runs with no file
        // attached.
        builder.setSmallIcon(smallIcon != -1 ? smallIcon : context.getApplicationInfo().icon)
                .setContentTitle(context.getString(title))
                .setContentText(text)
                .setOngoing(apk == null && downloading);
        // A 0–100 bar appears only during a download; after done or error downloading is already
        // false, so none is shown.
        if (downloading) {
            builder.setProgress(100, progress, false);
        }
        if (apk != null) {
            // FLAG_UPDATE_CURRENT refreshes the stored intent with the new file; FLAG_IMMUTABLE is
            // required on recent Android versions.
            builder.setAutoCancel(true).setContentIntent(PendingIntent.getActivity(context, 0, installIntent(context, apk),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        nm.notify(NOTIFY_ID, builder.build());
    }

    private void cancelNotification(Context context) {
        if (configuration.isShowNotification()) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFY_ID);
        }
    }
}
