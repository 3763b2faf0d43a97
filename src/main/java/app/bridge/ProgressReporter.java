/*
 * Throttles a two-argument listener that receives a position and a duration in milliseconds.
 */
package app.bridge;

import kotlin.ranges.RangesKt;
import kotlin.jvm.functions.Function2;

/** Throttled progress reporter. */
public final class ProgressReporter {
    public long positionMs;
    public long lastReportTime;
    public final Function2 listener;
    public int lastPercent;

    public ProgressReporter(Function2 listener) {
        this.listener = listener;
        this.lastPercent = -1;
    }

    public final void report(long positionMs, long durationMs) {
        this.positionMs = positionMs;
        long now = System.currentTimeMillis();
        // Percent is 100 × position / duration, clamped to 0..100, or -1 when the duration is not
        // positive; 4500 of 10000 gives 45.
        int percent = durationMs > 0
                ? RangesKt.coerceIn((int) (100L * positionMs / durationMs), 0, 100)
                : -1;
        // A call is dropped only if it comes within 180 ms and the percent is unchanged, so a
        // percent change reports at once. The first call passes because lastReportTime starts at
        // 0.
        if (now - lastReportTime < 180L && percent == lastPercent) return;
        lastReportTime = now;
        lastPercent = percent;
        listener.invoke(positionMs, durationMs);
    }
}
