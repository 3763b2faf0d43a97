package g4;

import java.io.Closeable;
import java.util.List;

import com.google.zxing.common.detector.MathUtils;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;

/** An R8-merged helper class: kotlin's closeFinally and listOf, and zxing's MathUtils.round and distance. */
public final class a_2 {
    private a_2() {}

    public static void h(Closeable c, Throwable cause) { CloseableKt.closeFinally(c, cause); }

    @SafeVarargs
    public static <T> List<T> H(T... items) { return CollectionsKt.listOf(items); }

    public static int S(float f) { return MathUtils.round(f); }

    public static float p(float x1, float y1, float x2, float y2) { return MathUtils.distance(x1, y1, x2, y2); }
}
