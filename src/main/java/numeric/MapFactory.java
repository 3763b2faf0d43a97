package numeric;

import kotlin.ranges.RangesKt;

/** kotlin.ranges' coerceAtLeast under the decompiled name. */
public final class MapFactory {
    private MapFactory() {}

    public static long atLeast(long value, long minimum) { return RangesKt.coerceAtLeast(value, minimum); }
}
