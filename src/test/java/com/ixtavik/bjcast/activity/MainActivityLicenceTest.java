package com.ixtavik.bjcast.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.ixtavik.bjcast.R;
import com.ixtavik.bjcastsdk.BJCastSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.ProgramStart;

@RunWith(RobolectricTestRunner.class)
public class MainActivityLicenceTest {

    /**
     * A token the licence poll would hand on is refused by the licence server: the refusal comes
     * back to the home screen, whose button reads "open membership", takes the focus and shows
     * the payment QR code.
     */
    @Test
    public void refusedLicenceTurnsButtonToOpenMembershipWithPaymentQrCode() throws Exception {
        Activity home = ProgramStart.launchOnTv();
        ProgramStart.run(2);
        Button button = home.findViewById(R.id.subscription_button);
        // The text is cleared and the focus is moved away, so the assertions below show that the
        // refusal rewrote the button and took the focus back.
        button.setText("");
        home.findViewById(R.id.setting_image_view).requestFocus();

        // The token goes straight to authenticate(), and the server's refusal travels back to the
        // home screen by the same path.
        BJCastSdk.getInstance().authenticate("token-from-billing");
        ProgramStart.run(1);

        assertEquals(home.getString(R.string.open_membership), button.getText().toString());
        assertTrue(button.isFocused());
        // Robolectric's shadow application keeps the latest popup. The QR code here only needs a
        // drawable; it is not decoded.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertNotNull(((ImageView) popup.getContentView().findViewById(R.id.qr_code)).getDrawable());
    }
}
