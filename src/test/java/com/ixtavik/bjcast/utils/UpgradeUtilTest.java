/*
 * Starts a local OTA server that lists one release with a 3 MiB APK, launches the app and waits
 * for the update dialog. It checks the dialog's title, size and description text. It then presses
 * ignore and checks that a new check does not offer the same version again. Finally it empties the
 * release list and checks that Settings' CheckUpdate reports the latest version in a toast.
 */
package com.ixtavik.bjcast.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtavik.bjcast.R;
import com.ixtavik.bjcast.activity.SettingsActivity;
import com.ixtavik.bjcast.view.listitem.model.ContainerTable;
import com.ixtavik.bjcast.view.listitem.model.ListItemModel;
import com.ixtavik.upgrade.dialog.UpdateDialog;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import host.ProgramStart;
import ota.OtaServer;

@RunWith(RobolectricTestRunner.class)
public class UpgradeUtilTest {
    /**
     * TemporaryFolder deletes the APK and release files after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stopServer() {
        // Runs even when an assertion fails, so the server is not left running for the next test.
        OtaServer.stop();
    }

    @Test
    public void startOffersNewerReleaseIgnoreDropsItAndSettingsSaysLatest() throws Exception {
        // 3 × 1024 × 1024 = 3,145,728 zero bytes, which the dialog is expected to show as 3.00MB.
        Files.write(folder.newFile("app.apk").toPath(), new byte[3 * 1024 * 1024]);
        File releases = folder.newFile("releases.json");
        // versionCode 46 with strategy 1 must count as newer than the installed build, since the
        // test expects a dialog.
        Files.writeString(releases.toPath(), "[{\"id\":5,\"versionCode\":46,\"versionName\":\"1.1\",\"strategy\":1,"
                + "\"description\":\"Faster start\",\"file\":\"app.apk\"}]");
        OtaServer.start(releases);

        Activity home = ProgramStart.launch();
        UpdateDialog dialog = null;
        // Polls up to 50 times at 0.2 s each, about 10 s. Only a showing UpdateDialog counts,
        // since the latest dialog may be a different kind.
        for (int i = 0; i < 50 && dialog == null; i++) {
            ProgramStart.run(0.2);
            Dialog shown = ShadowDialog.getLatestDialog();
            dialog = shown instanceof UpdateDialog && shown.isShowing() ? (UpdateDialog) shown : null;
        }
        assertNotNull("no update dialog", dialog);
        assertEquals(home.getString(R.string.dialog_new, "1.1"), text(dialog, R.id.tv_title));
        assertEquals(home.getString(R.string.new_size, "3.00MB"), text(dialog, R.id.tv_size));
        assertEquals("Faster start", text(dialog, R.id.tv_description));

        // strategy 1: ignoring the version keeps it from being offered again
        dialog.findViewById(R.id.btn_ignore).performClick();
        // Ignoring stores the release's versionCode 46.
        assertEquals(46, SharedPreferenceHelper.getInstance().getIgnoreVersionCode());
        UpgradeUtil.checkUpdate(home);
        ProgramStart.run(2);
        // The latest dialog is still the ignored one, so the second check created no new dialog.
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // no newer release: Settings' CheckUpdate says this is the latest version
        Files.writeString(releases.toPath(), "[]");
        home.findViewById(R.id.setting_image_view).performClick();
        ProgramStart.run(1);
        assertTrue(ProgramStart.front() instanceof SettingsActivity);
        ViewGroup rows = ProgramStart.front().findViewById(R.id.ll_container);
        // The row index comes from the Settings table's model order, just as the screen builds its
        // rows.
        rows.getChildAt(Arrays.asList(ContainerTable.Settings.getModels()).indexOf(ListItemModel.CheckUpdate)).performClick();
        ProgramStart.run(2);
        assertEquals(home.getString(R.string.is_latest_version), ShadowToast.getTextOfLatestToast());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
