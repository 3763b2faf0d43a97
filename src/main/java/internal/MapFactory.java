package internal;

import android.content.Context;
import android.util.TypedValue;

import com.google.android.material.resources.MaterialAttributes;

/** Library helpers under the name the decompiled files use. */
public final class MapFactory {
    private MapFactory() {
    }

    /** guava's package-private {@code Hashing.smearedHash}; no public counterpart. */
    public static int smearedHash(Object o) {
        throw new UnsupportedOperationException();
    }

    public static TypedValue resolveTypedValue(Context context, int attributeResId) {
        return MaterialAttributes.resolve(context, attributeResId);
    }
}
