package app.support;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Shader;

/** A gradient, a colour state list or a plain colour, as core's ComplexColorCompat holds them. */
public final class ComplexColor {
    public final Shader shader;
    public final int color;
    public final ColorStateList colorStateList;

    public ComplexColor(Shader shader, int color, ColorStateList colorStateList) {
        this.shader = shader;
        this.color = color;
        this.colorStateList = colorStateList;
    }

    /** Inflates a complex colour resource (ComplexColorCompat.inflate, whose result has no public constructor here). */
    public static ComplexColor inflate(Resources resources, int resId, Resources.Theme theme) {
        throw new UnsupportedOperationException();
    }
}
