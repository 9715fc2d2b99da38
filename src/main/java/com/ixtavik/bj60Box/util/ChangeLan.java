/*
 * Switches the app's locale to English or Chinese, then restarts CastDisplayActivity so its
 * screens are rebuilt with the new resources.
 */
package com.ixtavik.bj60Box.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.ixtavik.bj60Box.activity.CastDisplayActivity;

import java.util.Locale;

public class ChangeLan {
    private Context context;
    protected Resources resources;

    public ChangeLan(Context context) {
        this.context = context;
        resources = context.getResources();
    }

    public void change(boolean isTrue) {
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        if (isTrue == true) {
            configuration.locale = Locale.ENGLISH;
        } else {
            configuration.locale = Locale.CHINESE;
        }
        // This runs before the restart, so the new activity inflates with the changed locale.
        resources.updateConfiguration(configuration, dm);
        Intent intent = new Intent(context, CastDisplayActivity.class);
        // NEW_TASK lets a non-activity context start it, and CLEAR_TASK drops the existing task so
        // no screen with the old language remains.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
