/*
 * Shows the app's about screen with the version string and the stored 32-character UUID. A hidden
 * tap gesture on the image opens a dialog that changes the log level. The new level is applied to
 * Log at once and saved through SharedPreferenceHelper.
 */
package com.ixtavik.bjcast.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixtavik.bjcast.BuildConfig;
import com.ixtavik.bjcast.R;
import com.ixtavik.bjcast.utils.SharedPreferenceHelper;
import com.ixtavik.bjcast.utils.Utils;
import com.ixtavik.bjcast.view.SelectorDialog;
import com.ixtavik.cbox.util.Log;

public class AboutActivity extends Activity {
    private  static final String TAG = "AboutActivity";

    /**
     * Time of the previous tap on the image, in milliseconds since the epoch; 0 until the first
     * tap.
     */
    protected long firstTime = 0;
    /**
     * Number of quick taps after the first one; it is reset to 0 whenever a gap is 800 ms or
     * longer.
     */
    private int count;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity_2);
        TextView tvSoftwareVersion = findViewById(R.id.tv_software_version);
        String version = "";
        try {
            version = Utils.versionName(this);
        } catch (Exception e){
            Log.e(TAG, e.toString());
        }
        // The displayed text is the version name, then a dot, the build channel, a dot and a fixed
        // build stamp; if reading the version name fails, the text starts with "." instead.
        tvSoftwareVersion.setText(version + "." + BuildConfig.CHANNEL + ".202508141813");

        TextView tvDeviceId = findViewById(R.id.tv_device_id_text);
        tvDeviceId.setText(SharedPreferenceHelper.getInstance().get32Uuid());
        init();
    }
    private void init(){
        SharedPreferenceHelper preferenceHelper = SharedPreferenceHelper.getInstance();

        SelectorDialog.Builder builder = new SelectorDialog.Builder(this);
        String[] option = getResources().getStringArray(R.array.level_option);
        builder.setChoices(option).setContent(R.string.log_level)
                .setOnSelectedListener(new SelectorDialog.OnSelectedListener() {
                    @Override
                    public void onSelected(int position) {
                        // The new level takes effect on Log before the log line below, and it is
                        // then saved so getLogLevel() returns it the next time the dialog opens.
                        Log.level(position);
                        Log.i(TAG, "i choose log level of "+ option[position]);
                        preferenceHelper.setLogLevel(position);
                    }
                })
                .setContentViewSize((int) getResources().getDimension(R.dimen.conf_dialog_width), (int) getResources().getDimension(R.dimen.log_dialog_height));

        // Five quick taps on the image open the log level dialog
        View imageView = findViewById(R.id.imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long secondTime = System.currentTimeMillis();
                // Trace: the first tap comes long after firstTime (0 at start), so count becomes
                // 0; four more taps, each within 800 ms of the last, raise it to 4 and show the
                // dialog. A sixth quick tap makes it 5, so the dialog does not show again until a
                // slow tap resets count.
                if (secondTime - firstTime < 800) {
                    count++;
                }else {
                    count = 0;
                }
                firstTime = secondTime;
                if (count == 4) {
                    // The stored level is preselected so the dialog highlights the current choice;
                    // the builder is reused for each opening.
                    builder.setSelected(preferenceHelper.getLogLevel()).create().show();
                }
            }
        });
    }

    public void backPressed(View view){
        finish();
    }
}
