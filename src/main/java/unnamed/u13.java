package unnamed;

import kotlin.text.Regex;

/** Kotlin's Regex under a short name: {@link #c} replaces every match. */
public final class u13 {
    private final Regex regex;

    public u13(String pattern) {
        regex = new Regex(pattern);
    }

    public String c(CharSequence input, String replacement) {
        return regex.replace(input, replacement);
    }
}
