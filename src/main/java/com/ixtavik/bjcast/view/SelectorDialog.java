/*
 * A dialog that lists string choices and reports the index of the one picked. Builder inflates
 * selector_dialog into a BoxDialog in its constructor, and its setters change that same instance;
 * create() returns the BoxDialog, not a SelectorDialog. ChoiceAdapter builds a centred TextView
 * for each row. It colours the row the list has selected and gives the preset current row a
 * pressed background. Every pick dismisses the dialog before the caller's listener runs.
 * setChoices must come before setSelected, because it creates the adapter.
 */
package com.ixtavik.bjcast.view;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtavik.bjcast.R;

public class SelectorDialog extends Dialog {

    public SelectorDialog(Context context) {
        super(context);
    }

    public SelectorDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Receives the zero-based index of the chosen entry in the choices array.
     */
    public interface OnSelectedListener {
        void onSelected(int position);
    }


    protected static class ChoiceAdapter extends BaseAdapter {
        Context context;
        String[] choices;
        OnSelectedListener listener;
        /**
         * -1 matches no row, so no row is highlighted until setCurrentSelected is called.
         */
        int currentSelected = -1;

        public ChoiceAdapter(Context context, String[] choices, OnSelectedListener listener) {
            // Rejects null or empty arrays, so getCount is always at least one.
            if (null == choices || 0 == choices.length) {
                throw new IllegalArgumentException("=== ChoiceAdapter choices not null");
            }
            this.context = context;
            this.choices = choices;
            this.listener = listener;
        }

        @Override
        public int getCount() {
            return choices.length;
        }

        @Override
        public Object getItem(int position) {
            return choices[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void setCurrentSelected(int currentSelected) {
            this.currentSelected = currentSelected;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextView textView;

            // This cast assumes the adapter is attached to a ListView. The list's selected row
            // decides the text colour below.
            ListView listView = (ListView) parent;
            int selected = listView.getSelectedItemPosition();

            // Styling, a click listener and a fixed row height are set only on new views; recycled
            // views keep what they already have.
            if (null == convertView) {
                textView = new TextView(context);
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.dialog_edit_font));

                textView.setBackgroundResource(R.drawable.choice_item);
                textView.setClickable(true);
                // The click reports the position the view was created for, through the adapter's
                // listener.
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != listener) {
                            listener.onSelected(position);
                        }
                    }
                });

                AbsListView.LayoutParams llp = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, (int) context.getResources().getDimension(R.dimen.dialog_item_height));
                textView.setLayoutParams(llp);
            } else {
                textView = (TextView) convertView;
            }
            textView.setText(choices[position]);

            // The text colour first follows the list's selected row, then the current row
            // overrides it. For example, with currentSelected 2 and the selection on row 0, both
            // rows get the focus text colour, but only row 2 gets choice_pressed.
            int color = selected == position ? context.getResources().getColor(R.color.item_font_focus) :
                    context.getResources().getColor(R.color.dialog_edit_font_color);
            textView.setTextColor(color);
            if (position == currentSelected) {
                textView.setTextColor(context.getResources().getColor(R.color.item_font_focus));
                textView.setBackgroundResource(R.drawable.choice_pressed);
            } else {
                textView.setBackgroundResource(R.drawable.choice_item);
            }
            return textView;
        }
    }

    public static class Builder {
        protected BoxDialog dialog;
        protected Context context;
        protected View layout;
        protected TextView tvContent;
        protected ListView lvChoice;
        protected String[] choices;
        protected ChoiceAdapter adapter;
        protected OnSelectedListener onSelectedListener;
        protected TextView tips;

        public Builder(Context context) {
            this.context = context;
            // The one dialog instance: every setter acts on it and create() hands it back.
            dialog = new BoxDialog(context, R.style.Dialog);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layout = inflater.inflate(R.layout.selector_dialog, null);

            tvContent = layout.findViewById(R.id.tv_dialog_content);
            tips = layout.findViewById(R.id.lv_tips);
            lvChoice = (ListView) layout.findViewById(R.id.lv_dialog_choice);
            // Moving the selection refreshes the adapter so the colours follow it. The tips view
            // appears only when the selected choice is exactly "4K(3840x2160)".
            lvChoice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    adapter.notifyDataSetChanged();
                    if ("4K(3840x2160)".equals(choices[position])) {
                        tips.setVisibility(View.VISIBLE);
                    } else {
                        tips.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // An item click dismisses the dialog first and then reports the index, the same order
            // the adapter's row listener uses.
            lvChoice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    dialog.dismiss();
                    if (null != onSelectedListener) {
                        onSelectedListener.onSelected(position);
                    }
                }
            });

            // The initial size comes from dimension resources; setContentViewSize can replace it
            // later.
            dialog.addContentView(layout, new ViewGroup.LayoutParams((int) context.getResources().getDimension(R.dimen.conf_dialog_width), (int) context.getResources().getDimension(R.dimen.conf_dialog_height)));
        }

        public Builder setContent(String message) {
            tvContent.setText(message);
            return this;
        }

        public Builder setContent(int message) {
            tvContent.setText(message);
            return this;
        }

        public Builder setChoices(String[] choices) {
            this.choices = choices;
            final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) lvChoice.getLayoutParams();
            // Fixes the list height at one row dimension per choice, so three choices give three
            // times dialog_selector_item_height. choices is dereferenced here before the adapter's
            // own check.
            lp.height = (int) context.getResources().getDimension(R.dimen.dialog_selector_item_height) * choices.length;
            // onSelectedListener is read when a row is clicked, not now, so setOnSelectedListener
            // may be called before or after setChoices.
            adapter = new ChoiceAdapter(context, choices, new OnSelectedListener() {
                @Override
                public void onSelected(int position) {
                    dialog.dismiss();
                    if (null != onSelectedListener) {
                        onSelectedListener.onSelected(position);
                    }
                }
            });
            lvChoice.setAdapter(adapter);
            return this;
        }

        public Builder setOnSelectedListener(OnSelectedListener listener) {
            this.onSelectedListener = listener;
            return this;
        }

        public Builder setContentViewSize(int width, int height) {
            ViewGroup.LayoutParams ll = new ViewGroup.LayoutParams(width, height);
            // Replaces the content view with the same layout at the given size.
            dialog.setContentView(layout, ll);
            return this;
        }

        public Builder setSelected(int selected) {
            // adapter is null until setChoices has run, so this call must follow it.
            adapter.setCurrentSelected(selected);
            return this;
        }

        public BoxDialog create() {
            // Returns the dialog built in the constructor without showing it.
            return dialog;
        }
    }
}
