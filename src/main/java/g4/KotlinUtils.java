package g4;

import kotlin.math.MathKt;

/** kotlin.math rounding under the decompiled name. */
public final class KotlinUtils {
    private KotlinUtils() {}

    public static int roundToInt(double value) { return MathKt.roundToInt(value); }
}
