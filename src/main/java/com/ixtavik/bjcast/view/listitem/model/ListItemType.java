package com.ixtavik.bjcast.view.listitem.model;

/**
 * The kind of row a ListItemModel is shown as; each goes with its row class in listitem.impl.
 */
public enum ListItemType {
    Edit,
    Deploy,
    Selector,
    Switcher,
    Normal,
    Button,
}
