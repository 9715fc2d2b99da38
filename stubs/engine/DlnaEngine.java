// Stand-in for the native DLNA renderer engine library "bjdlna_mediarender" (System.loadLibrary in
// DlnaMediaRenderEgine); it is NOT the real engine: it runs no SSDP, SOAP or GENA server. Under
// Robolectric it implements DlnaMediaRenderEgine's native methods, and its public static calls play
// the controllers' side from the arguments they are given.
package engine;

import com.ixtavik.dlna.mediarender.DlnaBJReflection;
import com.ixtavik.dlna.mediarender.DlnaMediaRenderEgine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

@Implements(value = DlnaMediaRenderEgine.class, isInAndroidSdk = false)
public class DlnaEngine {

    // ---- the action codes the engine delivers to DlnaBJReflection.onActionInvoke ----

    /** value: the stream URL ("exit_all" releases the active channel); metaData: DIDL-Lite metadata */
    public static final int ACTION_SET_AV_TRANSPORT_URI = 0x100;
    public static final int ACTION_STOP = 0x101;
    public static final int ACTION_PLAY = 0x102;
    public static final int ACTION_PAUSE = 0x103;
    /** value: the target, e.g. "00:01:30"; metaData: the unit, e.g. "REL_TIME" */
    public static final int ACTION_SEEK = 0x104;
    /** value: the volume 0..100 */
    public static final int ACTION_SET_VOLUME = 0x105;
    /** value: "1" or "0" as the controller sent it */
    public static final int ACTION_SET_MUTE = 0x106;

    /**
     * One GENA event the renderer sent back. cmd: 0 duration (data "duration"), 1 position,
     * 2 transport state, 3 track, 4 track URI, 1000 volume, 1001 mute.
     */
    public static class GenaEvent {
        public final int cmd;
        public final String value;
        public final String data;

        GenaEvent(int cmd, String value, String data) {
            this.cmd = cmd;
            this.value = value;
            this.data = data;
        }

        @Override
        public String toString() {
            return "GenaEvent{cmd=" + cmd + ", value=" + value + ", data=" + data + "}";
        }
    }

    private static final Object lock = new Object();
    private static int initError = 0;
    private static DlnaMediaRenderEgine engine;
    private static Properties properties;
    private static boolean castEnabled = true;
    private static final List<GenaEvent> genaEvents = new ArrayList<>();

    @RealObject
    private DlnaMediaRenderEgine realEngine;

    // ---- DlnaMediaRenderEgine's native methods ----

    /** Keeps the engine and a copy of its properties and starts answering; or returns the set error. */
    @Implementation
    protected int nativeInit(Properties p) {
        synchronized (lock) {
            if (initError != 0) {
                return initError;
            }
            engine = realEngine;
            properties = new Properties();
            properties.putAll(p);
            return 0;
        }
    }

    /** The engine stops: no more actions are delivered and no more events are sent. */
    @Implementation
    protected void nativeFini() {
        synchronized (lock) {
            if (engine == realEngine) {
                engine = null;
                properties = null;
            }
        }
    }

    /** Records the event while the engine runs; false when it does not. */
    @Implementation
    protected boolean nativeResponseGenaEvent(int cmd, String value, String data) {
        synchronized (lock) {
            if (engine != realEngine || engine == null) {
                return false;
            }
            genaEvents.add(new GenaEvent(cmd, value, data));
            return true;
        }
    }

    @Implementation
    protected void nativeUpdateProp(String name, String value) {
        synchronized (lock) {
            if (engine == realEngine && properties != null) {
                properties.setProperty(name, value);
            }
        }
    }

    @Implementation
    protected void nativeSetCastEnable(boolean enable) {
        synchronized (lock) {
            castEnabled = enable;
        }
    }

    @Resetter
    public static void reset() {
        synchronized (lock) {
            initError = 0;
            engine = null;
            properties = null;
            castEnabled = true;
            genaEvents.clear();
        }
    }

    // ---- set by a run beforehand ----

    /** A non-zero code makes every later nativeInit return it and keep nothing; 0 lets init succeed. */
    public static void setInitError(int code) {
        synchronized (lock) {
            initError = code;
        }
    }

    // ---- what the engine was given ----

    /** The engine kept by the last successful init, null before it and after fini. */
    public static DlnaMediaRenderEgine getEngine() {
        synchronized (lock) {
            return engine;
        }
    }

    public static boolean isRunning() {
        synchronized (lock) {
            return engine != null;
        }
    }

    /** A copy of the init properties with later updates, null while the engine does not run. */
    public static Properties getProperties() {
        synchronized (lock) {
            if (properties == null) {
                return null;
            }
            Properties copy = new Properties();
            copy.putAll(properties);
            return copy;
        }
    }

    public static String getProperty(String name) {
        synchronized (lock) {
            return properties == null ? null : properties.getProperty(name);
        }
    }

    /** The friendly name the renderer advertises: its "name" property. */
    public static String getFriendlyName() {
        return getProperty("name");
    }

    public static boolean isCastEnabled() {
        synchronized (lock) {
            return castEnabled;
        }
    }

    /** The GENA events sent back so far, oldest first (a copy). */
    public static List<GenaEvent> getGenaEvents() {
        synchronized (lock) {
            return new ArrayList<>(genaEvents);
        }
    }

    // ---- the controllers' side ----

    /**
     * A controller's action, delivered as the engine delivers it: through
     * DlnaBJReflection.onActionInvoke, on the calling thread.
     *
     * @param cmd      one of the ACTION_ codes
     * @param clientId the controller's id (its IP address)
     * @return false, and nothing delivered, when the engine does not run or casting is disabled
     */
    public static boolean invokeAction(int cmd, String value, String metaData, String clientId) {
        synchronized (lock) {
            if (engine == null || !castEnabled) {
                return false;
            }
        }
        // Delivered outside the lock: the engine answers with GENA events from this and other threads.
        DlnaBJReflection.onActionInvoke(cmd, value, metaData, clientId);
        return true;
    }
}
