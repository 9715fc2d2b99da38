/*
 * Public setup entry that logs an error on a null context and otherwise hands the context to
 * BaseDialog.init.
 */
package com.ixtavik.bjcast.dialog;

import android.content.Context;

import com.ixtavik.cbox.util.Log;

public class BJDialog {
    public static void init(Context context){
        if (context == null) {
            Log.e("BJDialog.init: 初始化异常，context 为 null 或未初始化");
        } else {
            BaseDialog.init(context);
        }
    }

}
