/*
 * Stand-in for the native library "bjcast" (BJCastModule's cast engine), not the real engine.
 * Under Robolectric it answers BJCastModule's natives from the state they are given, and plays
 * the engine's side through public static calls: a sender connecting (negotiation, then a media
 * channel), codec parameters, frames and commands on that channel, and the sender leaving.
 * Reverse input: BJCastModule's MotionEventDispatcher sends touch and mouse input as UIBC reports
 * over TCP to port 50000 at the sender's address; for each connected sender whose address is on
 * this machine (e.g. 127.0.0.2) the stand-in plays that endpoint and records the bytes that arrive.
 */
package engine;

import com.ixtavik.cbox.module.BJCastModule;
import com.ixtavik.cbox.module.ComBuffer;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.cbox.module.UserInfo;
import com.ixtavik.cbox.module.VideoTrackInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

@Implements(value = BJCastModule.class, isInAndroidSdk = false)
public class BJCastEngine {
    /** updateLicenseKey's answer: the stand-in verifies no licence key. */
    public static final int ERROR_LICENSE_KEY_REFUSED = -1;
    /** The port at the sender's address that MotionEventDispatcher sends UIBC reports to. */
    public static final int UIBC_PORT = 50000;

    @RealObject
    private BJCastModule realObject;

    /** What the engine keeps of one connected sender. */
    private static class Session {
        boolean paused;
        int ctrlStatus = -1;
        int iFrameRequests;
        int reNegotiations;
        MediaChannelInfo requestedMediaInfo;
        ByteBuffer renderBuffer;
        ServerSocket uibcEndpoint;
        final ByteArrayOutputStream reverseInput = new ByteArrayOutputStream();
    }

    private static BJCastModule module;
    private static Properties properties;
    private static boolean running;
    private static int initError;
    private static int feature;
    private static String pin;
    private static String licenseKey;
    private static final Map<MediaChannel, Session> sessions = new LinkedHashMap<>();
    private static final List<MediaChannel> kickedOut = new ArrayList<>();

    @Implementation
    protected int init(Properties props) {
        synchronized (BJCastEngine.class) {
            module = realObject;
            properties = new Properties();
            if (props != null) {
                properties.putAll(props);
            }
            running = initError == 0;
            return initError;
        }
    }

    @Implementation
    protected void setPin(String pin) {
        synchronized (BJCastEngine.class) {
            BJCastEngine.pin = pin;
        }
    }

    @Implementation
    protected void fini() {
        synchronized (BJCastEngine.class) {
            for (Session s : sessions.values()) {
                closeEndpoint(s);
            }
            sessions.clear();
            running = false;
        }
    }

    @Implementation
    protected void pause(MediaChannel ch) {
        synchronized (BJCastEngine.class) {
            Session s = sessions.get(ch);
            if (s != null) {
                s.paused = true;
            }
        }
    }

    @Implementation
    protected void resume(MediaChannel ch) {
        synchronized (BJCastEngine.class) {
            Session s = sessions.get(ch);
            if (s != null) {
                s.paused = false;
            }
        }
    }

    @Implementation
    protected void reqIFrame(MediaChannel chan) {
        synchronized (BJCastEngine.class) {
            Session s = sessions.get(chan);
            if (s != null) {
                s.iFrameRequests++;
            }
        }
    }

    @Implementation
    protected void kickOut(MediaChannel ch) {
        synchronized (BJCastEngine.class) {
            kickedOut.add(ch);
        }
        endSession(ch);
    }

    @Implementation
    protected void setRenderBuffer(MediaChannel ch, ByteBuffer buf, int size) {
        synchronized (BJCastEngine.class) {
            Session s = sessions.get(ch);
            if (s != null) {
                s.renderBuffer = buf;
            }
        }
    }

    @Implementation
    protected void updateMediaInfo(MediaChannel ch, MediaChannelInfo mediaChannelInfo) {
        synchronized (BJCastEngine.class) {
            Session s = sessions.get(ch);
            if (s != null) {
                s.requestedMediaInfo = mediaChannelInfo;
            }
        }
    }

    @Implementation
    protected void nativeMediaReNegotiation(MediaChannel ch) {
        synchronized (BJCastEngine.class) {
            Session s = sessions.get(ch);
            if (s != null) {
                s.reNegotiations++;
            }
        }
    }

    @Implementation
    protected void notifyCtrlStatus(MediaChannel ch, int state) {
        synchronized (BJCastEngine.class) {
            Session s = sessions.get(ch);
            if (s != null) {
                s.ctrlStatus = state;
            }
        }
    }

