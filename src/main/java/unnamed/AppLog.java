package unnamed;

import android.util.Log;

/** The app's logger for an error or a warning with its throwable. */
public final class AppLog {
    private AppLog() {
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void w(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }
}
