package math;

import kotlin.ranges.RangesKt;

/** kotlin.ranges' coerce functions under the decompiled name. */
public final class Ranges {
    private Ranges() {}

    public static long coerceAtLeast(long value, long min) { return RangesKt.coerceAtLeast(value, min); }

    public static int coerceIn(int value, int min, int max) { return RangesKt.coerceIn(value, min, max); }

    public static float coerceIn(float value, float min, float max) { return RangesKt.coerceIn(value, min, max); }
}
