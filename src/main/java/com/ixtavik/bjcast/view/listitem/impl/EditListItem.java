package com.ixtavik.bjcast.view.listitem.impl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtavik.bjcast.R;
import com.ixtavik.bjcast.view.BoxDialog;
import com.ixtavik.bjcast.view.listitem.BaseListItem;

/**
 * Row for a setting edited as text: it shows the value; once given its attributes, a click opens
 * an edit dialog holding the shown value, and confirming hands the typed text to the listener.
 */
public class EditListItem extends BaseListItem {
    private final TextView tvValue;

    public EditListItem(Context context) {
        super(context, null, R.layout.edit_list_item);
        tvValue = findViewById(R.id.tv_item_value);
    }

    public void setEditText(String text) {
        tvValue.setText(text);
    }

    /**
     * Shows text as the value. The listener gets the confirmed text; the dialog is dismissed first,
     * and the row shows what the listener sets with setEditText.
     */
    public void setEditAttr(String title, String text, BoxDialog.OnEditDialogListener listener) {
        setEditText(text);
        // Each click makes a new dialog and inflates a fresh layout. Calling setEditAttr again
        // replaces this click listener.
        setOnClickListener(v -> {
            BoxDialog dialog = new BoxDialog(getContext(), R.style.Dialog);
            // Null root: the width and height come from addContentView below.
            View layout = LayoutInflater.from(getContext()).inflate(R.layout.edit_dialog, null);
            ((TextView) layout.findViewById(R.id.tv_dialog_content)).setText(title);
            EditText etValue = layout.findViewById(R.id.et_dialog_value);
            // Starts from the shown text, not the text passed in, so values set later by
            // setEditText are what gets edited.
            etValue.setText(tvValue.getText());
            // Puts the cursor after the last character.
            etValue.setSelection(etValue.length());
            layout.findViewById(R.id.btn_dialog_confirm).setOnClickListener(b -> {
                dialog.dismiss();
                // The dialog is already dismissed when the listener runs. Empty text is passed on
                // unchanged.
                listener.onEditConfirm(etValue.getText().toString());
            });
            dialog.addContentView(layout, new ViewGroup.LayoutParams((int) getResources().getDimension(R.dimen.conf_dialog_width), ViewGroup.LayoutParams.WRAP_CONTENT));
            dialog.show();
        });
    }
}
