package com.ixtavik.bjcast.view.listitem.impl;

import android.content.Context;

import com.ixtavik.bjcast.R;
import com.ixtavik.bjcast.view.listitem.BaseListItem;

/**
 * Row for an entry that opens a further screen or action.
 */
public class DeployListItem extends BaseListItem {

    public DeployListItem(Context context) {
        // Takes no attributes, because it is made in code, not from XML.
        super(context, null, R.layout.deploy_list_item);
    }
}
