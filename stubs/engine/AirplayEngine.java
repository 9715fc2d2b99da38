/*
 * Stand-in for the native library "bj_airplay" (AirplayModule's AirPlay engine), not the real
 * engine. Under Robolectric it answers AirplayModule's natives from the state they are given, and
 * plays the engine's side through public static calls: a sender connecting (the module is asked
 * for a channel for the media the sender sends), frames on that channel, what else the sender
 * sends on it (codec parameters, track info, cover art, photos, play/pause/seek), and the sender
 * leaving.
 */
package engine;

import com.ixtavik.cbox.module.AirplayModule;
import com.ixtavik.cbox.module.ComBuffer;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.cbox.module.UserInfo;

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

@Implements(value = AirplayModule.class, isInAndroidSdk = false)
public class AirplayEngine {
    @RealObject
    private AirplayModule realObject;

    private static AirplayModule module;
    private static Properties properties;
    private static boolean running;
    private static int initError;
    private static boolean castEnabled;
    private static boolean discoverable;
    private static boolean passwordNone;
    private static String password;
    /** session channel to the render buffer set for it (null until one is set) */
    private static final Map<MediaChannel, ByteBuffer> sessions = new LinkedHashMap<>();

    @Implementation
    protected int init(Properties props) {
        synchronized (AirplayEngine.class) {
            module = realObject;
            properties = new Properties();
            if (props != null) {
                properties.putAll(props);
            }
            password = properties.getProperty(AirplayModule.PARA_NAME_PASSWORD, "");
            passwordNone = password.isEmpty();
            discoverable = !"0".equals(properties.getProperty("enable_discoverable"));
            castEnabled = true;
            running = initError == 0;
            return initError;
        }
    }

    @Implementation
    protected void setPasswordMode(boolean isNone, String pwd) {
        synchronized (AirplayEngine.class) {
            passwordNone = isNone;
            password = pwd;
        }
    }

    @Implementation
    protected void rename(String name) {
        synchronized (AirplayEngine.class) {
            if (properties != null && name != null) {
                properties.setProperty(AirplayModule.PARA_NAME_DEVICE_NAME, name);
            }
        }
    }

    @Implementation
    protected void setEnableCast(boolean enable) {
        synchronized (AirplayEngine.class) {
            castEnabled = enable;
        }
    }

    @Implementation
    protected void enableDiscover() {
        synchronized (AirplayEngine.class) {
            discoverable = true;
        }
    }

    @Implementation
    protected void disableDiscover() {
        synchronized (AirplayEngine.class) {
            discoverable = false;
        }
    }

    @Implementation
    protected void fini() {
        synchronized (AirplayEngine.class) {
            sessions.clear();
            running = false;
        }
    }

    @Implementation
    protected void setRenderBuffer(MediaChannel ch, ByteBuffer buf, int size) {
        synchronized (AirplayEngine.class) {
            if (sessions.containsKey(ch)) {
                sessions.put(ch, buf);
            }
        }
    }

    @Implementation
    protected void kickOut(MediaChannel ch) {
        endSession(ch);
    }

    @Implementation
    protected boolean updateProp(String name, String val) {
        synchronized (AirplayEngine.class) {
            if (properties == null || name == null || val == null) {
                return false;
            }
            properties.setProperty(name, val);
            return true;
        }
    }

    // ---- set up by a run before init ----

    /** The code init returns from now on; 0 lets init succeed. */
    public static synchronized void setInitError(int code) {
        initError = code;
    }

    // ---- the engine's side ----

    /**
     * A sender connects with the media described by info; the module is asked for a channel.
     * Returns the channel, kept as this sender's session, or null when the module refused it or
     * casting is disabled (then the module is not asked).
     */
    public static MediaChannel connect(MediaChannelInfo info, UserInfo user) {
        AirplayModule m;
        synchronized (AirplayEngine.class) {
            if (!running) {
                throw new IllegalStateException("airplay engine is not running");
            }
            if (!castEnabled) {
                return null;
            }
            m = module;
        }
        MediaChannel ch = m.reqMediaChannel(info, user);
        if (ch != null) {
            synchronized (AirplayEngine.class) {
                sessions.put(ch, null);
            }
        }
        return ch;
    }

