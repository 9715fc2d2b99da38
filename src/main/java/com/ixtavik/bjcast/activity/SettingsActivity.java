/*
 * Binds each settings row to where its value lives. For each row, beforeAddItem gets the row and
 * its ListItemModel, sets the row's current value from SharedPreferenceHelper or MediaConfHelper,
 * and adds a listener that writes any change back. A change is stored in preferences first, then
 * pushed to the SDK or posted on EventBus. Navigation rows only start AdvanceActivity,
 * AboutActivity or an update check. Creating the screen switches casting off.
 */
package com.ixtavik.bjcast.activity;

import android.content.Intent;
import android.os.Bundle;

import com.ixtavik.bjcast.R;
import com.ixtavik.bjcast.event.QrcodeEvent;
import com.ixtavik.bjcast.event.RenameEvent;
import com.ixtavik.bjcast.utils.DeviceUtil;
import com.ixtavik.bjcast.utils.SharedPreferenceHelper;
import com.ixtavik.bjcast.utils.UpgradeUtil;
import com.ixtavik.bjcast.view.listitem.BaseListItem;
import com.ixtavik.bjcast.view.listitem.impl.EditListItem;
import com.ixtavik.bjcast.view.listitem.impl.SelectorListItem;
import com.ixtavik.bjcast.view.listitem.impl.SwitcherListItem;
import com.ixtavik.bjcast.view.listitem.model.ContainerTable;
import com.ixtavik.bjcast.view.listitem.model.ListItemModel;
import com.ixtavik.bjcastsdk.BJCastSdk;
import com.ixtavik.bjcastsdk.base.MediaConfHelper;

import org.greenrobot.eventbus.EventBus;

/**
 * The settings screen, opened from MainActivity with ContainerTable.Settings under
 * Arg_Table_Key; its rows are built by ListItemActivity and bound here to stored preferences and
 * the SDK configuration.
 */
public class SettingsActivity extends ListItemActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Casting is off while settings are open; MainActivity.onResume turns it on again.
        BJCastSdk.getInstance().getConfigurations().setScreenAble(false);
    }

    /**
     * When a convert helper returns null, that row is added with no value and no listener.
     */
    @Override
    protected void beforeAddItem(BaseListItem listItem, ListItemModel model) {
        super.beforeAddItem(listItem, model);

        SharedPreferenceHelper sph = SharedPreferenceHelper.getInstance();
        switch (model) {
            case DeviceName: {
                EditListItem edit = convertEdit(listItem, model.getType());
                if (edit != null) {
                    edit.setEditAttr(getResources().getString(model.getTxtId()), sph.getDeviceName(), text -> {
                        // An empty name is stored as it is; getDeviceName then makes and stores a
                        // new one, which every module gets.
                        sph.setDeviceName(text);
                        // The name is read back rather than taken from text, so that a generated
                        // replacement for an empty name is what the row shows, the SDK advertises
                        // and RenameEvent announces.
                        String name = sph.getDeviceName();
                        edit.setEditText(name);
                        BJCastSdk.getInstance().rename(name);
                        EventBus.getDefault().post(new RenameEvent());
                    });
                }
                break;
            }
            case FullScreen: {
                SwitcherListItem switcher = convertSwitcher(listItem, model.getType());
                if (switcher != null) {
                    // setOn only shows the state without calling the listener, so setting the
                    // first value writes nothing back.
                    switcher.setOn(sph.getFullScreenEnable());
                    switcher.setOnChangeListener((item, on) -> {
                        // The preference is saved before the live configuration changes, so the
                        // choice persists even though the SDK only sees it now.
                        sph.setFullScreenEnable(on);
                        BJCastSdk.getInstance().getConfigurations().setFullScreenEnable(on);
                    });
                }
                break;
            }
            case CompatibilityMode: {
                SwitcherListItem switcher = convertSwitcher(listItem, model.getType());
                if (switcher != null) {
                    switcher.setOn(sph.getCompatibilityModeEnable());
                    switcher.setOnChangeListener((item, on) -> {
                        sph.setCompatibilityModeEnable(on);
                        BJCastSdk.getInstance().getConfigurations().setCompatibility(on);
                    });
                }
                break;
            }
            case MultimediaStatistics: {
                SwitcherListItem switcher = convertSwitcher(listItem, model.getType());
                if (switcher != null) {
                    // This switch has no preference copy; MediaConfHelper both holds the value and
                    // is the only thing updated.
                    switcher.setOn(MediaConfHelper.getInstance().isEnableChannelStat());
                    switcher.setOnChangeListener((item, on) -> MediaConfHelper.getInstance().setEnableChannelStat(on));
                }
                break;
            }
            case QRCode: {
                SwitcherListItem switcher = convertSwitcher(listItem, model.getType());
                if (switcher != null) {
                    switcher.setOn(sph.getQrcodeEnable());
                    switcher.setOnChangeListener((item, on) -> {
                        sph.setQrcodeEnable(on);
                        // QrcodeEvent carries the new state, so its subscribers need not read the
                        // preference.
                        EventBus.getDefault().post(new QrcodeEvent(on));
                    });
                }
                break;
            }
            case Resolution: {
                SelectorListItem selector = convertSelector(listItem, model.getType());
                if (selector != null) {
                    // The option index is the configuration's resolution_max: 0 is 1080P, 1 is 4K.
                    // The 4K label that shows the dialog's tip is used where 4K does not decode.
                    final String[] options = getResources().getStringArray(DeviceUtil.is4KDecodingSupported()
                            ? R.array.resolution_option : R.array.resolution_option_tips);
                    selector.setSelectorAttr(getResources().getString(model.getTxtId()), options, index -> {
                        // Choosing index 1, for example, shows options[1], stores 1 and sets
                        // resolution_max to 1, so the label, the preference and the SDK stay in
                        // step.
                        selector.setValueText(options[index]);
                        sph.setResolution(index);
                        BJCastSdk.getInstance().getConfigurations().setResolution_max(index);
                    });
                    // The stored index must lie inside options. SelectorListItem finds the marked
                    // choice by matching this text against options, so the text must be one of
                    // them exactly.
                    selector.setValueText(options[sph.getResolution()]);
                }
                break;
            }
            case Player_Preference: {
                // Opens AdvanceActivity with ContainerTable.Advance under Arg_Table_Key, the same
                // key this screen is opened with to get its table.
                listItem.setOnClickListener(v -> {
                    Intent intent = new Intent(this, AdvanceActivity.class);
                    intent.putExtra(Arg_Table_Key, ContainerTable.Advance);
                    startActivity(intent);
                });
                break;
            }
            case About: {
                listItem.setOnClickListener(v -> startActivity(new Intent(this, AboutActivity.class)));
                break;
            }
            case Authorizations: {
                EditListItem edit = convertEdit(listItem, model.getType());
                if (edit != null) {
                    // Unlike the device name, the key is stored and shown exactly as typed,
                    // including empty text.
                    edit.setEditAttr(getResources().getString(model.getTxtId()), sph.getLicenseKey(), text -> {
                        sph.setLicenseKey(text);
                        edit.setEditText(text);
                        // The SDK gets the new key right away; nothing here checks whether it is
                        // valid.
                        BJCastSdk.getInstance().updateLicenseKey(text);
                    });
                }
                break;
            }
            case CheckUpdate: {
                listItem.setOnClickListener(v -> UpgradeUtil.checkUpdate(this));
                break;
            }
            // Any other model keeps only what super.beforeAddItem set up.
            default:
                break;
        }
    }
}
