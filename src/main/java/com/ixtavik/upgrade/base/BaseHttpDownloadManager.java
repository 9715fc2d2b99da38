package com.ixtavik.upgrade.base;

import com.ixtavik.upgrade.listener.OnDownloadListener;

/**
 * Implementations download the file at path into dirpath, report progress through the listener,
 * and must support cancel for the current download.
 */
public abstract class BaseHttpDownloadManager {

    /**
     * Http下载
     *
     * @param path     下载地址
     * @param dirpath 下载保存的本地路径
     * @param downloadListener 下载回调
     */
    public abstract void download(final String path, final String dirpath, final OnDownloadListener downloadListener);

    /**
     * 取消当前下载
     */
    public abstract void cancel();

}
