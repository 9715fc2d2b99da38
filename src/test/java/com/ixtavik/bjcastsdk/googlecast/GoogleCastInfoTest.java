package com.ixtavik.bjcastsdk.googlecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
 * reaches, so every refresh retries, waiting longer before each attempt.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleCastInfoTest {

    /**
     * ShadowLog keeps every line logged in this test, so the count includes earlier matches.
     */
    private static long count(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.contains(text)).count();
    }

    private static void waitFor(String tag, String text, int n) throws Exception {
        // At most 60 steps of 0.5 s, i.e. 30 s. It returns without failing, and the caller checks
        // the count.
        for (int i = 0; i < 60 && count(tag, text) < n; i++) {
            ProgramStart.run(0.5);
        }
    }

    @Test
    public void refreshAtStartAndOnExpiryRetriesAfterGrowingDelaysAndTheEngineKeepsItsInfo() throws Exception {
        // Info that a run stored before, valid from 1970-01-01T00:16:40 to 00:33:20 (long expired).
        String stored = "{\"sts\":1000,\"ets\":2000,\"receiver\":\"CC1AD845\"}";
        // The helper needs the application before it can store anything.
        SharedPreferenceHelper.getInstance().init(RuntimeEnvironment.getApplication());
        SharedPreferenceHelper.getInstance().setGoogleCastLatestInfo(stored);
        // the log this test reads: INFO chosen in About (errors only by default)
        com.ixtavik.bjcast.utils.SharedPreferenceHelper.getInstance().setLogLevel(android.util.Log.INFO);
        ProgramStart.launch();
        // The first retry follows 1 s after the first attempt and the next one 2 s later, so the
        // refresh is still running with 2 or 3 of its 10 attempts made.
        waitFor("HttpUtils", "castinfo.example", 2);
        long attempts = count("HttpUtils", "castinfo.example");
        // With attempts at 0 s, 1 s and 3 s and waiting in 0.5 s steps, the loop stops once the
        // second attempt is logged, possibly after the third.
        assertTrue("attempts " + attempts, attempts == 2 || attempts == 3);
        // The task has not yet logged a move from 1 to 2 while its attempts go on.
        assertEquals(0, count("GetGoogleCastInfoTask", "from 1 to 2"));
        // Failed attempts leave the stored info in the engine.
        assertEquals(stored, GooglecastEngine.getCastInfo());

        GooglecastEngine.expireCastInfo();
        // Expiry starts a second refresh, which logs its own "from 0 to 1".
        waitFor("GetGoogleCastInfoTask", "from 0 to 1", 2);
        assertEquals(2, count("GetGoogleCastInfoTask", "from 0 to 1"));
        assertEquals(stored, GooglecastEngine.getCastInfo());
        assertEquals(stored, SharedPreferenceHelper.getInstance().getGoogleCastLatestInfo());
    }

    @Test
    public void storedInfoIsValidOnlyWithinItsTimes() {
        GetGoogleCastInfoAgent agent = new GetGoogleCastInfoAgent(10, 0L);
        long now = System.currentTimeMillis() / 1000;
        // 0 means valid now, 1 expired, missing a time or null, and 2 not yet started. An ets
        // equal to now already counts as expired.
        assertEquals(0, agent.verifyGoogleCastLatestInfo("{\"sts\":" + (now - 60) + ",\"ets\":" + (now + 60) + "}"));
        assertEquals(1, agent.verifyGoogleCastLatestInfo("{\"sts\":" + (now - 60) + ",\"ets\":" + now + "}"));
        assertEquals(2, agent.verifyGoogleCastLatestInfo("{\"sts\":" + (now + 60) + ",\"ets\":" + (now + 120) + "}"));
        assertEquals(1, agent.verifyGoogleCastLatestInfo("{\"ets\":" + (now + 60) + "}"));
        assertEquals(1, agent.verifyGoogleCastLatestInfo("{\"sts\":" + (now - 60) + "}"));
        assertEquals(1, agent.verifyGoogleCastLatestInfo(null));
    }
}
