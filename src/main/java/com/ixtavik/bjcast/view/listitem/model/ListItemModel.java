/*
 * A catalogue of settings rows. Each constant ties a label string resource to a ListItemType and
 * the class that implements the row. In every constant the type and class agree: Edit goes with
 * EditListItem, Deploy with DeployListItem, Selector with SelectorListItem and Switcher with
 * SwitcherListItem. ContainerTable picks constants from here to build each screen.
 */
package com.ixtavik.bjcast.view.listitem.model;

import com.ixtavik.bjcast.R;
import com.ixtavik.bjcast.view.listitem.impl.DeployListItem;
import com.ixtavik.bjcast.view.listitem.impl.EditListItem;
import com.ixtavik.bjcast.view.listitem.impl.SelectorListItem;
import com.ixtavik.bjcast.view.listitem.impl.SwitcherListItem;

public enum ListItemModel {
    DeviceName(R.string.device_name, ListItemType.Edit, EditListItem.class),
    Authorizations(R.string.authorizations, ListItemType.Edit, EditListItem.class),
    /**
     * This is a separate constant from ContainerTable.Advance, and the two use different title
     * strings.
     */
    Advance(R.string.advanced, ListItemType.Deploy, DeployListItem.class),
    portrait(R.string.portrait, ListItemType.Deploy, DeployListItem.class),
    About(R.string.ab_us, ListItemType.Deploy, DeployListItem.class),
    Cache(R.string.cache, ListItemType.Selector, SelectorListItem.class),
    License(R.string.license, ListItemType.Deploy, DeployListItem.class),
    ScreenCount(R.string.screen_count, ListItemType.Selector, SelectorListItem.class),
    ScreenPin(R.string.screen_pin, ListItemType.Switcher, SwitcherListItem.class),
    LowLatency(R.string.low_latency, ListItemType.Switcher, SwitcherListItem.class),
    FullScreen(R.string.full_screen, ListItemType.Switcher, SwitcherListItem.class),
    WindowsDialog(R.string.window_dialog, ListItemType.Switcher, SwitcherListItem.class),

    QRCode(R.string.qr_code, ListItemType.Switcher, SwitcherListItem.class),

    ServerIP(R.string.cast_server_address, ListItemType.Edit, EditListItem.class),
    ServerPort(R.string.cast_server_port, ListItemType.Edit, EditListItem.class),
    Player(R.string.player_set, ListItemType.Selector, SelectorListItem.class),

    CheckUpdate(R.string.checkUpgrade, ListItemType.Deploy, DeployListItem.class),

    CompatibilityMode(R.string.compatibility_mode, ListItemType.Switcher, SwitcherListItem.class),
    MultimediaStatistics(R.string.multimedia_statistics,ListItemType.Switcher, SwitcherListItem.class),

    Resolution(R.string.resolution_max,ListItemType.Selector,SelectorListItem.class),
    Player_Preference(R.string.player_preference,ListItemType.Selector,SelectorListItem.class),
    Player_Speed(R.string.player_speed,ListItemType.Selector,SelectorListItem.class),
    /**
     * The lone semicolon closes the constant list, which makes the trailing comma before it legal.
     */
    ;


    final int txtId;

    final ListItemType type;

    /**
     * A raw Class with no type bound, so any code that builds a row from it has to cast the result
     * itself.
     */
    final Class clazz;

    public int getTxtId() {
        return txtId;
    }

    public ListItemType getType() {
        return type;
    }

    public Class getClazz() {
        return clazz;
    }

    /**
     * Runs once for each constant when the enum class is initialised.
     */
    ListItemModel(int txtId, ListItemType type, Class clazz) {
        this.txtId = txtId;
        this.type = type;
        this.clazz = clazz;
    }
}