    /** A video frame for ch, handed over as the engine does; false when no buffer was free. */
    public static boolean videoFrame(MediaChannel ch, byte[] data, int len, long ts) {
        return BJCastEngine.handFrame(ch, data, len, ts, false);
    }

    /** An audio frame for ch, handed over as the engine does; false when no buffer was free. */
    public static boolean audioFrame(MediaChannel ch, byte[] data, int len, long ts) {
        return BJCastEngine.handFrame(ch, data, len, ts, true);
    }

    /**
     * The mirror stream's codec parameters (SPS/PPS) for ch, with the stream's size, as the engine
     * hands them over before the frames that use them.
     */
    public static void codecPara(MediaChannel ch, int width, int height, byte[] data, int len) {
        ch.onNotifyMirrorVideoCodecPara(width, height, data, len);
    }

    /** The sender's track info for an audio session. */
    public static void trackInfo(MediaChannel ch, String album, String artist, String title) {
        ch.onRefreshTrackInfo(album, artist, title);
    }

    /** The sender's cover art (an encoded image) for an audio session. */
    public static void coverArt(MediaChannel ch, byte[] image, int mimeType) {
        ch.onRefreshCoverArt(image, mimeType);
    }

    /** A photo the sender pushes (its encoded bytes) to a photo session. */
    public static void photo(MediaChannel ch, byte[] image) {
        ch.showPicture(new ComBuffer(image, image.length, 0));
    }

    /** The sender's play for a URL session. */
    public static void play(MediaChannel ch) {
        ch.play();
    }

    /** The sender's pause for a URL session. */
    public static void pause(MediaChannel ch) {
        ch.pause();
    }

    /** The sender's seek, in seconds, for a URL session. */
    public static void seek(MediaChannel ch, int sec) {
        ch.seek(sec);
    }

    /**
     * The sender leaves (or stops a URL session): its session ends and the module releases the
     * channel.
     */
    public static boolean disconnect(MediaChannel ch) {
        return endSession(ch);
    }

    // ---- what the engine keeps ----

    public static synchronized AirplayModule getModule() {
        return module;
    }

    public static synchronized Properties getProperties() {
        return properties;
    }

    public static synchronized String getProp(String name) {
        return properties == null ? null : properties.getProperty(name);
    }

    /** The name the engine announces ("name", changed by rename). */
    public static String getName() {
        return getProp(AirplayModule.PARA_NAME_DEVICE_NAME);
    }

    public static synchronized boolean isRunning() {
        return running;
    }

    public static synchronized boolean isCastEnabled() {
        return castEnabled;
    }

    public static synchronized boolean isDiscoverable() {
        return discoverable;
    }

    public static synchronized boolean isPasswordNone() {
        return passwordNone;
    }

    public static synchronized String getPassword() {
        return password;
    }

    public static synchronized List<MediaChannel> getSessions() {
        return new ArrayList<>(sessions.keySet());
    }

    public static synchronized ByteBuffer getRenderBuffer(MediaChannel ch) {
        return sessions.get(ch);
    }

    @Resetter
    public static synchronized void reset() {
        module = null;
        properties = null;
        running = false;
        initError = 0;
        castEnabled = false;
        discoverable = false;
        passwordNone = false;
        password = null;
        sessions.clear();
    }

    /** Forgets ch's session and lets the module release it; false when ch was no session. */
    private static boolean endSession(MediaChannel ch) {
        AirplayModule m;
        synchronized (AirplayEngine.class) {
            if (!sessions.containsKey(ch)) {
                return false;
            }
            sessions.remove(ch);
            m = module;
        }
        m.relMediaChannel(ch);
        return true;
    }
}
