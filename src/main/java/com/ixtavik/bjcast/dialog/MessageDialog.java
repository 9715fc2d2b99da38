/*
 * Holds the content of a message dialog (optional icon, title, message and two button labels with
 * listeners) and shows it over the activity that BaseDialog tracks. show inflates a fresh view,
 * looks up its widgets, wires the buttons to the listener fields, fills the widgets through
 * refreshUi and displays everything in a DialogFragmentImpl through the activity's support
 * FragmentManager. Values come either from the static show factories, which display at once, or
 * from Builder, whose build returns a dialog that still needs show. Because refreshUi skips
 * missing widgets, setters called before show only store values.
 */
package com.ixtavik.bjcast.dialog;

import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixtavik.bjcast.R;

public class MessageDialog extends BaseDialog{
    /**
     * Replaced on every show call, so dismiss acts only on the most recently shown fragment; null
     * until the first successful show.
     */
    private DialogFragment dialogFragment;
    private ImageView iconIv;
    private TextView titleTv;
    private TextView messageTv;
    private TextView buttonOkTv;
    private TextView buttonCancelTv;

    /**
     * Integer so that null can mean no icon; the value is a resource ID decoded to a bitmap in
     * refreshUi.
     */
    private Integer icon;
    private CharSequence title;
    private CharSequence message;
    private CharSequence okButton;
    /**
     * Listeners are read when a button is clicked, so they may be set before or after show; the
     * boolean they return is ignored.
     */
    private OnDialogButtonClickListener<MessageDialog> okButtonListener;
    private CharSequence cancelButton;
    private OnDialogButtonClickListener<MessageDialog> cancelButtonListener;

    public void setIcon(Integer icon) {
        this.icon = icon;
    }

