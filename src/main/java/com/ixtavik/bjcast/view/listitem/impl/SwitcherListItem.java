package com.ixtavik.bjcast.view.listitem.impl;

import android.content.Context;
import android.widget.Switch;

import com.ixtavik.bjcast.R;
import com.ixtavik.bjcast.view.listitem.BaseListItem;

/**
 * Row for a switch setting: a click turns it over and tells the change listener.
 */
public class SwitcherListItem extends BaseListItem {
    private final Switch swValue;
    /**
     * The row's state. swValue only mirrors it through setOn, and clicks flip this field, not the
     * Switch.
     */
    private boolean on;
    private OnSwitcherListener onChangeListener;

    public SwitcherListItem(Context context) {
        super(context, null, R.layout.switcher_list_item);
        swValue = findViewById(R.id.sw_item_value);
        setOnClickListener(v -> {
            setOn(!on);
            // Without a listener the row still turns over; the change is just not reported.
            if (onChangeListener != null) {
                onChangeListener.onSwitcherChanged(this, on);
            }
        });
    }

    /**
     * Shows the state without telling the listener.
     */
    public void setOn(boolean on) {
        this.on = on;
        swValue.setChecked(on);
    }

    public void setOnChangeListener(OnSwitcherListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    public interface OnSwitcherListener {
        void onSwitcherChanged(SwitcherListItem item, boolean on);
    }
}
