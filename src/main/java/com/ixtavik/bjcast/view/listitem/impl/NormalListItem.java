/*
 * Plain settings row: it inflates normal_list_item, so it gets only the name text and the focus
 * background from BaseListItem.
 */
package com.ixtavik.bjcast.view.listitem.impl;

import android.content.Context;

import com.ixtavik.bjcast.R;
import com.ixtavik.bjcast.view.listitem.BaseListItem;

/**
 * Row for a plain setting.
 */
public class NormalListItem extends BaseListItem {

    public NormalListItem(Context context) {
        super(context, null, R.layout.normal_list_item);
    }
}
