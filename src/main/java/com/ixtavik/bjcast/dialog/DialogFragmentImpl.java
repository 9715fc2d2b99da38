package com.ixtavik.bjcast.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * Shows a dialog's already inflated view in a DialogFragment, its window as wide as the dialog's
 * width.
 */
public class DialogFragmentImpl extends DialogFragment {
    private final BaseDialog baseDialog;
    private final View dialogView;

    public DialogFragmentImpl(BaseDialog baseDialog, View dialogView) {
        this.baseDialog = baseDialog;
        this.dialogView = dialogView;
    }

    /**
     * The fragment manager's, when it restores the activity: the dialog and its view are gone, so
     * the restored fragment shows nothing and removes itself.
     */
    public DialogFragmentImpl() {
        this(null, null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (baseDialog == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return dialogView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog() == null ? null : getDialog().getWindow();
        if (window != null) {
            window.setLayout(baseDialog.width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
