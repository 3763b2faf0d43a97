package ranges;

import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

import progressions.IntProgression;

/** kotlin.ranges.RangesKt members under the decompiled name. */
public final class MapFactory {
    private MapFactory() {}

    public static int coerceIn(int value, int min, int max) { return RangesKt.coerceIn(value, min, max); }

    public static IntRange until(int from, int to) { return RangesKt.until(from, to); }

    public static IntProgression step(kotlin.ranges.IntProgression p, int step) { return new IntProgression(RangesKt.step(p, step)); }
}
