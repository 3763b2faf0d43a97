package app.bridge;

import j5.UnitValue;
import v5.TwoArgFunction;
import w5.Lambda;

public final class NoOpLongListener extends Lambda implements TwoArgFunction {
    public static final NoOpLongListener INSTANCE = new NoOpLongListener(2);
    public NoOpLongListener(int arity) { super(arity); }

    /**
     * Ignores both values. The casts still throw if either value is not a Number.
     */
    @Override
    public Object invoke(Object l1, Object l2) {
        ((Number) l1).longValue(); ((Number) l2).longValue();
        return UnitValue.INSTANCE;
    }
}
