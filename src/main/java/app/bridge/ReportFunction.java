/*
 * Adapts the report(long, long) method of a ProgressReporter into a two-argument Kotlin function,
 * with the reporter as the bound receiver.
 */
package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class ReportFunction extends FunctionReferenceImpl implements Function2 {
    public final int kind;

    public ReportFunction(int i, ProgressReporter progressReporter) {
        super(2, progressReporter, ProgressReporter.class, "report", "report(JJ)V", 0);
        this.kind = i;
    }

    @Override
    public final Object invoke(Object p0, Object p1) {
        // Both arguments may be any Number and are unboxed to long before the call.
        long longValue = ((Number) p0).longValue();
        long longValue2 = ((Number) p1).longValue();
        Unit unit = Unit.INSTANCE;
        Object obj = this.receiver;
        // Every kind takes the same branch, so kind does not change what is called or what is
        // returned.
        switch (this.kind) {
            case 0:
                ((ProgressReporter) obj).report(longValue, longValue2);
                return unit;
            default:
                ((ProgressReporter) obj).report(longValue, longValue2);
                return unit;
        }
    }
}
