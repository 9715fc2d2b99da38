/*
 * Stand-in for the native library "bj_googlecast" (BJGooglecastModule's Google Cast engine), not
 * the real engine. Under Robolectric it answers BJGooglecastModule's natives from the state they
 * are given, and plays the engine's side through public static calls: a sender connecting
 * (negotiation when it offers video tracks, then a media channel), frames, volume, rotation and
 * cursor on that channel, the sender leaving, the engine's toasts, and the cast info it holds
 * expiring.
 */
package engine;

import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.cbox.module.UserInfo;
import com.ixtavik.cbox.module.VideoTrackInfo;
import com.ixtavik.googlecast.BJGooglecastModule;
import com.ixtavik.googlecast.ToastLinstener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

@Implements(value = BJGooglecastModule.class, isInAndroidSdk = false)
public class GooglecastEngine {
    /** nativeKickout's answer when no session of that ip is known. */
    public static final int ERROR_NO_SESSION = -1;

    @RealObject
    private BJGooglecastModule realObject;

    private static BJGooglecastModule module;
    private static Properties properties;
    private static ToastLinstener toastLinstener;
    private static boolean running;
    private static int initError;
    private static boolean working;
    private static String castInfo;
    /** session channel to the sender's ip */
    private static final Map<MediaChannel, String> sessions = new LinkedHashMap<>();

    @Implementation
    protected int init(Properties config, ToastLinstener toastLinstener) {
        synchronized (GooglecastEngine.class) {
            module = realObject;
            properties = new Properties();
            if (config != null) {
                properties.putAll(config);
            }
            GooglecastEngine.toastLinstener = toastLinstener;
            castInfo = properties.getProperty(BJGooglecastModule.PARA_NAME_GOOGLECAST_LATESTINFO);
            working = true;
            running = initError == 0;
            return initError;
        }
    }

    @Implementation
    protected void nativeSetWorking(int working) {
        synchronized (GooglecastEngine.class) {
            GooglecastEngine.working = working != 0;
        }
    }

    @Implementation
    protected void nativeRename(String new_rename) {
        synchronized (GooglecastEngine.class) {
            if (properties != null && new_rename != null) {
                properties.setProperty(BJGooglecastModule.PARA_NAME_DEVICE_NAME, new_rename);
            }
        }
    }

    @Implementation
    protected int nativeUpdateProp(String name, String value) {
        synchronized (GooglecastEngine.class) {
            if (properties == null || name == null || value == null) {
                return -1;
            }
            properties.setProperty(name, value);
            if (BJGooglecastModule.PARA_NAME_GOOGLECAST_LATESTINFO.equals(name)) {
                castInfo = value;
            }
            return 0;
        }
    }

    @Implementation
    protected int nativeKickout(String ip_address) {
        List<MediaChannel> ended = new ArrayList<>();
        BJGooglecastModule m;
        synchronized (GooglecastEngine.class) {
            for (Map.Entry<MediaChannel, String> e : sessions.entrySet()) {
                if (e.getValue() != null && e.getValue().equals(ip_address)) {
                    ended.add(e.getKey());
                }
            }
            for (MediaChannel ch : ended) {
                sessions.remove(ch);
            }
            m = module;
        }
        for (MediaChannel ch : ended) {
            m.relMediaChannel(ch);
        }
        return ended.isEmpty() ? ERROR_NO_SESSION : 0;
    }

    @Implementation
    protected int getScreencastInfo(String appInfo) {
        synchronized (GooglecastEngine.class) {
            castInfo = appInfo;
            return 0;
        }
    }

    // ---- set up by a run before init ----

    /** The code init returns from now on; 0 lets init succeed. */
    public static synchronized void setInitError(int code) {
        initError = code;
    }

    // ---- the engine's side ----

    /**
     * A sender connects. When it offers video tracks the module picks one (mediaNegotiation) and
     * it goes into info as the video track; offered null means no negotiation (e.g. an app cast
     * to the web view). Then the module is asked for a channel. Returns the channel, kept as this
     * sender's session, or null when the module refused it or the engine is not working (then the
     * module is not asked).
     */
    public static MediaChannel connect(VideoTrackInfo[] offered, MediaChannelInfo info, UserInfo user) {
        BJGooglecastModule m;
        synchronized (GooglecastEngine.class) {
            if (!running) {
                throw new IllegalStateException("googlecast engine is not running");
            }
            if (!working) {
                return null;
            }
            m = module;
        }
        if (offered != null) {
            info.setVideoTrack(m.mediaNegotiation(offered, user));
        }
        MediaChannel ch = m.reqMediaChannel(info, user);
        if (ch != null) {
            synchronized (GooglecastEngine.class) {
                sessions.put(ch, user == null ? null : user.ip);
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

    /** The sender leaves: its session ends and the module releases the channel. */
    public static boolean disconnect(MediaChannel ch) {
        BJGooglecastModule m;
        synchronized (GooglecastEngine.class) {
            if (!sessions.containsKey(ch)) {
                return false;
            }
            sessions.remove(ch);
            m = module;
        }
        m.relMediaChannel(ch);
        return true;
    }

    /** The engine shows msg through the listener it was given at init. */
    public static void toast(String msg) {
        ToastLinstener l;
        synchronized (GooglecastEngine.class) {
            l = toastLinstener;
        }
        if (l != null) {
            l.onToast(msg);
        }
    }

    /** The sender set its volume, 0 to 100 percent. */
    public static void volume(MediaChannel ch, int percent) {
        ch.setVolume(percent);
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

    /**
     * The cast info the engine holds has expired: the module is told
     * (EVENT_GOOGLECAST_LATESTINFO_EXPIRED). The engine goes on with that info until the module
     * gives it new info (nativeUpdateProp).
     */
    public static void expireCastInfo() {
        BJGooglecastModule m;
        synchronized (GooglecastEngine.class) {
            m = module;
        }
        m.onEvent(BJGooglecastModule.EVENT_GOOGLECAST_LATESTINFO_EXPIRED);
    }

    // ---- what the engine keeps ----

    public static synchronized BJGooglecastModule getModule() {
        return module;
    }

    public static synchronized Properties getProperties() {
        return properties;
    }

    public static synchronized String getProp(String name) {
        return properties == null ? null : properties.getProperty(name);
    }

    /** The name the engine announces ("device_name", changed by rename). */
    public static String getName() {
        return getProp(BJGooglecastModule.PARA_NAME_DEVICE_NAME);
    }

    public static synchronized boolean isRunning() {
        return running;
    }

    public static synchronized boolean isWorking() {
        return working;
    }

    /** The Google Cast info the engine holds, or null. */
    public static synchronized String getCastInfo() {
        return castInfo;
    }

    public static synchronized List<MediaChannel> getSessions() {
        return new ArrayList<>(sessions.keySet());
    }

    @Resetter
    public static synchronized void reset() {
        module = null;
        properties = null;
        toastLinstener = null;
        running = false;
        initError = 0;
        working = false;
        castInfo = null;
        sessions.clear();
    }
}