    @Implementation
    protected boolean updateProp(String name, String val) {
        synchronized (BJCastEngine.class) {
            if (properties == null || name == null || val == null) {
                return false;
            }
            properties.setProperty(name, val);
            return true;
        }
    }

    @Implementation
    protected static int getFeature() {
        synchronized (BJCastEngine.class) {
            return feature;
        }
    }

    @Implementation
    protected int updateLicenseKey(String key) {
        synchronized (BJCastEngine.class) {
            licenseKey = key;
        }
        return ERROR_LICENSE_KEY_REFUSED;
    }

    // ---- set up by a run before init ----

    /** The code init returns from now on; 0 lets init succeed. */
    public static synchronized void setInitError(int code) {
        initError = code;
    }

    /** The value getFeature reports. */
    public static synchronized void setFeature(int value) {
        feature = value;
    }

    // ---- the engine's side ----

    /**
     * A sender connects offering video tracks: the module picks one (mediaNegotiation), it goes
     * into info as the video track, and the module is asked for a channel. Returns the channel,
     * kept as this sender's session, or null when the module refused it.
     */
    public static MediaChannel connect(VideoTrackInfo[] offered, MediaChannelInfo info, UserInfo user) {
        BJCastModule m = runningModule();
        VideoTrackInfo chosen = m.mediaNegotiation(offered, user);
        info.setVideoTrack(chosen);
        MediaChannel ch = m.reqMediaChannel(info, user);
        if (ch != null) {
            Session s = new Session();
            if (user != null && user.ip != null) {
                openEndpoint(s, user.ip);
            }
            synchronized (BJCastEngine.class) {
                sessions.put(ch, s);
            }
        }
        return ch;
    }

    /** The stream's codec parameters (SPS/PPS) for ch, with its size, before the frames that use them. */
    public static void codecPara(MediaChannel ch, int width, int height, byte[] data, int len) {
        ch.onNotifyMirrorVideoCodecPara(width, height, data, len);
    }

    /** A command from the sender for ch (0/1 full screen on/off, 7/8 hide/show the cursor). */
    public static void ctrl(MediaChannel ch, int cmd) {
        ch.ctrl(cmd);
    }

    /** The sender's screen turned by angle degrees. */
    public static void rotate(MediaChannel ch, int angle) {
        ch.rotate(angle);
    }

    /** The sender's mouse cursor moved to (x, y) in video pixels. */
    public static void cursorPos(MediaChannel ch, short x, short y) {
        ch.updateCursorPos(x, y);
    }

    /** The sender's mouse cursor image (encoded bitmap bytes). */
    public static void cursorShape(MediaChannel ch, byte[] image) {
        ch.updateCursorShape(image);
    }

    /** The sender hid its mouse cursor. */
    public static void hideCursor(MediaChannel ch) {
        ch.hindCursor();
    }

    /** A session event for ch, e.g. 10000 with {"limit_duation":N}: the trial's seconds left. */
    public static void channelEvent(MediaChannel ch, int event, String detail) {
        ch.onChannelEvent(event, detail);
    }

    /** A video frame for ch, handed over as the engine does; false when no buffer was free. */
    public static boolean videoFrame(MediaChannel ch, byte[] data, int len, long ts) {
        return handFrame(ch, data, len, ts, false);
    }

    /** An audio frame for ch, handed over as the engine does; false when no buffer was free. */
    public static boolean audioFrame(MediaChannel ch, byte[] data, int len, long ts) {
        return handFrame(ch, data, len, ts, true);
    }

    /** The sender leaves: its session ends and the module releases the channel. */
    public static boolean disconnect(MediaChannel ch) {
        return endSession(ch);
    }

    // ---- what the engine keeps ----

    public static synchronized BJCastModule getModule() {
        return module;
    }

    public static synchronized Properties getProperties() {
        return properties;
    }

    public static synchronized String getProp(String name) {
        return properties == null ? null : properties.getProperty(name);
    }

    /** The device name the engine announces ("device_name"). */
    public static String getDeviceName() {
        return getProp(BJCastModule.PARA_NAME_DEVICE_NAME);
    }

    public static synchronized boolean isRunning() {
        return running;
    }

    public static synchronized String getPin() {
        return pin;
    }

    /** The last key given to updateLicenseKey (each one is refused). */
    public static synchronized String getLicenseKey() {
        return licenseKey;
    }

    public static synchronized List<MediaChannel> getSessions() {
        return new ArrayList<>(sessions.keySet());
    }

