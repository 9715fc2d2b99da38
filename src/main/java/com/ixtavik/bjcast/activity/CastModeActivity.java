/*
 * Settings screen for the cast mode, the PIN switch and the cast server address and port, each
 * read from and written to BJCastParams preferences. beforeAddItem binds each list item to its
 * preference as the item is added, and keeps the switch and edit items in fields. showMode then
 * shows the PIN switch only in discover mode and the server fields only in PIN mode. Changing the
 * mode stores it and asks for a restart instead of updating this screen.
 */
package com.ixtavik.bjcast.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;

import com.ixtavik.bj60Box.websocket.data.ReStartEvent;
import com.ixtavik.bjcast.R;
import com.ixtavik.bjcast.utils.UIUtil;
import com.ixtavik.bjcast.view.BoxDialog;
import com.ixtavik.bjcast.view.SelectorDialog;
import com.ixtavik.bjcast.view.listitem.BaseListItem;
import com.ixtavik.bjcast.view.listitem.impl.EditListItem;
import com.ixtavik.bjcast.view.listitem.impl.SelectorListItem;
import com.ixtavik.bjcast.view.listitem.impl.SwitcherListItem;
import com.ixtavik.bjcast.view.listitem.model.ListItemModel;
import com.ixtavik.bjcastsdk.BJCastParams;

import org.greenrobot.eventbus.EventBus;

public class CastModeActivity extends ListItemActivity{
    protected int mode;
    protected SwitcherListItem switcherPin;
    protected EditListItem editIP;
    protected EditListItem editPort;

    @Override
    protected void initViews() {
        // mode is read before the items are built and is not refreshed afterwards. showMode needs
        // switcherPin, editIP and editPort, which only beforeAddItem assigns, so it runs after
        // super.initViews.
        mode = bjParams.getCastMode(this);
        super.initViews();
        showMode();
    }

    @Override
    protected void beforeAddItem(BaseListItem item, ListItemModel model) {
        super.beforeAddItem(item, model);
        switch (model) {
            case CastMode:
                final SelectorListItem selectorItem = convertSelector(item, model.getType());
                if (selectorItem != null) {
                    // The array order matches the mode constants, Cast_Pin_Mode 0 and
                    // Discover_Mode 1, so modes[mode] labels the stored value; e.g. with nothing
                    // stored, the default 1 shows the discover label.
                    String[] modes = new String[]{getResources().getString(R.string.cast_pin_mode_setting),
                            getResources().getString(R.string.discover_mode_setting)
                    };
                    int mode = bjParams.getCastMode(this);
                    selectorItem.setValueText(modes[mode]);
                    selectorItem.setSelectorAttr(getResources().getString(model.getTxtId()),
                            modes, new SelectorDialog.OnSelectedListener() {
                                @Override
                                public void onSelected(int position) {
                                    int mode = bjParams.getCastMode(CastModeActivity.this);
                                    // Picking the current mode does nothing. A different mode is
                                    // stored at once, and confirming the dialog posts ReStartEvent
                                    // and closes this screen.
                                    if (position != mode) {
                                        bjParams.setCastMode(CastModeActivity.this, position);

                                        Dialog dialog = UIUtil.showMustRebootDialog(CastModeActivity.this, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                EventBus.getDefault().post(new ReStartEvent());
                                                finish();
                                            }
                                        });
                                        dialog.show();
                                    }

                                }
                            });
                }
                break;
            case ScreenPin:
                switcherPin = convertSwitcher(item, model.getType());
                if (switcherPin != null) {
                    switcherPin.setOn(bjParams.getPinEnable(this));
                    switcherPin.setOnChangeListener(new SwitcherListItem.OnSwitcherListener() {
                        @Override
                        public void onSwitcherChanged(SwitcherListItem item, boolean on) {
                            bjParams.setPinEnable(CastModeActivity.this, on);
                            // Writes the preference and also passes the value to bjSdk, whereas
                            // the mode and server handlers only write preferences.
                            bjSdk.setPinEnable(on);
                        }
                    });
                }
                break;
            case ServerIP:
                editIP = convertEdit(item, model.getType());
                if (editIP != null) {
                    editIP.setEditAttr(getResources().getString(model.getTxtId()),
                            bjParams.getServAddress(this),
                            null, InputType.TYPE_CLASS_TEXT, null, 0,
                            new BoxDialog.OnEditDialogListener() {
                                @Override
                                public void onEditConfirm(String text) {
                                    // The item shows whatever was typed, but an empty entry is not
                                    // stored, so the saved address stays at its previous value or
                                    // the default.
                                    editIP.setEditText(text);
                                    if (!TextUtils.isEmpty(text)) {
                                        bjParams.setServAddress(CastModeActivity.this, text);
                                    }
                                }
                            });
                }
                break;
            case ServerPort:
                editPort = convertEdit(item, model.getType());
                if (editPort != null) {
                    editPort.setEditAttr(getResources().getString(model.getTxtId()),
                            "" + bjParams.getServPort(this),
                            null, InputType.TYPE_CLASS_NUMBER, null, 0,
                            new BoxDialog.OnEditDialogListener() {
                                @Override
                                public void onEditConfirm(String text) {
                                    editPort.setEditText(text);
                                    // Text that does not parse as an int, such as "80a", throws
                                    // NumberFormatException, which is swallowed; the item then
                                    // shows the text while the stored port keeps its old value.
                                    if (!TextUtils.isEmpty(text)) {
                                        try {
                                            int port = Integer.valueOf(text);
                                            bjParams.setServPort(CastModeActivity.this, port);
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            });
                }
                break;
            default:
                break;
        }
    }

    protected void showMode() {
        // The PIN switch shows only for Discover_Mode and both server fields only for
        // Cast_Pin_Mode; a stored value other than 0 or 1 hides all three.
        switcherPin.setVisibility((mode == BJCastParams.Discover_Mode ? View.VISIBLE : View.GONE));
        editIP.setVisibility(mode == BJCastParams.Cast_Pin_Mode ? View.VISIBLE : View.GONE);
        editPort.setVisibility(mode != BJCastParams.Cast_Pin_Mode ? View.GONE : View.VISIBLE);
    }
}
