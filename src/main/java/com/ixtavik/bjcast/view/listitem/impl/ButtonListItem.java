package com.ixtavik.bjcast.view.listitem.impl;

import android.content.Context;

import com.ixtavik.bjcast.R;
import com.ixtavik.bjcast.view.listitem.BaseListItem;

/**
 * Row for a setting acted on by pressing it.
 */
public class ButtonListItem extends BaseListItem {

    public ButtonListItem(Context context) {
        // Takes no attributes, because it is made in code, not from XML.
        super(context, null, R.layout.button_list_item);
    }
}
