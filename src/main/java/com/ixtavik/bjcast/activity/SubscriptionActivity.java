package com.ixtavik.bjcast.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.ixtavik.bjcast.R;
import com.ixtavik.bjcast.utils.DateUtil;
import com.ixtavik.bjcastsdk.BJCastSdk;

/**
 * Subscription page, opened from MainActivity only for a licensed device: shows the days left
 * until the licence deadline.
 */
public class SubscriptionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Days left fill the remain_date format. The page is one TextView built in code, with no
        // layout resource.
        int remainDate = DateUtil.getDailyRate(BJCastSdk.getInstance().getAuthState().getDeadlineTs());
        TextView tvRemainDate = new TextView(this);
        tvRemainDate.setGravity(Gravity.CENTER);
        tvRemainDate.setTextSize(32);
        tvRemainDate.setText(String.format(getString(R.string.remain_date), remainDate));
        setContentView(tvRemainDate);
    }
}
