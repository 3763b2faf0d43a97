package drawable;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

/** {@link DrawableCompat} tint helpers under the name the decompiled files use. */
public final class DrawableTints {
    private DrawableTints() {
    }

    public static void setTintMode(Drawable drawable, PorterDuff.Mode mode) {
        DrawableCompat.setTintMode(drawable, mode);
    }
}
