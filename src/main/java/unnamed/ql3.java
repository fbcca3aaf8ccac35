package unnamed;

import kotlin.text.StringsKt;

/** Kotlin's toIntOrNull under its short name. */
public final class ql3 {
    private ql3() {
    }

    public static Integer s(String text) {
        return StringsKt.toIntOrNull(text);
    }
}
