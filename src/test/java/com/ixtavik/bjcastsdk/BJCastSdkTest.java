/*
 * Exercises the cast SDK without the app's activities. initSdk is given a configuration like a
 * fresh install's, then the test waits for the auth event and the engines. It checks that all four
 * modules run and send no init-error event, and that the local UDP service on port 8185 answers
 * probe and cast-status queries. CastManager must keep a channel until both flags 8 and 2 have
 * arrived. BJCastModuleImp must cap a 3840x2160 offer at 1920x1080 in a new track info, leaving
 * the offered one unchanged.
 */
package com.ixtavik.bjcastsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixtavik.bjcastsdk.configuration.Configurations;
import com.ixtavik.bjcastsdk.core.CastManager;
import com.ixtavik.bjcastsdk.listener.EventCode;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.cbox.module.UserInfo;
import com.ixtavik.cbox.module.VideoTrackInfo;
import com.ixtavik.sdk.authservice.AuthState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import engine.AirplayEngine;
import engine.BJCastEngine;
import engine.DlnaEngine;
import engine.GooglecastEngine;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BJCastSdkTest {
    /**
     * Concurrent because the SDK listener may fill it from its own threads while the test thread
     * reads it. A null result is stored as "" because ConcurrentHashMap does not accept null
     * values.
     */
    private final Map<EventCode, Object> events = new ConcurrentHashMap<>();

    /** Built as MainActivity.initBjCastSdk builds it, from a fresh install's stored values. */
    private Configurations configurations() {
        Properties properties = new Properties();
        // An empty licence token and password, as on a fresh install, which leads to the non-zero
        // auth code checked later.
        properties.put("license_check_token", "");
        properties.put("license_check_pass", "");
        return new Configurations().setDeviceName("Living room").setAirplayLowLatencyEnable(true)
                .setFullScreenEnable(false).setPublicProperties(properties)
                .setListener((code, result) -> events.put(code, result == null ? "" : result))
                .setPlayer(0).setScreenCount(1).setUuid("0123456789abcdef0123456789abcdef")
                .setMediacodec(true).setAuthType("2").setCompatibility(false).setTouch(true)
                .setResolution_max(0);
    }

    /**
     * Polls up to 100 × 50 ms, about 5 s, and returns silently on timeout, so the assertions that
     * follow report the failure.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void initSdkStartsModulesAndAnswersQueries() throws Exception {
        BJCastSdk.getInstance().initSdk(RuntimeEnvironment.getApplication(), configurations());
        // Waits for both the auth event and Googlecast, the last condition the test needs before
        // its checks.
        waitFor(() -> events.containsKey(EventCode.AUTH_STATE) && GooglecastEngine.isRunning());

        AuthState state = (AuthState) events.get(EventCode.AUTH_STATE);
        assertNotEquals(0, state.getCode());
        assertNotEquals(0, BJCastSdk.getInstance().getAuthState().getCode());
        assertTrue(BJCastEngine.isRunning());
        assertTrue(AirplayEngine.isRunning());
        assertTrue(DlnaEngine.isRunning());
        assertTrue(GooglecastEngine.isRunning());
        assertEquals("Living room", BJCastEngine.getDeviceName());
        // No init-error event may have arrived for any of the four modules.
        for (EventCode code : new EventCode[]{EventCode.BJ_CAST_INIT_ERROR, EventCode.AIRPLAY_INIT_ERROR,
                EventCode.DLNA_INIT_ERROR, EventCode.GOOGLE_CAST_INIT_ERROR}) {
            assertFalse(code.name(), events.containsKey(code));
        }

        JSONObject probe = query("{\"cmd\":\"probe\"}");
        assertEquals("probe_rsp", probe.getString("cmd"));
        assertEquals("Living room", probe.getString("DeviceName"));
        assertTrue(probe.has("DeviceId"));
        assertNotNull(probe.getJSONArray("DeviceIPList"));

        JSONObject status = query("{\"cmd\":\"query_cast_status\",\"SenderIp\":\"10.1.1.9\",\"SessionType\":1}");
        assertEquals("query_cast_status_rsp", status.getString("cmd"));
        assertEquals("1", status.getString("status"));
    }

    private static JSONObject query(String request) throws Exception {
        // Bound to an ephemeral local port. Each receive waits at most 3 s.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(3000);
            byte[] data = request.getBytes(StandardCharsets.UTF_8);
            // Replies longer than 2048 bytes are cut off by the socket, and the JSON parse would
            // then fail.
            byte[] answer = new byte[2048];
            DatagramPacket reply = new DatagramPacket(answer, answer.length);
            // Sends up to four times, rethrowing the timeout after the fourth (i == 3), so a
            // dropped datagram or a service that is not yet listening gets retried; the worst case
            // is about 12 s.
            for (int i = 0; ; i++) {
                socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 8185));
                try {
                    socket.receive(reply);
                    break;
                } catch (java.net.SocketTimeoutException e) {
                    if (i == 3) throw e;
                }
            }
            // Only the reply's reported length is decoded, not the whole buffer.
            return new JSONObject(new String(answer, 0, reply.getLength(), StandardCharsets.UTF_8));
        }
    }

    /**
     * A minimal channel whose open succeeds and whose close does nothing, so registering it
     * touches no real media.
     */
    static class Channel extends MediaChannel {
        Channel() { super(new MediaChannelInfo(1)); }
        @Override public boolean open() { return true; }
        @Override public void close() { }
    }

    @Test
    public void channelIsReleasedOnlyWhenBothFlagsArrive() {
        CastManager mgr = CastManager.getMgr();
        Channel ch = new Channel();
        mgr.registerChannel(ch);
        // Flag 8 alone keeps the channel registered; adding flag 2 removes it.
        mgr.updateChannelFlag(ch.getChannelId(), 8);
        assertNotNull(mgr.getChannelById(ch.getChannelId()));
        mgr.updateChannelFlag(ch.getChannelId(), 2);
        assertNull(mgr.getChannelById(ch.getChannelId()));
    }

    @Test
    public void negotiationCapsTheSendersResolution() {
        com.ixtavik.bjcastsdk.bjcast.BJCastModuleImp imp = new com.ixtavik.bjcastsdk.bjcast.BJCastModuleImp();
        VideoTrackInfo offered = new VideoTrackInfo();
        offered.setWidth(3840);
        offered.setHeight(2160);
        offered.setVideoCodecType(1);
        VideoTrackInfo chosen = imp.mediaNegotiation(new VideoTrackInfo[]{offered}, new UserInfo());
        assertEquals(1920, chosen.getWidth());
        assertEquals(1080, chosen.getHeight());
        // The original offer keeps 3840, so the result is a separate object.
        assertEquals(3840, offered.getWidth());
    }
}
