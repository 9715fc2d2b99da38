/*
 * Runs the app's update flow end to end under Robolectric against a local release server: a
 * release list names a 1 MiB file, the app is launched, and the update button is pressed on each
 * update dialog that appears. The first release must download byte for byte, open the package
 * installer and report its statuses. The second release carries a hash the file cannot match, so
 * the test expects the failure toast, a re-download button and a deleted file. Every check polls
 * through await, which idles the main looper between tries.
 */
package com.ixtavik.upgrade.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixtavik.bjcast.utils.SharedPreferenceHelper;
import com.ixtavik.bjcast.utils.UpgradeUtil;
import com.ixtavik.upgrade.R;
import com.ixtavik.upgrade.dialog.UpdateDialog;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import host.ProgramStart;
import ota.OtaServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stopServer() {
        // Runs after each test, passed or failed, so the server is stopped.
        OtaServer.stop();
    }

    @Test
    public void updateDownloadsChecksHashAndAsksToInstallOrShowsMd5Fail() throws Exception {
        byte[] apk = new byte[1 << 20];
        // A fixed seed makes the file's contents the same on every run.
        new Random(6).nextBytes(apk);
        Files.write(folder.newFile("app.apk").toPath(), apk);
        File releases = folder.newFile("releases.json");
        Files.writeString(releases.toPath(), "[{\"id\":7,\"versionCode\":46,\"versionName\":\"1.1\",\"strategy\":0,"
                + "\"description\":\"d\",\"file\":\"app.apk\"}]");
        OtaServer.start(releases);
        Activity home = ProgramStart.launch();

        // good file: downloaded, hash checked, the installer asked for; start, downloading, done reported
        UpdateDialog dialog = update(null);
        await(() -> dialog.findViewById(R.id.btn_install).getVisibility() == View.VISIBLE);
        Intent install;
        // Started activities are drained until a VIEW intent turns up; any other started intent is
        // skipped, and an empty queue leaves null for the assertion.
        do {
            install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (install != null && !Intent.ACTION_VIEW.equals(install.getAction()));
        assertNotNull("the installer was not asked for", install);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The external cache directory is used when the activity has one, otherwise the internal
        // cache directory.
        File downloaded = new File(home.getExternalCacheDir() != null ? home.getExternalCacheDir() : home.getCacheDir(), "app.apk");
        assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
        await(() -> statuses().equals("[0, 1, 2]"));

        // a file whose hash differs: md5_fail, the file dropped, an error reported
        Files.writeString(releases.toPath(), "[{\"id\":8,\"versionCode\":47,\"versionName\":\"1.2\",\"strategy\":0,"
                + "\"description\":\"d\",\"file\":\"app.apk\",\"hash\":\"0123456789abcdef0123456789abcdef\"}]");
        // A fresh check makes a new dialog for the rewritten release appear.
        UpgradeUtil.checkUpdate(home);
        // Passing the first dialog keeps update from pressing it again while it is still the
        // latest.
        UpdateDialog failed = update(dialog);
        await(() -> home.getString(R.string.md5_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(home.getString(R.string.re_download), ((TextView) failed.findViewById(R.id.btn_update)).getText().toString());
        assertFalse(downloaded.exists());
        // Reports from both runs accumulate, so the second run's 0, 1 and 4 sort in with the first
        // run's 0, 1 and 2.
        await(() -> statuses().equals("[0, 0, 1, 1, 2, 4]"));
    }

    /** Waits for an update dialog other than the one before and presses its update button. */
    private static UpdateDialog update(Dialog before) throws Exception {
        await(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog && ShadowDialog.getLatestDialog() != before);
        UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_update).performClick();
        return dialog;
    }

    /** The statuses this device reported to the server, sorted: they are posted concurrently and arrive in any order. */
    private static String statuses() {
        // Only reports carrying this device's id count; reports from other devices are ignored.
        String deviceId = SharedPreferenceHelper.getInstance().get32Uuid();
        List<Integer> statuses = new ArrayList<>();
        for (String report : OtaServer.reports()) {
            try {
                JsonNode node = new ObjectMapper().readTree(report);
                if (deviceId.equals(node.path("deviceId").asText())) {
                    statuses.add(node.path("status").asInt());
                }
            } catch (IOException e) {
                // A report that is not JSON fails the test, with the report itself as the message.
                throw new AssertionError(report, e);
            }
        }
        Collections.sort(statuses);
        return statuses.toString();
    }

    /** Runs the main looper (without the host's activity manager, so started intents stay) until it holds. */
    private static void await(BooleanSupplier condition) throws Exception {
        // At most 400 rounds with a 50 ms sleep each give the condition about 20 seconds plus idle
        // time.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Checked once more so that a timeout fails here rather than passing silently.
        assertTrue(condition.getAsBoolean());
    }
}