    public static synchronized boolean isPaused(MediaChannel ch) {
        Session s = sessions.get(ch);
        return s != null && s.paused;
    }

    /** The last notifyCtrlStatus state for ch, -1 when none came. */
    public static synchronized int getCtrlStatus(MediaChannel ch) {
        Session s = sessions.get(ch);
        return s == null ? -1 : s.ctrlStatus;
    }

    public static synchronized int getIFrameRequests(MediaChannel ch) {
        Session s = sessions.get(ch);
        return s == null ? 0 : s.iFrameRequests;
    }

    public static synchronized int getReNegotiations(MediaChannel ch) {
        Session s = sessions.get(ch);
        return s == null ? 0 : s.reNegotiations;
    }

    /** The media info last asked of the sender through updateMediaInfo. */
    public static synchronized MediaChannelInfo getRequestedMediaInfo(MediaChannel ch) {
        Session s = sessions.get(ch);
        return s == null ? null : s.requestedMediaInfo;
    }

    public static synchronized ByteBuffer getRenderBuffer(MediaChannel ch) {
        Session s = sessions.get(ch);
        return s == null ? null : s.renderBuffer;
    }

    /** The UIBC bytes that have reached ch's sender address so far; empty when none or no session. */
    public static byte[] getReverseInput(MediaChannel ch) {
        Session s;
        synchronized (BJCastEngine.class) {
            s = sessions.get(ch);
        }
        if (s == null) {
            return new byte[0];
        }
        synchronized (s.reverseInput) {
            return s.reverseInput.toByteArray();
        }
    }

    /** The channels the module kicked out, in order. */
    public static synchronized List<MediaChannel> getKickedOut() {
        return new ArrayList<>(kickedOut);
    }

    @Resetter
    public static synchronized void reset() {
        module = null;
        properties = null;
        running = false;
        initError = 0;
        feature = 0;
        pin = null;
        licenseKey = null;
        for (Session s : sessions.values()) {
            closeEndpoint(s);
        }
        sessions.clear();
        kickedOut.clear();
    }

    private static synchronized BJCastModule runningModule() {
        if (!running) {
            throw new IllegalStateException("bjcast engine is not running");
        }
        return module;
    }

    /** Forgets ch's session and lets the module release it; false when ch was no session. */
    private static boolean endSession(MediaChannel ch) {
        BJCastModule m;
        Session s;
        synchronized (BJCastEngine.class) {
            s = sessions.remove(ch);
            if (s == null) {
                return false;
            }
            m = module;
        }
        closeEndpoint(s);
        m.relMediaChannel(ch);
        return true;
    }

    /**
     * Listens on the sender's address at UIBC_PORT and records what arrives into s; an address
     * that is not on this machine (or a port already taken) leaves the session without one.
     */
    private static void openEndpoint(Session s, String ip) {
        ServerSocket server;
        try {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(ip, UIBC_PORT));
        } catch (IOException e) {
            System.out.println("[BJCastEngine] no uibc endpoint at " + ip + ":" + UIBC_PORT + ": " + e);
            return;
        }
        s.uibcEndpoint = server;
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket peer = server.accept();
                    try (InputStream in = peer.getInputStream()) {
                        byte[] buf = new byte[1024];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            synchronized (s.reverseInput) {
                                s.reverseInput.write(buf, 0, n);
                            }
                        }
                    }
                }
            } catch (IOException ignored) {
                // the endpoint was closed: the session ended
            }
        }, "BJCastEngine-uibc-" + ip);
        t.setDaemon(true);
        t.start();
    }

    private static void closeEndpoint(Session s) {
        if (s.uibcEndpoint != null) {
            try {
                s.uibcEndpoint.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * How the engines hand a frame to a channel: into a buffer of the channel's pool when it uses
     * one, else as the byte array itself.
     */
    static boolean handFrame(MediaChannel ch, byte[] data, int len, long ts, boolean audio) {
        if (ch.isUseComBufferPool()) {
            ComBuffer buf = audio ? ch.reqBufferAndSetLenTs(len, ts, 1) : ch.reqBufferAndSetLenTs(len, ts);
            if (buf == null) {
                return false;
            }
            System.arraycopy(data, 0, buf.getBuffer(), 0, len);
            if (audio) {
                ch.onAudioFrame(buf);
            } else {
                ch.onVideoFrame(buf);
            }
        } else if (audio) {
            ch.onAudioFrame(data, len, ts);
        } else {
            ch.onVideoFrame(data, len, ts);
        }
        return true;
    }
}
