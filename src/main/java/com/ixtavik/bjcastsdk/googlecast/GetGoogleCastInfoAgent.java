/*
 * Fetches the latest cast info from a fixed server endpoint with growing delays between retries,
 * stores the returned data in shared preferences, and checks such info against the current time.
 * fetchLatestInfo posts cursts and a fresh ts on each attempt. A code of 0 saves the data node's
 * JSON text and returns true. A code of 1 or 51 returns false at once, and anything else is
 * retried until maxRetryTimes attempts are used. verifyGoogleCastLatestInfo reads sts and ets as
 * epoch seconds from a JSON string, such as the stored one.
 */
package com.ixtavik.bjcastsdk.googlecast;

import android.util.Log;

import com.ixtavik.bjcastsdk.util.HttpUtils;
import com.ixtavik.bjcastsdk.util.JacksonUtils;
import com.ixtavik.bjcastsdk.util.SharedPreferenceHelper;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

public class GetGoogleCastInfoAgent {
    private static final String TAG = GetGoogleCastInfoAgent.class.getSimpleName();

    public GetGoogleCastInfoAgent(int maxRetryTimes, Long curSts) {
        this.serverUrl = "https://castinfo.example/castinfoprovider/cast/v1/getlatestinfo";
        this.maxRetryTimes = maxRetryTimes;
        this.curSts = curSts;
    }

    /*
    current time in [sts, ets) results in 0
    current time >= ets, or no sts in the info, results in 1
    current time < sts results in 2
     */
    public int verifyGoogleCastLatestInfo(String json) {
        JsonNode jsonNodeRoot = JacksonUtils.fromJson(json, JsonNode.class);
        if (jsonNodeRoot == null || !jsonNodeRoot.has("sts")) {
            return 1;
        } else {
            long currentTime = System.currentTimeMillis()/1000;
            long sts= jsonNodeRoot.findValue("sts").asLong();
            // findPath returns a missing node when ets is absent, and its asLong is 0, so info
            // with sts but no ets falls through to the >= ets branch and yields 1.
            long ets= jsonNodeRoot.findPath("ets").asLong();

            if (currentTime >= sts && currentTime < ets) {
                return 0;
            } else if (currentTime >= ets) {
                return 1;
            } else {
                return 2;
            }
        }
    }

    public boolean fetchLatestInfo() {
        Log.i(TAG, "fetchLatestInfo");
        boolean failed = false;
        Map params = new HashMap<>();
        params.put("cursts", this.curSts);

        // The sleep before each attempt runs 0, 1, 2, 4, 8, 16 and 32 seconds, then stays at 60,
        // because the next delay is 2^currentTimes, capped at 60 once it passes that.
        double delaySecond= 0;
        int currentTimes= 0;
        do {
            try {
                Thread.sleep((long)(delaySecond * 1000));
                if (delaySecond < 60) {
                    if (Math.pow(2, currentTimes) > 60)
                        delaySecond = 60;
                    else
                        delaySecond = Math.pow(2, currentTimes);
                }
                
                params.put("ts", System.currentTimeMillis()/1000);

                String result = HttpUtils.getInstance().doPost(this.serverUrl, JacksonUtils.toJson(params));
                Log.i(TAG, "fetchLatestInfo: result:" + result);
                currentTimes++;
                JsonNode jsonNodeRoot = JacksonUtils.fromJson(result, JsonNode.class);
                // An unparseable response, a missing code or any other code value falls through to
                // the retry check.
                if (jsonNodeRoot != null && jsonNodeRoot.has("code")) {
                    int code = jsonNodeRoot.findValue("code").asInt();
                    if (code == 0) {
                        String googlecastinfo = jsonNodeRoot.findValue("data").toString();
                        Log.i(TAG, "googlecastinfo:" + googlecastinfo);
                        SharedPreferenceHelper.getInstance().setGoogleCastLatestInfo(googlecastinfo);
                        return true;
                    } else if (code == 1) {//server info not changed
                        Log.i(TAG, "no change:" + jsonNodeRoot.toString());
                        return false;
                    }
                    else if (code == 51) {
                        return false;
                    }
                }

                // currentTimes counts attempts already made, so a maxRetryTimes of 3 allows three
                // posts in total, and 1 or less allows just one.
                if (currentTimes >= maxRetryTimes) {
                    return false;
                }

                failed = true;
                Log.i(TAG, "Need retry");
            } catch (InterruptedException e) {
                Log.e(TAG, e.toString());
            }
        } while (failed);
        return false;
    }

    private final String serverUrl;
    private final int maxRetryTimes;
    private final Long curSts;
}
