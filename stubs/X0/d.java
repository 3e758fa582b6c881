package X0;

import kotlin.jvm.internal.Intrinsics;

/** Stand-in for shrunk Kotlin null checks: each method hands on to kotlin.jvm.internal.Intrinsics. */
public final class d {
    public static void d(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static void e(Object value, String paramName) {
        Intrinsics.checkNotNullParameter(value, paramName);
    }

    public static void g(String propertyName) {
        Intrinsics.throwUninitializedPropertyAccessException(propertyName);
    }
}
