package k5;

import java.util.Map;

import kotlin.collections.MapsKt;

/** kotlin.collections.EmptyMap under its R8 name. */
public final class n_2 {
    private n_2() {}

    public static final Map<Object, Object> H = MapsKt.emptyMap();
}
