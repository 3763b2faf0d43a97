package app.camera.preview;

import android.graphics.Rect;
import android.util.Rational;

/** Metering point factory of a {@link PreviewView}. */
public final class PreviewPointFactory {
    public Rational surfaceAspectRatio;
    public Rect sensorRect;
}
