package com.ixtavik.bjcastsdk.googlecast;

import static org.junit.Assert.assertEquals;

import com.ixtavik.bjcastsdk.util.SharedPreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import engine.GooglecastEngine;
import host.ProgramStart;

/**
 * The Google Cast info refresh. Its server (castinfo.example) is a placeholder that no machine
 * reaches, so every refresh runs its retries and gives up.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleCastInfoTest {

    private static long count(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.contains(text)).count();
    }

    private static void waitForRefreshes(int n) throws Exception {
        for (int i = 0; i < 60 && count("GetGoogleCastInfoTask", "from 1 to 2") < n; i++) {
            ProgramStart.run(0.5);
        }
    }

    @Test
    public void refreshAtStartAndOnExpiryGivesUpAndTheEngineKeepsItsInfo() throws Exception {
        // Info that a run stored before, valid from 1970-01-01T00:16:40 to 00:33:20 (long expired).
        String stored = "{\"sts\":1000,\"ets\":2000,\"receiver\":\"CC1AD845\"}";
        SharedPreferenceHelper.getInstance().init(RuntimeEnvironment.getApplication());
        SharedPreferenceHelper.getInstance().setGoogleCastLatestInfo(stored);
        // the log this test reads: INFO chosen in About (errors only by default)
        com.ixtavik.bjcast.utils.SharedPreferenceHelper.getInstance().setLogLevel(android.util.Log.INFO);
        ProgramStart.launch();
        waitForRefreshes(1);
        assertEquals(stored, GooglecastEngine.getCastInfo());

        GooglecastEngine.expireCastInfo();
        waitForRefreshes(2);
        assertEquals(2, count("GetGoogleCastInfoTask", "from 1 to 2"));
        assertEquals(2 * 10, count("HttpUtils", "castinfo.example"));
        assertEquals(stored, GooglecastEngine.getCastInfo());
        assertEquals(stored, SharedPreferenceHelper.getInstance().getGoogleCastLatestInfo());
    }

    @Test
    public void storedInfoIsValidOnlyWithinItsTimes() {
        GetGoogleCastInfoAgent agent = new GetGoogleCastInfoAgent(10, 0L);
        long now = System.currentTimeMillis() / 1000;
        assertEquals(0, agent.verifyGoogleCastLatestInfo("{\"sts\":" + (now - 60) + ",\"ets\":" + (now + 60) + "}"));
        assertEquals(1, agent.verifyGoogleCastLatestInfo("{\"sts\":" + (now - 60) + ",\"ets\":" + now + "}"));
        assertEquals(2, agent.verifyGoogleCastLatestInfo("{\"sts\":" + (now + 60) + ",\"ets\":" + (now + 120) + "}"));
        assertEquals(1, agent.verifyGoogleCastLatestInfo("{\"ets\":" + (now + 60) + "}"));
        assertEquals(1, agent.verifyGoogleCastLatestInfo(null));
    }
}
