package com.ixtavik.bjcast.activity;

/**
 * The settings screen, opened from MainActivity with ContainerTable.Settings under
 * Arg_Table_Key; its rows are built by ListItemActivity.
 */
public class SettingsActivity extends ListItemActivity {
}
