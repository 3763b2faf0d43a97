package v;

import kotlin.ranges.RangesKt;

/** kotlin.ranges' coerceIn under the decompiled name. */
public final class MapFactory {
    private MapFactory() {}

    public static float clamp(float value, float min, float max) { return RangesKt.coerceIn(value, min, max); }

    public static int clamp(int value, int min, int max) { return RangesKt.coerceIn(value, min, max); }
}
