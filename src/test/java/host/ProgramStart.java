package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The program's start, with Robolectric as the host (run: see the README). It does what Android
 * does and no more: the application from the manifest is created, the launcher's activity is
 * started from the launcher's intent, and the main looper runs for -Dseconds (default 5) while
 * the program's own threads run; then the screen is drawn to -Dscreenshot (default
 * target/screen.png) and what it shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class ProgramStart {

    /** The task's activities, the front one last. */
    private static final Deque<ActivityController<Activity>> TASK = new ArrayDeque<>();

    /** Starts the launcher's activity as the launcher does. */
    public static Activity launch() throws Exception {
        ShadowLog.stream = System.out;
        // TASK is static: a new launch must not stack on a previous launch's activities.
        TASK.clear();
        Application app = RuntimeEnvironment.getApplication();
        // Null when no activity has the LAUNCHER category; a TV app may declare only
        // LEANBACK_LAUNCHER, hence the second lookup.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            intent = app.getPackageManager().getLeanbackLaunchIntentForPackage(app.getPackageName());
        }
        start(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return front();
    }

    /** What the activity manager does for a started activity: the front one pauses, the new one runs. */
    @SuppressWarnings("unchecked")
    private static void start(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = intent.resolveActivity(app.getPackageManager());
        // Intents for activities outside this package, such as an installer, resolve to nothing
        // here and are only logged.
        if (component == null) {
            System.out.println("[host] no activity here for " + intent);
            return;
        }
        Class<Activity> type = (Class<Activity>) Class.forName(component.getClassName());
        ActivityController<Activity> below = TASK.peekLast();
        // As on a device: the old front pauses, the new one is created and resumed, and only then
        // does the old one stop.
        if (below != null) {
            below.pause();
        }
        TASK.addLast(Robolectric.buildActivity(type, intent).setup());
        if (below != null) {
            below.stop();
        }
    }

    /** Runs the main looper for about that long, as the device's would, and the activity manager's part. */
    public static void run(double seconds) throws Exception {
        // Wall-clock end: 2.5 s gives 2,500 ms.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            // The looper's clock moves 50 ms per round while the thread sleeps 50 ms, so posted
            // delays keep in step with the program's own threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent started;
            // Every queued start is taken in the same round, including one made by an activity
            // just set up.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                start(started);
            }
            ActivityController<Activity> top = TASK.peekLast();
            // Only the front activity is checked, so at most one finishing activity is removed per
            // round.
            if (top != null && top.get().isFinishing()) {
                TASK.removeLast().pause().stop().destroy();
                if (!TASK.isEmpty()) {
                    // The activity below comes back: restarted (onRestart, onStart), then resumed.
                    TASK.peekLast().restart().resume();
                }
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    /** The activity in front, as the window manager shows it. */
    public static Activity front() {
        return TASK.isEmpty() ? null : TASK.peekLast().get();
    }

    /** The activity's window and the windows above it (dialogs, popups), each where it is placed. */
    public static void screenshot(Activity activity, String file) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            screen(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The screen as drawn: the activity's window and the windows above it. */
    public static Bitmap screen(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // The decor view must have been laid out: createBitmap rejects a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        android.graphics.Rect screen = new android.graphics.Rect(0, 0, root.getWidth(), root.getHeight());
        for (View window : windows(activity)) {
            // where the window manager places it: by its gravity and offsets on the screen
            android.view.WindowManager.LayoutParams lp = (android.view.WindowManager.LayoutParams) window.getLayoutParams();
            android.graphics.Rect at = new android.graphics.Rect();
            // With w960dp-h540dp at xhdpi the screen is 1920 × 1080 px; an 800 × 400 window with
            // CENTER gravity lands at (560, 340).
            android.view.Gravity.apply(lp.gravity, window.getWidth(), window.getHeight(), screen, lp.x, lp.y, at);
            canvas.save();
            canvas.translate(at.left, at.top);
            window.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }

    /** The activity's window first, then the shown windows added after it. */
    public static java.util.List<View> windows(Activity activity) {
        java.util.List<View> all = WindowManagerGlobal.getInstance().getWindowViews();
        View decor = activity.getWindow().getDecorView();
        // Windows added before the activity's are left out; if the decor is not listed, indexOf
        // gives -1 and all windows stay.
        java.util.List<View> shown = new java.util.ArrayList<>(all.subList(Math.max(0, all.indexOf(decor)), all.size()));
        shown.removeIf(v -> v.getVisibility() != View.VISIBLE || v.getWidth() == 0);
        return shown;
    }

    /** What the screen shows: each visible text, and each visible image by its id. */
    public static void print(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(id).append(": ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null && !id.isEmpty()) {
            out.append(id).append(": [image]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void start() throws Exception {
        addDecoders();
        launchOnTv();
        run(Double.parseDouble(System.getProperty("seconds", "5")));
        Activity activity = front();
        // The file's folder must exist: FileOutputStream creates no parent directories.
        String file = System.getProperty("screenshot", "target/screen.png");
        screenshot(activity, file);
        StringBuilder shown = new StringBuilder();
        for (View window : windows(activity)) {
            print(window, shown);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " (picture: " + file + ")\n" + shown);
    }

    /**
     * What a device's media framework knows of a stream: under Robolectric, ShadowMediaPlayer plays
     * only URLs given media info (duration in ms; prepared at once). Unregistered URLs fail in
     * setDataSource as a stream the player can't take.
     */
    public static void addMedia(String url, int durationMs) {
        // The 0 is the preparation delay, so prepare completes at once.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
                org.robolectric.shadows.util.DataSource.toDataSource(url),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** The views that giveSurfaces has given their surface. */
    private static final java.util.Set<View> CREATED_SURFACES =
            java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    /**
     * The decoders a device's media framework has (Robolectric's MediaCodec makes any type with
     * 512-byte buffers that copy input to output): H.264 and H.265 decoders that take frames up to
     * 1 MiB and render to their surface, so no bytes come out; an AAC decoder that gives one frame
     * of 1024 stereo 16-bit samples for each access unit (silence: nothing here decodes AAC).
     */
    public static void addDecoders() {
        // Video: 1 MiB input buffers and 0-byte output; all input is consumed and nothing is
        // written, as by a decoder rendering to a surface.
        org.robolectric.shadows.ShadowMediaCodec.CodecConfig video = new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(
                1 << 20, 0, (in, out) -> in.position(in.limit()));
        org.robolectric.shadows.ShadowMediaCodec.addDecoder(android.media.MediaFormat.MIMETYPE_VIDEO_AVC, video);
        org.robolectric.shadows.ShadowMediaCodec.addDecoder(android.media.MediaFormat.MIMETYPE_VIDEO_HEVC, video);
        org.robolectric.shadows.ShadowMediaCodec.addDecoder(android.media.MediaFormat.MIMETYPE_AUDIO_AAC,
                new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> {
                    in.position(in.limit());
                    // 1024 samples × 2 channels × 2 bytes = 4,096 bytes, within the 8,192-byte
                    // output buffer.
                    out.put(new byte[1024 * 2 * 2]);
                }));
    }

    /**
     * What the window manager gives each SurfaceView and TextureView in the window, once a view: a
     * Surface of its own (over a SurfaceTexture), passed to the holder's callbacks (surfaceCreated,
     * then surfaceChanged with the view's size) or to the TextureView's listener
     * (onSurfaceTextureAvailable). Robolectric's SurfaceView holder has no surface and calls no
     * callback, and its TextureView never becomes available.
     */
    public static void giveSurfaces(View view) {
        // add() is last, so a detached view is not marked and gets its surface on a later call; a
        // marked one never gets another.
        if (view instanceof android.view.SurfaceView && view.isAttachedToWindow() && CREATED_SURFACES.add(view)) {
            org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder fake =
                    ((org.robolectric.shadows.ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(view))
                            .getFakeSurfaceHolder();
            android.view.Surface surface = new android.view.Surface(new android.graphics.SurfaceTexture(false));
            // Only getSurface is answered here; every other call goes to Robolectric's holder,
            // which keeps the callbacks.
            android.view.SurfaceHolder holder = (android.view.SurfaceHolder) java.lang.reflect.Proxy.newProxyInstance(
                    android.view.SurfaceHolder.class.getClassLoader(), new Class<?>[]{android.view.SurfaceHolder.class},
                    (proxy, method, args) -> "getSurface".equals(method.getName()) ? surface : method.invoke(fake, args));
            // A copy, since a callback may add or remove callbacks while it is being called.
            for (android.view.SurfaceHolder.Callback callback : new java.util.ArrayList<>(fake.getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, android.graphics.PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            }
        } else if (view instanceof android.view.TextureView && view.isAttachedToWindow()
                && ((android.view.TextureView) view).getSurfaceTextureListener() != null && CREATED_SURFACES.add(view)) {
            ((android.view.TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(
                    new android.graphics.SurfaceTexture(false), view.getWidth(), view.getHeight());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                giveSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * launch() on a TV box: a box has no touchscreen, so its windows are not in touch mode (the
     * first focusable view takes the focus when the window shows), and the window manager gives
     * the input focus to the front activity's window (onWindowFocusChanged).
     */
    public static Activity launchOnTv() throws Exception {
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        Activity home = launch();
        TASK.peekLast().windowFocusChanged(true);
        return home;
    }
}
