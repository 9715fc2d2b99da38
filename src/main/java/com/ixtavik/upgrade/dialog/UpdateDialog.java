/*
 * Update dialog built from a DownloadManager and the configuration it holds, which is read once
 * here. The update button hands this dialog to DownloadManager.startDownload, which calls
 * onProgress, onDone or onError back on the main thread. The ignore button cancels and dismisses,
 * and the install button opens the installer on the file passed to onDone.
 */
package com.ixtavik.upgrade.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtavik.upgrade.R;
import com.ixtavik.upgrade.config.UpdateConfiguration;
import com.ixtavik.upgrade.listener.OnButtonClickListener;
import com.ixtavik.upgrade.manager.DownloadManager;

import java.io.File;
import java.util.Locale;

/**
 * The update dialog: new version, size and description, and the update / ignore / install
 * buttons. A forced upgrade has no ignore button and cannot be cancelled.
 */
public class UpdateDialog extends Dialog implements View.OnClickListener {
    private final DownloadManager manager;
    private final UpdateConfiguration configuration;
    private Button btnUpdate;
    private Button btnIgnore;
    private Button btnInstall;
    private File apk;

    public UpdateDialog(Context context, DownloadManager manager) {
        super(context, R.style.UpdateDialog);
        this.manager = manager;
        this.configuration = manager.getConfiguration();
        init(context);
    }

    private void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_update, null);
        setContentView(view);
        boolean forced = configuration.isForcedUpgrade();
        // The back key dismisses only a non-forced dialog; touching outside never dismisses it.
        setCancelable(!forced);
        setCanceledOnTouchOutside(false);

        ImageView ivBg = view.findViewById(R.id.iv_bg);
        // With -1 the image defined in the layout stays.
        if (configuration.getDialogImage() != -1) {
            ivBg.setImageResource(configuration.getDialogImage());
        }
        TextView badge = view.findViewById(R.id.badge);
        // Only forced upgrades get the badge text and background; otherwise the layout's defaults
        // stay.
        if (forced) {
            badge.setText(R.string.forcible);
            badge.setBackgroundResource(R.drawable.bg_badge);
        }
        TextView tvTitle = view.findViewById(R.id.tv_title);
        tvTitle.setText(context.getString(R.string.dialog_new, manager.getApkVersionName()));
        TextView tvSize = view.findViewById(R.id.tv_size);
        // Size in megabytes with two decimals, e.g. 5242880 / 1024 / 1024 gives 5.00MB; a size of
        // 0 or less hides the line. Locale.US keeps the decimal point a dot.
        if (manager.getApkSize() > 0) {
            tvSize.setText(context.getString(R.string.new_size,
                    String.format(Locale.US, "%.2fMB", manager.getApkSize() / 1024f / 1024f)));
        } else {
            tvSize.setVisibility(View.GONE);
        }
        TextView tvDescription = view.findViewById(R.id.tv_description);
        tvDescription.setText(manager.getApkDescription());
        tvDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, configuration.getDialogTextSize());
        // Lets a long description scroll inside its view.
        tvDescription.setMovementMethod(new ScrollingMovementMethod());

        btnUpdate = view.findViewById(R.id.btn_update);
        btnIgnore = view.findViewById(R.id.btn_ignore);
        btnInstall = view.findViewById(R.id.btn_install);
        // A forced upgrade leaves update as the only way forward, which matches the dialog being
        // non-cancelable.
        btnIgnore.setVisibility(forced ? View.GONE : View.VISIBLE);
        btnUpdate.setOnClickListener(this);
        btnIgnore.setOnClickListener(this);
        btnInstall.setOnClickListener(this);
        // Starts focus on update, so key navigation begins there.
        btnUpdate.requestFocus();

        // Width is a fraction of the screen width, e.g. 1080 px × 0.5 = 540 px; height wraps the
        // content.
        int width = (int) (context.getResources().getDisplayMetrics().widthPixels * configuration.getDialogWidthScale());
        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_update) {
            buttonClick(OnButtonClickListener.UPDATE);
            // Disabled so a second click cannot start a second download; onError enables it again.
            btnUpdate.setEnabled(false);
            btnUpdate.setText(R.string.start_downloading);
            manager.startDownload(this);
        } else if (id == R.id.btn_ignore) {
            buttonClick(OnButtonClickListener.CANCEL);
            // manager.cancel acts only while a download runs, so ignoring before updating just
            // closes the dialog.
            manager.cancel();
            dismiss();
        } else if (id == R.id.btn_install) {
            // Uses the file stored by onDone.
            DownloadManager.installApk(getContext(), apk);
        }
    }

    private void buttonClick(int which) {
        if (configuration.getOnButtonClickListener() != null) {
            configuration.getOnButtonClickListener().onButtonClick(which);
        }
    }

    public void onProgress(int max, int progress) {
        if (max > 0) {
            // progress × 100 is computed in long so large byte counts cannot overflow, e.g.
            // 30,000,000 of 60,000,000 gives 50%; with max 0 or less (unknown size) the text is
            // left as it was.
            btnUpdate.setText(getContext().getString(R.string.start_downloading) + " " + (int) (progress * 100L / max) + "%");
        }
    }

    public void onDone(File apk) {
        // Kept for the install button; DownloadManager also launches the installer right after
        // this call.
        this.apk = apk;
        btnUpdate.setVisibility(View.GONE);
        btnInstall.setVisibility(View.VISIBLE);
        btnInstall.requestFocus();
    }

    /**
     * message is a string resource id. The button comes back enabled and reads re-download, so a
     * click runs startDownload again.
     */
    public void onError(int message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        btnUpdate.setEnabled(true);
        btnUpdate.setText(R.string.re_download);
        btnUpdate.requestFocus();
    }
}
