package com.ixtavik.upgrade.listener;

/**
 * Reports which button of the update dialog was clicked.
 */
public interface OnButtonClickListener {
    /**
     * 升级按钮
     */
    int UPDATE = 0;
    /**
     * 忽略按钮
     */
    int CANCEL = 1;

    /**
     * @param id UPDATE or CANCEL
     */
    void onButtonClick(int id);
}
