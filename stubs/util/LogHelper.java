// Stand-in for the outside logging helper that CallbackDispatcher.uploadEvents calls.
package util;

import android.util.Log;

public final class LogHelper {
    private LogHelper() {
    }

    /** A log tag for the name, cut to the 23 characters that Android accepts. */
    public static String tag(String name) {
        return name.length() <= 23 ? name : name.substring(0, 23);
    }

    public static void debug(String name, String format, Object arg) {
        String tag = tag(name);
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, String.format(format, arg));
        }
    }

    public static void error(String name, String message, Throwable error) {
        String tag = tag(name);
        if (Log.isLoggable(tag, Log.ERROR)) {
            Log.e(tag, message, error);
        }
    }
}
