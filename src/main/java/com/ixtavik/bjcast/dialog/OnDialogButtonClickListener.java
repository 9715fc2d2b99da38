package com.ixtavik.bjcast.dialog;

import android.view.View;

/**
 * Click callback that receives the dialog and the view that was clicked.
 */
public interface OnDialogButtonClickListener<D extends BaseDialog> {
    /**
     * 点击事件回调
     *
     * @param baseDialog 对应的 Dialog 对象
     * @param v          被点击的 view 对象 ，例如确定、取消按钮
     */
    boolean onClick(D baseDialog, View v);
}
