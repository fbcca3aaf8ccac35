package unnamed;

import kotlin.text.StringsKt;

/**
 * Kotlin's string search and trim under their short names. The trailing int is the bit mask of
 * Kotlin's default arguments: 2 gives startIndex its default, 4 gives ignoreCase false.
 */
public final class ul3 {
    private ul3() {
    }

    /** First index of a char. */
    public static int d0(CharSequence text, char c, int startIndex, boolean ignoreCase, int defaults, Object unused) {
        return StringsKt.indexOf(text, c, (defaults & 2) != 0 ? 0 : startIndex, (defaults & 4) == 0 && ignoreCase);
    }

    /** First index of a string. */
    public static int e0(CharSequence text, String s, int startIndex, boolean ignoreCase, int defaults, Object unused) {
        return StringsKt.indexOf(text, s, (defaults & 2) != 0 ? 0 : startIndex, (defaults & 4) == 0 && ignoreCase);
    }

    /** Last index of a string; its default start is the end of the text. */
    public static int k0(CharSequence text, String s, int startIndex, boolean ignoreCase, int defaults, Object unused) {
        return StringsKt.lastIndexOf(text, s, (defaults & 2) != 0 ? StringsKt.getLastIndex(text) : startIndex,
                (defaults & 4) == 0 && ignoreCase);
    }

    public static CharSequence W0(CharSequence text) {
        return StringsKt.trim(text);
    }
}
