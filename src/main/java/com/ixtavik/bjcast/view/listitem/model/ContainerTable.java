/*
 * An enum of settings screens. Each constant pairs a title string resource with the ordered
 * ListItemModel rows that screen shows. Settings and CarSettings share a title but list different
 * rows: CarSettings has Player, while Settings has Resolution and Player_Preference.
 */
package com.ixtavik.bjcast.view.listitem.model;

import com.ixtavik.bjcast.R;

public enum ContainerTable {
    Settings(R.string.settings, new ListItemModel[]{ListItemModel.DeviceName,ListItemModel.FullScreen,ListItemModel.CompatibilityMode,ListItemModel.MultimediaStatistics,ListItemModel.QRCode,ListItemModel.Resolution,ListItemModel.Player_Preference,ListItemModel.About,ListItemModel.Authorizations,ListItemModel.CheckUpdate}),
    CarSettings(R.string.settings, new ListItemModel[]{ListItemModel.DeviceName,ListItemModel.FullScreen,ListItemModel.CompatibilityMode,ListItemModel.QRCode,ListItemModel.Player,ListItemModel.About}),
    CastMode(R.string.cast_mode, new ListItemModel[]{ListItemModel.ServerIP,ListItemModel.ServerPort}),
    /**
     * Advance is titled with player_preference, not the advanced string that ListItemModel.Advance
     * uses.
     */
    Advance(R.string.player_preference, new ListItemModel[]{ListItemModel.Player_Speed,ListItemModel.Player});

    /**
     * getModels returns this same array, so a caller that changes it changes the screen's rows for
     * every later user.
     */
    final ListItemModel[] models;

    final int txtId;

    public int getTxtId() {
        return txtId;
    }

    public ListItemModel[] getModels() {
        return models;
    }

    ContainerTable(int txtId, ListItemModel[] models) {
        this.txtId = txtId;
        this.models = models;
    }

}
