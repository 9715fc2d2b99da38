package com.ixtavik.bjcast.view.listitem.impl;

import android.content.Context;

import com.ixtavik.bjcast.R;
import com.ixtavik.bjcast.view.listitem.BaseListItem;

/**
 * Row for a switch setting.
 */
public class SwitcherListItem extends BaseListItem {

    public SwitcherListItem(Context context) {
        super(context, null, R.layout.switcher_list_item);
    }
}
