package com.ixtavik.bjcast.view.listitem.impl;

import android.content.Context;

import com.ixtavik.bjcast.R;
import com.ixtavik.bjcast.view.listitem.BaseListItem;

/**
 * Row for a setting edited as text.
 */
public class EditListItem extends BaseListItem {

    public EditListItem(Context context) {
        super(context, null, R.layout.edit_list_item);
    }
}
