// Stand-in for the native library "mira_media" (System.loadLibrary in MiraProxyModule); it is
// NOT the real Miracast media engine: it decodes no RTP and opens no socket. Under Robolectric it
// implements MiraProxyModule's native methods, and its public static calls play the engine's side
// from the arguments they are given.
package engine;

import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MiraProxyModule;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

@Implements(value = MiraProxyModule.class, isInAndroidSdk = false)
public class MiraMediaEngine {

    /** One started media session: the channel its media goes to and the ports it was given. */
    public static class Session {
        public final MiraProxyModule module;
        public final MediaChannel channel;
        public final int rtpPort;
        public final int ctrlPort;
        public final int sessionID;

        Session(MiraProxyModule module, MediaChannel channel, int rtpPort, int ctrlPort, int sessionID) {
            this.module = module;
            this.channel = channel;
            this.rtpPort = rtpPort;
            this.ctrlPort = ctrlPort;
            this.sessionID = sessionID;
        }
    }

    private static volatile boolean initFailure = false;
    private static volatile MiraProxyModule module;
    private static volatile Properties properties;
    private static volatile boolean widiLowDelayMode = false;
    private static final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    private static final Map<Integer, String[]> hdcp = new ConcurrentHashMap<>();

    @RealObject
    private MiraProxyModule realModule;

    // ---- MiraProxyModule's native methods ----

    @Implementation
    protected boolean init(Properties p) {
        if (initFailure) {
            return false;
        }
        module = realModule;
        properties = p;
        return true;
    }

    @Implementation
    protected void fini() {
        sessions.values().removeIf(s -> s.module == realModule);
        if (module == realModule) {
            module = null;
            properties = null;
        }
    }

    @Implementation
    protected boolean startMediaSession(MediaChannel mChannel, int rtpPort, int ctrlPort, int sessionID) {
        sessions.put(sessionID, new Session(realModule, mChannel, rtpPort, ctrlPort, sessionID));
        return true;
    }

    @Implementation
    protected void stopMediaSession(int sessionID) {
        sessions.remove(sessionID);
        hdcp.remove(sessionID);
    }

    @Implementation
    protected boolean setHdcp(String riv, String ks, String lc, int sessionID) {
        hdcp.put(sessionID, new String[]{riv, ks, lc});
        return true;
    }

    @Implementation
    protected void setWidiLowDelayMode(boolean enabled) {
        widiLowDelayMode = enabled;
    }

    @Resetter
    public static void reset() {
        initFailure = false;
        module = null;
        properties = null;
        widiLowDelayMode = false;
        sessions.clear();
        hdcp.clear();
    }

    // ---- set by a run beforehand ----

    /** When true, every later init(Properties) returns false and keeps nothing. */
    public static void setInitFailure(boolean fail) {
        initFailure = fail;
    }

    // ---- what the engine was given ----

    public static MiraProxyModule getModule() {
        return module;
    }

    public static Properties getProperties() {
        return properties;
    }

    public static Session getSession(int sessionID) {
        return sessions.get(sessionID);
    }

    /** riv, ks, lc as last given to setHdcp for the session, or null. */
    public static String[] getHdcp(int sessionID) {
        return hdcp.get(sessionID);
    }

    public static boolean isWidiLowDelayMode() {
        return widiLowDelayMode;
    }

    // ---- the engine's side: calls the native engine makes into Java ----

    /** A video frame to the session's channel; false when no such session is started. */
    public static boolean sendVideoFrame(int sessionID, byte[] frame, long timestamp) {
        Session s = sessions.get(sessionID);
        if (s == null) {
            return false;
        }
        s.channel.onVideoFrame(frame, frame.length, timestamp);
        return true;
    }

    /** An audio frame to the session's channel; false when no such session is started. */
    public static boolean sendAudioFrame(int sessionID, byte[] frame, long timestamp) {
        Session s = sessions.get(sessionID);
        if (s == null) {
            return false;
        }
        s.channel.onAudioFrame(frame, frame.length, timestamp);
        return true;
    }

    /** A channel event to the session's channel. */
    public static boolean sendChannelEvent(int sessionID, int event, String detail) {
        Session s = sessions.get(sessionID);
        if (s == null) {
            return false;
        }
        s.channel.onChannelEvent(event, detail);
        return true;
    }

    /** The engine lost a reference frame: asks the sender for a key frame, at most every 3 s. */
    public static boolean requestKeyFrame(int sessionID) {
        Session s = sessions.get(sessionID);
        if (s == null) {
            return false;
        }
        s.module.advReqKeyFrame(sessionID);
        return true;
    }

    /** The engine has received no media for the session for a while. */
    public static boolean notifyNoMedia(int sessionID) {
        Session s = sessions.get(sessionID);
        if (s == null) {
            return false;
        }
        s.module.noMediaNotify(sessionID);
        return true;
    }

    /** The engine ends the session (e.g. the stream broke): asks the sender to hang up. */
    public static boolean requestHangup(int sessionID) {
        Session s = sessions.get(sessionID);
        if (s == null) {
            return false;
        }
        s.module.hangup(sessionID);
        return true;
    }
}
