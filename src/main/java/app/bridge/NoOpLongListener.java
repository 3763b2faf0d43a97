/*
 * Two-argument Kotlin function that unboxes both arguments as longs, discards them and returns
 * Unit; a non-Number argument throws ClassCastException and a null one NullPointerException.
 */
package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

public final class NoOpLongListener extends Lambda<Object> implements Function2<Object, Object, Object> {
    public static final NoOpLongListener INSTANCE = new NoOpLongListener(2);
    public NoOpLongListener(int arity) { super(arity); }

    @Override
    public Object invoke(Object l1, Object l2) {
        ((Number) l1).longValue(); ((Number) l2).longValue();
        return Unit.INSTANCE;
    }
}
