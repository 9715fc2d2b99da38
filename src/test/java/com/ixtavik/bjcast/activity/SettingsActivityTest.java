/*
 * Drives Settings and the screens opened from it the way a remote does. Each test checks that a
 * choice reaches stored preferences, the SDK configuration, the cast engines and the home screen.
 * openSettings opens Settings from home with the MENU key. row finds a row's view from the model's
 * position in the screen's table. logged searches the log that Robolectric captures. Preferences
 * go through the SharedPreferenceHelper singleton, so a test that depends on the log level sets it
 * first.
 */
package com.ixtavik.bjcast.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.ixtavik.bjcast.R;
import com.ixtavik.bjcast.utils.SharedPreferenceHelper;
import com.ixtavik.bjcast.view.listitem.model.ContainerTable;
import com.ixtavik.bjcast.view.listitem.model.ListItemModel;
import com.ixtavik.bjcastsdk.BJCastSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import engine.AirplayEngine;
import engine.BJCastEngine;
import engine.DlnaEngine;
import engine.GooglecastEngine;
import host.ProgramStart;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** Opens Settings from the home screen with the MENU key, as the remote does. */
    private static SettingsActivity openSettings(Activity home) throws Exception {
        // Both the key-down and the key-up are sent, so the activity sees a complete press
        // whichever event it acts on.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        ProgramStart.run(0.5);
        // If MENU did not bring Settings to the front, this cast throws and the test fails here.
        return (SettingsActivity) ProgramStart.front();
    }

    private static View row(ListItemActivity screen, ListItemModel model) {
        // This relies on the container's children being in the same order as table.getModels(). A
        // model missing from the table gives indexOf -1, and getChildAt(-1) returns null, so the
        // caller's performClick then throws.
        return screen.llContainer.getChildAt(Arrays.asList(screen.table.getModels()).indexOf(model));
    }

    private static boolean logged(String tag, String msg) {
        // Only an exact message match counts; a log line that merely contains the text does not.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(msg));
    }

    /**
     * "3 DEBUG" chosen in About on a run before is in effect once the SDK has started: MENU's key
     * code (logged at DEBUG) is written. JUnit runs this test first in its class, so this is the
     * SDK's first start in the process.
     */
    @Test
    public void storedLogLevelIsInEffectAfterStart() throws Exception {
        // init must come before setLogLevel, and both before launch, so the level is stored before
        // the app reads it at startup.
        SharedPreferenceHelper.getInstance().init(RuntimeEnvironment.getApplication());
        SharedPreferenceHelper.getInstance().setLogLevel(3);
        Activity home = ProgramStart.launch();
        ProgramStart.run(2);
        // This log line shows the module reported code 0, which confirms the SDK had started
        // before the key is sent.
        assertTrue(logged("CastManager", "BJCastModule init code 0"));
        openSettings(home);
        // The key-code line appears only if the stored level 3 is the one in effect.
        assertTrue(logged(MainActivity.TAG, "keycode: " + KeyEvent.KEYCODE_MENU));
    }

    /** A key typed in Authorizations reaches the engine's updateLicenseKey, which refuses it. */
    @Test
    public void enteredKeyReachesUpdateLicenseKeyAndIsRefused() throws Exception {
        // Sets the stored level to Log.INFO (4), so a level left by another test does not apply
        // here.
        SharedPreferenceHelper.getInstance().setLogLevel(android.util.Log.INFO);
        Activity home = ProgramStart.launch();
        ProgramStart.run(2);
        SettingsActivity settings = openSettings(home);
        // Clicking the row opens a text-input dialog, which is the latest dialog when it is read
        // next.
        row(settings, ListItemModel.Authorizations).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_dialog_value)).setText("KEY-0001");
        dialog.findViewById(R.id.btn_dialog_confirm).performClick();
        assertEquals("KEY-0001", BJCastEngine.getLicenseKey());
        // The refusal shows up only as this log line, carrying the engine's refusal code.
        assertTrue(logged("CastManager", "BJCastModule updateLicenseKey code " + BJCastEngine.ERROR_LICENSE_KEY_REFUSED));

        // After returning home, the auth state stays non-zero and the button still offers
        // membership.
        settings.backPressed(null);
        ProgramStart.run(0.5);
        assertNotEquals(0, BJCastSdk.getInstance().getAuthState().getCode());
        assertEquals(home.getString(R.string.open_membership),
                ((TextView) home.findViewById(R.id.subscription_button)).getText().toString());
    }

    @Test
    public void renameReachesHomeScreenAndEveryModule() throws Exception {
        Activity home = ProgramStart.launch();
        ProgramStart.run(2);
        SettingsActivity settings = openSettings(home);
        // Settings is expected to have exactly 10 rows here.
        assertEquals(10, settings.llContainer.getChildCount());
        // isScreenAble reads false while Settings is open; the end of this test checks that it is
        // true again after going back.
        assertFalse(BJCastSdk.getInstance().getConfigurations().isScreenAble());

        row(settings, ListItemModel.DeviceName).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_dialog_value)).setText("Hall TV");
        dialog.findViewById(R.id.btn_dialog_confirm).performClick();
        ProgramStart.run(1);
        assertEquals("Hall TV", SharedPreferenceHelper.getInstance().getDeviceName());
        assertEquals("Hall TV", ((TextView) home.findViewById(R.id.device_name)).getText().toString());
        // Each of the four engines must carry the same new name, not only the stored preference.
        assertEquals("Hall TV", BJCastEngine.getDeviceName());
        assertEquals("Hall TV", AirplayEngine.getName());
        assertEquals("Hall TV", DlnaEngine.getFriendlyName());
        assertEquals("Hall TV", GooglecastEngine.getName());

        // An empty name gives a generated one, shown and handed on like a typed one.
        row(settings, ListItemModel.DeviceName).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_dialog_value)).setText("");
        dialog.findViewById(R.id.btn_dialog_confirm).performClick();
        ProgramStart.run(1);
        String generated = SharedPreferenceHelper.getInstance().getDeviceName();
        // The generated name must start with the fixed prefix; the first argument shows the actual
        // name if the check fails.
        assertTrue(generated, generated.startsWith("必捷投屏_"));
        assertEquals(generated, BJCastEngine.getDeviceName());

        settings.backPressed(null);
        ProgramStart.run(0.5);
        assertTrue(ProgramStart.front() instanceof MainActivity);
        assertTrue(BJCastSdk.getInstance().getConfigurations().isScreenAble());
    }

    @Test
    public void qrCodeSwitchHidesAndShowsHomeQrCodeAndIsKept() throws Exception {
        Activity home = ProgramStart.launch();
        ProgramStart.run(1);
        View qrcode = home.findViewById(R.id.cast_qrcode_layout);
        SettingsActivity settings = openSettings(home);
        row(settings, ListItemModel.QRCode).performClick();
        ProgramStart.run(0.5);
        // Turning the switch off hides the home QR layout at once. It stays hidden after going
        // back, and the switch reads unchecked when Settings reopens, so the choice was stored.
        assertEquals(View.GONE, qrcode.getVisibility());

        settings.backPressed(null);
        ProgramStart.run(0.5);
        assertEquals(View.GONE, qrcode.getVisibility());
        settings = openSettings(home);
        View row = row(settings, ListItemModel.QRCode);
        assertFalse(((Switch) row.findViewById(R.id.sw_item_value)).isChecked());
        row.performClick();
        ProgramStart.run(0.5);
        assertEquals(View.VISIBLE, qrcode.getVisibility());
        // A second click turns it back on and stores true.
        assertTrue(SharedPreferenceHelper.getInstance().getQrcodeEnable());
    }

    @Test
    public void resolutionSelectorSetsMaxResolutionWithFourKTip() throws Exception {
        Activity home = ProgramStart.launch();
        ProgramStart.run(1);
        SettingsActivity settings = openSettings(home);
        row(settings, ListItemModel.Resolution).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView choices = dialog.findViewById(R.id.lv_dialog_choice);
        // The short waits let the choice list lay out and take the focus before the DPAD key, and
        // let the tip appear after it.
        ProgramStart.run(0.2);
        // The remote moves the focus down to the 4K choice.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        ProgramStart.run(0.2);
        // The tips view becomes visible when the focus rests on the 4K choice.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.lv_tips).getVisibility());
        // Position 1 with id 1. Choosing an item closes the dialog and stores 1 both in
        // preferences and as the SDK's resolution_max.
        choices.performItemClick(null, 1, 1);
        assertFalse(dialog.isShowing());
        assertEquals(1, SharedPreferenceHelper.getInstance().getResolution());
        assertEquals(1, BJCastSdk.getInstance().getConfigurations().getResolution_max());

        settings.backPressed(null);
        ProgramStart.run(0.5);
        settings = openSettings(home);
        // Reopening Settings rebuilds the rows, so this label shows that index 1 was stored and
        // reads back as 4K.
        assertEquals("4K(3840x2160)", ((TextView) row(settings, ListItemModel.Resolution)
                .findViewById(R.id.tv_item_value)).getText().toString());
    }

    @Test
    public void playerPreferenceAndAboutOpenTheirScreens() throws Exception {
        Activity home = ProgramStart.launch();
        ProgramStart.run(1);
        SettingsActivity settings = openSettings(home);

        row(settings, ListItemModel.Player_Preference).performClick();
        ProgramStart.run(0.5);
        AdvanceActivity advance = (AdvanceActivity) ProgramStart.front();
        assertEquals(ContainerTable.Advance, advance.table);
        row(advance, ListItemModel.Player_Speed).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog_choice)).performItemClick(null, 2, 2);
        assertEquals(1.5f, BJCastSdk.getInstance().getConfigurations().getPlayer_speed(), 0f);
        advance.backPressed(null);
        ProgramStart.run(0.5);

        row(settings, ListItemModel.About).performClick();
        ProgramStart.run(0.5);
        Activity about = ProgramStart.front();
        assertTrue(about instanceof AboutActivity);
        View picture = about.findViewById(R.id.imageView);
        // Five clicks on the About picture open the log-level chooser.
        for (int i = 0; i < 5; i++) {
            picture.performClick();
        }
        Dialog levels = ShadowDialog.getLatestDialog();
        assertTrue(levels.isShowing());
        ((ListView) levels.findViewById(R.id.lv_dialog_choice)).performItemClick(null, 3, 3);
        assertEquals(3, SharedPreferenceHelper.getInstance().getLogLevel());
    }
}
