package com.ixtavik.bjcast.view;

import android.app.Dialog;
import android.content.Context;

/**
 * The app's themed dialog; SelectorDialog puts its choice list in one.
 */
public class BoxDialog extends Dialog {

    public BoxDialog(Context context, int theme) {
        // theme is a style resource, as with R.style.Dialog in EditListItem.
        super(context, theme);
    }

    /**
     * Receives the text confirmed in an edit dialog.
     */
    public interface OnEditDialogListener {
        void onEditConfirm(String text);
    }
}
