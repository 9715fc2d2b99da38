package com.ixtavik.cbox.util;

/**
 * Logging over android.util.Log with one process-wide threshold. A call writes only when its
 * priority is at or above the level set by level(int); the parts after the tag are joined with
 * spaces, so Log.i(TAG, "init code", ret) prints "init code 0".
 */
public class Log {
    private static final String TAG = "cbox";

    /**
     * volatile so a level set from any thread takes effect for all callers at once; with the INFO
     * default, v and d print nothing.
     */
    private static volatile int level = android.util.Log.INFO;

    /**
     * @param logLevel an android.util.Log priority: VERBOSE(2), DEBUG(3), INFO(4), WARN(5),
     *                 ERROR(6); anything below VERBOSE lets every message through.
     */
    public static void level(int logLevel) {
        level = logLevel;
    }

    public static void v(String tag, Object... msgs) {
        print(android.util.Log.VERBOSE, tag, msgs);
    }

    public static void d(String tag, Object... msgs) {
        print(android.util.Log.DEBUG, tag, msgs);
    }

    public static void i(String tag, Object... msgs) {
        print(android.util.Log.INFO, tag, msgs);
    }

    public static void w(String tag, Object... msgs) {
        print(android.util.Log.WARN, tag, msgs);
    }

    public static void e(String tag, Object... msgs) {
        print(android.util.Log.ERROR, tag, msgs);
    }

    /**
     * A call with one String, Log.e("text"), binds here rather than to e(tag, ...), and logs under
     * the shared "cbox" tag.
     */
    public static void e(String msg) {
        print(android.util.Log.ERROR, TAG, msg);
    }

    private static void print(int priority, String tag, Object... msgs) {
        // Priorities are ordered ints: with level WARN(5), an i call (4) returns here before any
        // string is built.
        if (priority < level) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        // msgs is null when a null array is passed; the line is then logged empty.
        if (msgs != null) {
            for (int i = 0; i < msgs.length; i++) {
                if (i > 0) {
                    sb.append(' ');
                }
                // A null element appends as "null".
                sb.append(msgs[i]);
            }
        }
        android.util.Log.println(priority, tag, sb.toString());
    }
}
