package com.ixtavik.bjcast.view.listitem;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtavik.bjcast.R;

/**
 * One focusable row of a settings screen: a horizontal line that inflates its row layout into
 * itself; every row layout has the name text tv_item_name. The focused row takes the pressed
 * choice background, as a marked choice does in SelectorDialog.
 */
public abstract class BaseListItem extends LinearLayout {
    protected TextView tvName;

    /**
     * attrs is null for rows made in code. TextItem passes its layout attributes.
     */
    protected BaseListItem(Context context, AttributeSet attrs, int layoutId) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setFocusable(true);
        setBackgroundResource(R.drawable.choice_item);
        // attachToRoot true adds the row layout under this view, so the findViewById calls here
        // and in subclasses find its views.
        LayoutInflater.from(context).inflate(layoutId, this, true);
        tvName = findViewById(R.id.tv_item_name);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // On focus loss the background goes back to choice_item, the one set in the constructor.
        setBackgroundResource(gainFocus ? R.drawable.choice_pressed : R.drawable.choice_item);
    }

    public void setName(int txtId) {
        tvName.setText(txtId);
    }
}
