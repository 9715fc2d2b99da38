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
        TASK.clear();
        Application app = RuntimeEnvironment.getApplication();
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
        if (component == null) {
            System.out.println("[host] no activity here for " + intent);
            return;
        }
        Class<Activity> type = (Class<Activity>) Class.forName(component.getClassName());
        ActivityController<Activity> below = TASK.peekLast();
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
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                start(started);
            }
            ActivityController<Activity> top = TASK.peekLast();
            if (top != null && top.get().isFinishing()) {
                TASK.removeLast().pause().stop().destroy();
                if (!TASK.isEmpty()) {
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

    public static void screenshot(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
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
        launch();
        run(Double.parseDouble(System.getProperty("seconds", "5")));
        Activity activity = front();
        String file = System.getProperty("screenshot", "target/screen.png");
        screenshot(activity, file);
        StringBuilder shown = new StringBuilder();
        print(activity.getWindow().getDecorView(), shown);
        System.out.println("== " + activity.getClass().getSimpleName() + " (picture: " + file + ")\n" + shown);
    }
}
