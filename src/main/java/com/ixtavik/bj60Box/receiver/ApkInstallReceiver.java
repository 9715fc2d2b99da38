/*
 * Handles DownloadManager completion broadcasts. It compares the running app's versionCode with
 * the versionCode read from a package file at a fixed path. It then either launches the system
 * installer for the finished download or shows a "version too low" toast. The version check reads
 * the fixed path, while installation uses the path that UpdateDownloadManager reports for the
 * download id.
 */
package com.ixtavik.bj60Box.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.ixtavik.bj60Box.util.UpdateDownloadManager;

public class ApkInstallReceiver extends BroadcastReceiver {
    private int versionCode;
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            // If the extra is missing, the id is -1, and that value is still passed on to
            // installApk.
            long extraDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
                versionCode = info.versionCode;// 获得版本号
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            /*获取下载安装包*/
            String filePath="/storage/emulated/0/Android/data/com.ixtavik.bj60Box/files/Download/BJ62Box.apk";

            int fileVersion=apkInfo(filePath,context);
            // Equal versions still install. If the archive could not be parsed, apkInfo returns 0,
            // so an installed version 5 against a file version 0 shows the toast.
            if(versionCode<=fileVersion) {
                installApk(context, extraDownloadId);
            }else{
                Toast.makeText(context,"安装包版本过低",Toast.LENGTH_SHORT).show();
            }
        }
    }



    private void installApk(Context context, long extraDownloadId) {
        String apkPath = UpdateDownloadManager.getInstance(context).getDownloadPath(extraDownloadId);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(apkPath), "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Returns 0 when the package manager cannot read the archive. Otherwise it returns the
     * versionCode from the archive's manifest.
     */
    private int apkInfo(String absPath,Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pkgInfo = pm.getPackageArchiveInfo(absPath,
                PackageManager.GET_ACTIVITIES);
        int versionCode=0;
        if (pkgInfo != null) {
            ApplicationInfo appInfo = pkgInfo.applicationInfo;
            appInfo.sourceDir = absPath;
            appInfo.publicSourceDir = absPath;
            versionCode=pkgInfo.versionCode; //得到版本号
        }
        return versionCode;
    }
}
