/*
 * Row built from XML: its attrs go to BaseListItem, which inflates text_item and finds its
 * tv_item_name.
 */
package com.ixtavik.bjcast.view.listitem.impl;

import android.content.Context;
import android.util.AttributeSet;

import com.ixtavik.bjcast.R;
import com.ixtavik.bjcast.view.listitem.BaseListItem;

/**
 * Information row placed in a layout (LicenseActivity's).
 */
public class TextItem extends BaseListItem {

    public TextItem(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.text_item);
    }
}
