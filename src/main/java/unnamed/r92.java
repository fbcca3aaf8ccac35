package unnamed;

import android.util.Log;

/** The app's logger under its short name: {@link #a} logs at debug level, {@link #b} an error. */
public final class r92 {
    public static final r92 a = new r92();

    private r92() {
    }

    public void a(String tag, String message) {
        Log.d(tag, message);
    }

    public void b(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
