package unnamed;

import kotlin.text.StringsKt;

/**
 * Kotlin's replace of every occurrence under its short name; defaults bit 4 gives ignoreCase false.
 */
public final class rl3 {
    private rl3() {
    }

    public static String K(String text, String oldValue, String newValue, boolean ignoreCase, int defaults, Object unused) {
        return StringsKt.replace(text, oldValue, newValue, (defaults & 4) == 0 && ignoreCase);
    }
}
