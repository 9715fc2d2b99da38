/*
 * Wraps a short-duration Toast whose content is a layout inflated without a parent; callers fill
 * the view returned by getView before calling show.
 */
package com.ixtavik.bjcast.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

public class BJToast {
    private Toast mToast;
    private View view;
    public BJToast(Context context, int layoutId) {

        view = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(layoutId, null);
        if (mToast == null) {
            mToast = new Toast(context);
        }
        mToast.setDuration(Toast.LENGTH_SHORT);
        mToast.setView(view);
    }

    /**
     * Showing again reuses the same Toast and view.
     */
    public void show() {
        mToast.show();
    }

    public View getView() {
        return view;
    }
}
