package util;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.math.MathKt;

import lazy.LazyValue;

/** kotlin.LazyKt.lazy and kotlin.math rounding under the decompiled names. */
public final class KotlinUtils {
    private KotlinUtils() {}

    public static LazyValue lazy(Function0<?> initializer) {
        Lazy<?> lazy = LazyKt.lazy(initializer);
        return new LazyValue() {
            @Override public Object getValue() { return lazy.getValue(); }
            @Override public boolean isInitialized() { return lazy.isInitialized(); }
        };
    }

    public static int roundToInt(float value) { return MathKt.roundToInt(value); }
}
