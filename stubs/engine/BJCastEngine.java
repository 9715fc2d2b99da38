/*
 * Stand-in for the native library "bjcast" (BJCastModule's cast engine), not the real engine.
 * Under Robolectric it answers BJCastModule's natives from the state they are given, and plays
 * the engine's side through public static calls: a sender connecting (negotiation, then a media
 * channel), frames on that channel, and the sender leaving. Reverse input does not pass through
 * the engine: MotionEventDispatcher sends it to the sender's agent over TCP.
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
    }

    private static BJCastModule module;
    private static Properties properties;
    private static boolean running;
    private static int initError;
    private static int feature;
    private static String pin;
    private static final Map<MediaChannel, Session> sessions = new LinkedHashMap<>();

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
            synchronized (BJCastEngine.class) {
                sessions.put(ch, new Session());
            }
        }
        return ch;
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

    @Resetter
    public static synchronized void reset() {
        module = null;
        properties = null;
        running = false;
        initError = 0;
        feature = 0;
        pin = null;
        sessions.clear();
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
        synchronized (BJCastEngine.class) {
            if (sessions.remove(ch) == null) {
                return false;
            }
            m = module;
        }
        m.relMediaChannel(ch);
        return true;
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
