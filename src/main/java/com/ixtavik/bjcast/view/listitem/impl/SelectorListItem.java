package com.ixtavik.bjcast.view.listitem.impl;

import android.content.Context;
import android.widget.TextView;

import com.ixtavik.bjcast.R;
import com.ixtavik.bjcast.view.SelectorDialog;
import com.ixtavik.bjcast.view.listitem.BaseListItem;

import java.util.Arrays;

/**
 * Row showing its current value; once given its options, a click opens a SelectorDialog over
 * them with the shown value marked.
 */
public class SelectorListItem extends BaseListItem {
    private final TextView tvValue;

    public SelectorListItem(Context context) {
        super(context, null, R.layout.selector_list_item);
        tvValue = findViewById(R.id.tv_item_value);
    }

    public void setValueText(String text) {
        tvValue.setText(text);
    }

    /**
     * The listener gets the chosen index; the dialog is dismissed first.
     */
    public void setSelectorAttr(String title, String[] options, SelectorDialog.OnSelectedListener listener) {
        // options and listener are captured by this click listener, and a later call replaces
        // both.
        setOnClickListener(v -> new SelectorDialog.Builder(getContext())
                .setContent(title)
                .setChoices(options)
                .setOnSelectedListener(listener)
                .setSelected(Arrays.asList(options).indexOf(tvValue.getText().toString()))
                .create()
                .show());
    }
}
