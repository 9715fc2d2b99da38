/*
 * Fluent holder of update options: each setter returns this so calls chain. UpdateDialog reads the
 * sizes, image and forced flag once, when it is built. DownloadManager reads the notification flag
 * and the download listener while a download runs.
 */
package com.ixtavik.upgrade.config;

import com.ixtavik.upgrade.listener.OnButtonClickListener;
import com.ixtavik.upgrade.listener.OnDownloadListener;

/**
 * Look and behaviour of the update dialog and download, set in a chain.
 */
public class UpdateConfiguration {
    /**
     * 弹窗宽度占屏幕宽度的比例
     */
    private float dialogWidthScale = 0.5f;
    /**
     * 更新内容的字体大小（sp）
     */
    private int dialogTextSize = 15;
    /**
     * 弹窗顶部图片的资源 id，-1 时用默认图片
     */
    private int dialogImage = -1;
    /**
     * 是否强制升级：强制时不显示忽略按钮，弹窗不可取消
     */
    private boolean forcedUpgrade;
    /**
     * 是否在通知栏显示下载进度
     */
    private boolean showNotification = true;
    /**
     * Null means no callback; UpdateDialog checks for null before each call.
     */
    private OnButtonClickListener onButtonClickListener;
    /**
     * Null means no callback; DownloadManager checks for null before every call.
     */
    private OnDownloadListener onDownloadListener;

    public float getDialogWidthScale() {
        return dialogWidthScale;
    }

    /**
     * No range check is made: the value multiplies the screen width in pixels, e.g. 0.5 on a
     * 1920-pixel-wide screen gives a 960-pixel dialog.
     */
    public UpdateConfiguration setDialogWidthScale(float dialogWidthScale) {
        this.dialogWidthScale = dialogWidthScale;
        return this;
    }

    public int getDialogTextSize() {
        return dialogTextSize;
    }

    /**
     * Applied in sp units to the description text only.
     */
    public UpdateConfiguration setDialogTextSize(int dialogTextSize) {
        this.dialogTextSize = dialogTextSize;
        return this;
    }

    public int getDialogImage() {
        return dialogImage;
    }

    /**
     * Setting -1 again restores the layout's own image, since the dialog only replaces it for
     * other values.
     */
    public UpdateConfiguration setDialogImage(int dialogImage) {
        this.dialogImage = dialogImage;
        return this;
    }

    public boolean isForcedUpgrade() {
        return forcedUpgrade;
    }

    /**
     * Read when the dialog is built, so a change after that does not affect an open dialog.
     */
    public UpdateConfiguration setForcedUpgrade(boolean forcedUpgrade) {
        this.forcedUpgrade = forcedUpgrade;
        return this;
    }

    public boolean isShowNotification() {
        return showNotification;
    }

    /**
     * When false, no notification is posted or cancelled at any stage of the download.
     */
    public UpdateConfiguration setShowNotification(boolean showNotification) {
        this.showNotification = showNotification;
        return this;
    }

    public OnButtonClickListener getOnButtonClickListener() {
        return onButtonClickListener;
    }

    public UpdateConfiguration setOnButtonClickListener(OnButtonClickListener onButtonClickListener) {
        this.onButtonClickListener = onButtonClickListener;
        return this;
    }

    public OnDownloadListener getOnDownloadListener() {
        return onDownloadListener;
    }

    public UpdateConfiguration setOnDownloadListener(OnDownloadListener onDownloadListener) {
        this.onDownloadListener = onDownloadListener;
        return this;
    }
}
