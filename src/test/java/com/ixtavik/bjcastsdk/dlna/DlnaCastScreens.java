package com.ixtavik.bjcastsdk.dlna;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import com.ixtavik.bjcastsdk.activity.CastDisplayActivity;
import com.ixtavik.bjcastsdk.view.BaseView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.function.BooleanSupplier;

import engine.DlnaEngine;
import host.ProgramStart;

/**
 * The DLNA tests' part: the controller's push, waits on the running program, pictures of the screen
 * (with -Dscreenshots=DIR), views, PNG files.
 */
class DlnaCastScreens {

    /** The controller's id: its address. */
    static final String CONTROLLER = "127.0.0.1";

    /** The controller pushes a URL and plays it; the cast screen shows its view, whose surface is then created. */
    static void push(String url, String meta) throws Exception {
        // SetAVTransportURI must come before Play, which acts on the URI just set.
        DlnaEngine.invokeAction(DlnaEngine.ACTION_SET_AV_TRANSPORT_URI, url, meta, CONTROLLER);
        DlnaEngine.invokeAction(DlnaEngine.ACTION_PLAY, "1", "", CONTROLLER);
        assertTrue(runUntil(() -> ProgramStart.front() instanceof CastDisplayActivity
                && find(ProgramStart.front().getWindow().getDecorView(), BaseView.class) != null, 5));
        // Surfaces are given only once the view exists; before that there is nothing to attach
        // them to.
        ProgramStart.giveSurfaces(ProgramStart.front().getWindow().getDecorView());
    }

    /** Runs the program until done holds, for at most that long; whether it holds. */
    static boolean runUntil(BooleanSupplier done, double seconds) throws Exception {
        // The limit is wall-clock time, not program time. done is checked before each step, so a
        // condition already true returns at once without running.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Steps of 0.1 s, so the wait may pass the limit by up to one step.
            ProgramStart.run(0.1);
        }
        return true;
    }

    static void shot(Activity activity, String name) throws Exception {
        String dir = System.getProperty("screenshots");
        // Without -Dscreenshots this does nothing, so normal runs write no files.
        if (dir != null) {
            ProgramStart.screenshot(activity, new File(dir, name + ".png").getPath());
        }
    }

    /** A PNG of width x height: a yellow disc on the colour given. */
    static byte[] png(int color, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        Paint paint = new Paint();
        paint.setColor(Color.YELLOW);
        // The disc's radius is a third of the height, e.g. 100 px on a 300x300 image.
        canvas.drawCircle(width / 2f, height / 2f, height / 3f, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The first view of that type, depth first. */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        // null when no view matches, which push's wait treats as not yet shown.
        return null;
    }
}
