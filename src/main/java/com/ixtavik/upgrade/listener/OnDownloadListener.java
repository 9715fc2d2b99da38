package com.ixtavik.upgrade.listener;

import java.io.File;

/**
 * Progress of one APK download. The library calls it on the main thread.
 */
public interface OnDownloadListener {

    /**
     * 开始下载
     */
    void start();

    /**
     * 下载中
     *
     * @param max      文件总字节数，未知时为 -1
     * @param progress 已下载字节数
     */
    void downloading(int max, int progress);

    /**
     * 下载完成，且已通过校验
     *
     * @param apk 下载好的安装包
     */
    void done(File apk);

    /**
     * 下载被取消
     */
    void cancel();

    /**
     * 下载出错，或安装包校验失败
     *
     * @param e 错误原因
     */
    void error(Exception e);
}
