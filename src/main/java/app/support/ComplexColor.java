package androidx.recyclerview.widget;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Shader;

/** A gradient, a colour state list or a plain colour (core's ComplexColorCompat, R8 name). */
public final class s1_2 {
    public final Shader shader;
    public final int color;
    public final ColorStateList colorStateList;

    public s1_2(Shader shader, int color, ColorStateList colorStateList) {
        this.shader = shader;
        this.color = color;
        this.colorStateList = colorStateList;
    }

    /** Inflates a complex colour resource (ComplexColorCompat.inflate, whose result has no public constructor here). */
    public static s1_2 e(Resources resources, int resId, Resources.Theme theme) {
        throw new UnsupportedOperationException();
    }
}
