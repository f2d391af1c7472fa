/*
 * Thin wrappers over android.util.Log: most messages go under one fixed tag, events under that tag
 * plus "Event", and errors under the caller's tag.
 */
package logging;

import android.util.Log;

/**
 * The app's log.
 */
public class Logger {
    private static final String TAG = "EmaApp";

    public static void error(Throwable error, String tag) {
        // A throwable without a message is logged as the text "null".
        Log.e(tag, String.valueOf(error.getMessage()), error);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void log(Object message) {
        Log.i(TAG, String.valueOf(message));
    }

    /** A user action, for the usage record. */
    public static void logEvent(String event) {
        Log.i(TAG + "Event", event);
    }
}
