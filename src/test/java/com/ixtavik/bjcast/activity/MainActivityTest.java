package com.ixtavik.bjcast.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtavik.bjcast.R;
import com.ixtavik.bjcast.utils.SharedPreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import engine.BJCastEngine;
import engine.GooglecastEngine;
import host.ProgramStart;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void homeScreenShowsDeviceNetworkQrCodeAndMembership() throws Exception {
        Activity home = ProgramStart.launch();
        ProgramStart.run(2);
        assertTrue(home instanceof MainActivity);
        assertEquals(SharedPreferenceHelper.getInstance().getDeviceName(),
                ((TextView) home.findViewById(R.id.device_name)).getText().toString());
        assertFalse(((TextView) home.findViewById(R.id.device_ip)).getText().toString().isEmpty());
        assertNotNull(((ImageView) home.findViewById(R.id.cast_qrcode)).getDrawable());
        assertEquals(home.getString(R.string.open_membership),
                ((TextView) home.findViewById(R.id.subscription_button)).getText().toString());
        assertTrue(BJCastEngine.isRunning());
        assertTrue(GooglecastEngine.isRunning());
    }
}
