/*
 * Talks to the cast status service over UDP on loopback port 8185 while two Android-app senders
 * connect through the engine with a single screen. Each query sends a JSON request naming a
 * sender's IP and reads one JSON reply, whose status and ScreenStatus are compared as a pair. The
 * steps build on each other: the first sender is set to full screen, the second sender replaces
 * it, then a stop command ends the second. Kicked-out channels accumulate in order.
 */
package com.ixtavik.bjcastsdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixtavik.bjcast.activity.MainActivity;
import com.ixtavik.cbox.module.AudioTrackInfo;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.cbox.module.UserInfo;
import com.ixtavik.cbox.module.VideoTrackInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import engine.BJCastEngine;
import host.ProgramStart;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class QueryStatusServiceTest {

    /**
     * The same IP fills both strings of the UserInfo; the service's replies are matched to senders
     * by this IP.
     */
    private static MediaChannel connect(String ip) {
        MediaChannelInfo info = new MediaChannelInfo(1);
        info.setAudioTrack(new AudioTrackInfo(16, 48000, 2, 100, 1536000));
        return BJCastEngine.connect(new VideoTrackInfo[]{new VideoTrackInfo(1920, 1080, 1, 30, 4000000)},
                info, new UserInfo(UserInfo.CALL_DEVICE_ANDROID_APP, ip, ip));
    }

    private static void send(DatagramSocket socket, String request) throws Exception {
        byte[] data = request.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 8185));
    }

    /** query_cast_status for ip: {status, ScreenStatus}. */
    private static List<String> status(DatagramSocket socket, String ip) throws Exception {
        send(socket, "{\"cmd\":\"query_cast_status\",\"SenderIp\":\"" + ip + "\",\"SessionType\":1}");
        byte[] answer = new byte[2048];
        DatagramPacket reply = new DatagramPacket(answer, answer.length);
        // Blocks until a reply arrives; the 3000 ms socket timeout set in the test turns a missing
        // reply into an exception instead of a hang.
        socket.receive(reply);
        // Only reply.getLength() bytes are decoded, so the unused tail of the 2048-byte buffer is
        // ignored.
        JSONObject rsp = new JSONObject(new String(answer, 0, reply.getLength(), StandardCharsets.UTF_8));
        assertEquals("query_cast_status_rsp", rsp.getString("cmd"));
        assertEquals(ip, rsp.getString("SenderIp"));
        return List.of(rsp.getString("status"), rsp.getString("ScreenStatus"));
    }

    @Test
    public void statusStopAndFullScreenCommandsWithOneScreen() throws Exception {
        ProgramStart.addDecoders();
        ProgramStart.launch();
        ProgramStart.run(2);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(3000);
            MediaChannel a = connect("127.0.0.2");
            ProgramStart.run(1.5);
            assertEquals(List.of("0", "0"), status(socket, "127.0.0.2"));

            send(socket, "{\"cmd\":\"ctrl_cast\",\"SenderIp\":\"127.0.0.2\",\"CtrlType\":0}");
            ProgramStart.run(0.5);
            assertEquals(List.of("0", "1"), status(socket, "127.0.0.2"));
            // CtrlType 0 sets full screen: ScreenStatus turns to 1 and the engine reports control
            // status 1 for that channel.
            assertEquals(1, BJCastEngine.getCtrlStatus(a));

            // with one screen a second sender takes the place of the first, full screen and all
            MediaChannel b = connect("127.0.0.3");
            ProgramStart.run(1.5);
            assertEquals(List.of(a), BJCastEngine.getKickedOut());
            assertEquals(List.of(b), BJCastEngine.getSessions());
            // Once kicked out, the first sender reads [1, 0], so its full-screen flag went away
            // with its session.
            assertEquals(List.of("1", "0"), status(socket, "127.0.0.2"));
            assertEquals(List.of("0", "0"), status(socket, "127.0.0.3"));

            send(socket, "{\"cmd\":\"stop_cast\",\"SenderIp\":\"127.0.0.3\"}");
            ProgramStart.run(1.5);
            assertEquals(List.of(a, b), BJCastEngine.getKickedOut());
            // After stop_cast the second sender reads the same [1, 0] as the kicked one, and with
            // no session left the main activity is in front.
            assertEquals(List.of("1", "0"), status(socket, "127.0.0.3"));
            assertTrue(ProgramStart.front() instanceof MainActivity);
        }
    }
}
