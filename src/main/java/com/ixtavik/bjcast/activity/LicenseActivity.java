/*
 * Shows a license information screen with four TextItem rows, each given its label, and hides the
 * license-type row. The settings panel margins are set as fixed fractions of the screen size. The
 * class also has an empty beforeAddItem hook and helpers that cast a BaseListItem to a concrete
 * row class only when the given ListItemType matches.
 */
package com.ixtavik.bjcast.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtavik.bjcast.R;
import com.ixtavik.bjcast.view.listitem.BaseListItem;
import com.ixtavik.bjcast.view.listitem.impl.ButtonListItem;
import com.ixtavik.bjcast.view.listitem.impl.EditListItem;
import com.ixtavik.bjcast.view.listitem.impl.NormalListItem;
import com.ixtavik.bjcast.view.listitem.impl.SelectorListItem;
import com.ixtavik.bjcast.view.listitem.impl.SwitcherListItem;
import com.ixtavik.bjcast.view.listitem.impl.TextItem;
import com.ixtavik.bjcast.view.listitem.model.ListItemModel;
import com.ixtavik.bjcast.view.listitem.model.ListItemType;

public class LicenseActivity extends Activity {
    public static final String Arg_Table_Key = "arg_table_key";
    protected LinearLayout llContainer;
    protected TextView tvTitle;
    private RelativeLayout rl_setting;
    private TextItem eli_licensetype;
    private TextItem eli_licensestatus;
    private TextItem eli_deadLine;
    private TextItem eli_macaddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_license);
        llContainer = findViewById(R.id.ll_container);

        tvTitle = findViewById(R.id.tv_setting_title);
        tvTitle.setText(R.string.license_info);

        rl_setting = findViewById(R.id.rl_setting);

        eli_licensetype = (TextItem)findViewById(R.id.eli_licensetype);
        eli_licensestatus = (TextItem)findViewById(R.id.eli_licensestatus);
        eli_deadLine = (TextItem)findViewById(R.id.eli_deadLine);
        eli_macaddress = (TextItem)findViewById(R.id.eli_macaddress);

        // rl_setting must already be found before this call, because setContainerList reads its
        // layout params.
        setContainerList();

        eli_licensetype.setName(R.string.license_type);
        eli_licensestatus.setName(R.string.license_status);
        eli_deadLine.setName(R.string.deadLine_title);
        eli_macaddress.setName(R.string.mac_address);

        // The license-type row is labelled but hidden, so only status, deadline and MAC address
        // are shown.
        eli_licensetype.setVisibility(View.GONE);
    }

    public void backPressed(View view){
        finish();
    }

    protected void setContainerList() {

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl_setting.getLayoutParams();
        // The margins are proportions of the screen size. On 1920×1080, left and right are 200 px
        // and top is 50 px; the bottom is heightPixels × 0.026041666, about 28 px.
        params.setMargins((int)(metrics.widthPixels * 0.104166664f), (int)(metrics.heightPixels * 0.046296295f), (int)(metrics.widthPixels * 0.104166664f), (int)(metrics.heightPixels * 0.026041666f));
        rl_setting.setLayoutParams(params);
    }

    /**
     * Empty hook that subclasses can override.
     */
    protected void beforeAddItem(BaseListItem listItem, ListItemModel model) {
    }

    /**
     * Each convert helper casts only when the type matches and returns null otherwise. The caller
     * must pass an item whose class matches that type, or the cast throws ClassCastException.
     */
    protected EditListItem convertEdit(BaseListItem listItem, ListItemType type) {
        if (ListItemType.Edit.equals(type)) {
            return ((EditListItem) listItem);
        }
        return null;
    }

    protected SwitcherListItem convertSwitcher(BaseListItem listItem, ListItemType type) {
        if (ListItemType.Switcher.equals(type)) {
            return ((SwitcherListItem) listItem);
        }
        return null;
    }

    protected NormalListItem convertNormal(BaseListItem listItem, ListItemType type) {
        if (ListItemType.Normal.equals(type)) {
            return ((NormalListItem) listItem);
        }
        return null;
    }

    protected SelectorListItem convertSelector(BaseListItem listItem, ListItemType type) {
        if (ListItemType.Selector.equals(type)) {
            return ((SelectorListItem) listItem);
        }
        return null;
    }

    protected ButtonListItem convertButton(BaseListItem listItem, ListItemType type) {
        if (ListItemType.Button.equals(type)) {
            return ((ButtonListItem) listItem);
        }
        return null;
    }

}