    public CharSequence getTitle() {
        return title;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public CharSequence getMessage() {
        return message;
    }

    public void setOkButton(CharSequence okButton) {
        this.okButton = okButton;
    }

    public void setCancelButton(CharSequence cancelButton) {
        this.cancelButton = cancelButton;
    }

    public void setOkButtonListener(OnDialogButtonClickListener<MessageDialog> okButtonListener) {
        this.okButtonListener = okButtonListener;
    }

    public void setCancelButtonListener(OnDialogButtonClickListener<MessageDialog> cancelButtonListener) {
        this.cancelButtonListener = cancelButtonListener;
    }

    private MessageDialog() {
    }

    private MessageDialog(CharSequence title, CharSequence message) {
        this.title = title;
        this.message = message;
    }

    private MessageDialog(CharSequence title, CharSequence message, CharSequence okButton, CharSequence cancelButton) {
        this.title = title;
        this.message = message;
        this.okButton = okButton;
        this.cancelButton = cancelButton;
    }

    private MessageDialog(int icon, CharSequence title, CharSequence message, CharSequence okButton, CharSequence cancelButton) {
        this.icon = icon;
        this.title = title;
        this.message = message;
        this.okButton = okButton;
        this.cancelButton = cancelButton;
    }

    /**
     * The factories accept no listeners; set them afterwards with the setters, which still take
     * effect for later clicks.
     */
    public static MessageDialog show(CharSequence title, CharSequence message) {
        MessageDialog dlg = new MessageDialog(title, message);
        dlg.show();
        return dlg;
    }

    public static MessageDialog show(CharSequence title, CharSequence message, CharSequence okButton, CharSequence cancelButton) {
        MessageDialog dlg = new MessageDialog(title, message, okButton, cancelButton);
        dlg.show();
        return dlg;
    }
    public static MessageDialog show(int icon, CharSequence title, CharSequence message, CharSequence okButton, CharSequence cancelButton) {
        MessageDialog dlg = new MessageDialog(icon, title, message, okButton, cancelButton);
        dlg.show();
        return dlg;
    }

    // 设置新消息内容
    public MessageDialog setMessage(CharSequence message) {
        // Before show the widgets are null and only the field changes; after show, refreshUi puts
        // the new text on screen at once.
        this.message = message;
        refreshUi();
        return this;
    }


    public void show() {
        // Needs a recorded activity that is an AppCompatActivity; otherwise returns silently and
        // nothing is shown.
        if (getTopActivity() == null || getSupportFragmentManager(getTopActivity()) == null) {
            return;
        }
        // Inflating with a null parent leaves the root view without layout params, which is why
        // fixed 500-pixel-wide params are set before showing.
        View view = LayoutInflater.from(getTopActivity()).inflate(R.layout.activity_message_dialog, null);


        dialogFragment = new DialogFragmentImpl(this, view);
        iconIv = view.findViewById(R.id.icon);
        titleTv = view.findViewById(R.id.title);
        messageTv = view.findViewById(R.id.message);
        buttonOkTv = view.findViewById(R.id.button_ok);
        buttonCancelTv = view.findViewById(R.id.button_cancel);
        buttonOkTv.setOnClickListener(v -> {
            if (okButtonListener != null) {
                okButtonListener.onClick(this, v);
            }
        });
        buttonCancelTv.setOnClickListener(v -> {
            if (cancelButtonListener != null) {
                cancelButtonListener.onClick(this, v);
            }
        });

        // Must run after the findViewById calls, because refreshUi skips any widget that is still
        // null.
        refreshUi();

        view.requestFocus();
        // 设置宽度
        view.setLayoutParams(new LinearLayout.LayoutParams(500, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Each call inflates a new view and creates a new fragment, so calling show twice puts up
        // two dialogs under the same tag.
        dialogFragment.show(getSupportFragmentManager(getTopActivity()), "BJDialog");
    }
    public void dismiss() {
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
    }
    private void refreshUi() {
        // Each widget is filled and made visible only when both its value and the widget exist;
        // nothing here hides a widget again, so setting a value to null after show leaves the old
        // content in place.
        if (icon != null && iconIv != null) {
            iconIv.setImageBitmap(BitmapFactory.decodeResource(getTopActivity().getResources(), icon));
            iconIv.setVisibility(View.VISIBLE);
        }
        if (this.title != null && titleTv != null) {
            titleTv.setText(this.title);
            titleTv.setVisibility(View.VISIBLE);
        }
        if (this.message != null && messageTv != null) {
            messageTv.setText(this.message);
            messageTv.setVisibility(View.VISIBLE);
        }
        if (this.okButton != null && buttonOkTv != null) {
            buttonOkTv.setText(this.okButton);
            buttonOkTv.setVisibility(View.VISIBLE);
        }
        if (this.cancelButton != null && buttonCancelTv != null) {
            buttonCancelTv.setText(this.cancelButton);
            buttonCancelTv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Collects values without touching any view; build returns a dialog that has not been shown.
     */
    public static class Builder {
        private Integer icon;
        private CharSequence title;
        private CharSequence message;
        private CharSequence okButton;
        private OnDialogButtonClickListener<MessageDialog> okButtonListener;
        private CharSequence cancelButton;
        private OnDialogButtonClickListener<MessageDialog> cancelButtonListener;
        private int width = WindowManager.LayoutParams.MATCH_PARENT;

        public Builder() {
        }

        public Builder setIcon(int icon) {
            this.icon = icon;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setOkButton(CharSequence okButton, OnDialogButtonClickListener<MessageDialog> okButtonListener) {
            this.okButton = okButton;
            this.okButtonListener = okButtonListener;
            return this;
        }

        public Builder setCancelButton(CharSequence cancelButton, OnDialogButtonClickListener<MessageDialog> cancelButtonListener) {
            this.cancelButton = cancelButton;
            this.cancelButtonListener = cancelButtonListener;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public MessageDialog build() {
            MessageDialog messageDialog = new MessageDialog();
            messageDialog.setIcon(icon);
            messageDialog.setTitle(title);
            // setMessage also calls refreshUi, which does nothing here because no widgets exist
            // yet.
            messageDialog.setMessage(message);
            messageDialog.setOkButton(okButton);
            messageDialog.setOkButtonListener(okButtonListener);
            messageDialog.setCancelButton(cancelButton);
            messageDialog.setCancelButtonListener(cancelButtonListener);
            // width is written directly because MessageDialog has no setter for it.
            messageDialog.width = this.width;
            return messageDialog;
        }
    }
}
