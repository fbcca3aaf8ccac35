package unnamed;

import kotlin.jvm.internal.Intrinsics;

/**
 * Kotlin's null checks under their short name: {@link #f} for a parameter, {@link #e} for the
 * value of an expression.
 */
public final class qo1 {
    private qo1() {
    }

    public static void f(Object value, String paramName) {
        Intrinsics.checkNotNullParameter(value, paramName);
    }

    public static void e(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }
}
