/*
 * Shows a titled, vertical list of setting rows described by a ContainerTable that the caller
 * passes in the intent. onCreate reads the table and sets the title, then setContainerList builds
 * one row view per model. It creates each row reflectively from the model's class, sizes it
 * against the screen, and appends it to the container. Subclasses configure each row in
 * beforeAddItem before it is attached, using the convert helpers to get the concrete row type once
 * the model's type matches.
 */
package com.ixtavik.bjcast.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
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
import com.ixtavik.bjcast.view.listitem.model.ContainerTable;
import com.ixtavik.bjcast.view.listitem.model.ListItemModel;
import com.ixtavik.bjcast.view.listitem.model.ListItemType;

import java.io.Serializable;
import java.lang.reflect.Constructor;

public class ListItemActivity extends Activity {
    /**
     * The caller must put a ContainerTable extra under this key; onCreate casts it and reads its
     * text id with no null check.
     */
    public final static String Arg_Table_Key = "arg_table_key";
    protected ContainerTable table;
    protected TextView tvTitle;
    protected LinearLayout llContainer;
    private RelativeLayout rl_setting;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.item_list_activity);

        Serializable o = getIntent().getSerializableExtra(Arg_Table_Key);
        // table is shared with setContainerList and subclasses; it is only set here, before any
        // row is built.
        table = (ContainerTable) o;

        llContainer = findViewById(R.id.ll_container);
        tvTitle = findViewById(R.id.tv_setting_title);
        tvTitle.setText(table.getTxtId());

        rl_setting = findViewById(R.id.rl_setting);
        // Must run after llContainer and rl_setting are looked up, because setContainerList uses
        // both.
        setContainerList();
    }

    public void backPressed(View view) {
        finish();
    }

    protected void setContainerList() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float dp10 = getResources().getDimension(R.dimen.dp10);

        // Outer margins are fractions of the screen's pixel size, so the frame keeps the same
        // proportions on any resolution.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rl_setting.getLayoutParams();
        layoutParams.setMargins((int) (metrics.widthPixels * 0.104166664f), (int) (metrics.heightPixels * 0.046296296296296295f), (int) (metrics.widthPixels * 0.104166664f), (int) (metrics.heightPixels * 0.026041666666666668f));
        rl_setting.setLayoutParams(layoutParams);
        // Clears the container first so a repeated call rebuilds the rows instead of appending
        // duplicates; a null model list leaves the container empty.
        llContainer.removeAllViews();
        if (table.getModels() == null) {
            return;
        }
        for (ListItemModel model : table.getModels()) {
            BaseListItem item = null;
            if (model.getClazz() != null) {
                try {
                    // getConstructor finds only a public constructor taking a Context. If the
                    // class has none or construction throws, the stack trace is printed and that
                    // model is skipped, as is a model with no class.
                    Constructor<? extends BaseListItem> constructor = model.getClazz().getConstructor(Context.class);
                    item = constructor.newInstance(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (item == null) {
                continue;
            }
            item.setName(model.getTxtId());
            int itemWidth = metrics.widthPixels;
            // The dimension (already in pixels) is rescaled by screen height over 1080. For
            // example, a 120 px dimension on a 720 px tall screen gives 120 * 720 / 1080 = 80 px.
            // The top margin uses the same ratio: 80 * 10 / 1080 rounds down to 0.
            int itemHeight = (int) (metrics.heightPixels * getResources().getDimension(R.dimen.setting_item_height) / 1080);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
            params.topMargin = (int) (itemHeight * dp10 / 1080);
            // Runs after the name is set and before the view is attached, so a subclass can finish
            // configuring the row.
            beforeAddItem(item, model);
            llContainer.addView(item, params);
        }
    }

    /**
     * Default hook does nothing; subclasses override it to set values or listeners per row.
     */
    protected void beforeAddItem(BaseListItem item, ListItemModel model) {

    }

    /**
     * Returns the item cast to the row type only when the model type matches, else null. The cast
     * assumes the model's class really is that row type. The other convert helpers follow the same
     * rule for their own types.
     */
    protected EditListItem convertEdit(BaseListItem item, ListItemType type) {
        if (ListItemType.Edit.equals(type)) {
            return (EditListItem) item;
        } else {
            return null;
        }
    }

    protected SwitcherListItem convertSwitcher(BaseListItem item, ListItemType type) {
        if (ListItemType.Switcher.equals(type)) {
            return (SwitcherListItem) item;
        } else {
            return null;
        }
    }

    protected NormalListItem convertNormal(BaseListItem item, ListItemType type) {
        if (ListItemType.Normal.equals(type)) {
            return (NormalListItem) item;
        } else {
            return null;
        }
    }

    protected SelectorListItem convertSelector(BaseListItem item, ListItemType type) {
        if (ListItemType.Selector.equals(type)) {
            return (SelectorListItem) item;
        } else {
            return null;
        }
    }

    protected ButtonListItem convertButton(BaseListItem item, ListItemType type) {
        if (ListItemType.Button.equals(type)) {
            return (ButtonListItem) item;
        } else {
            return null;
        }
    }
}
