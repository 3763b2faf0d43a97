/*
 * Static adapters over TransformUtils that take arguments in the order the preview transform uses.
 */
package camerautil;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Size;

import androidx.camera.core.impl.utils.TransformUtils;

/** camera-core's {@link TransformUtils}, with the arguments in the order the preview transform passes them. */
public final class TransformMath {
    private TransformMath() {
    }

    public static boolean isAspectRatioMatching(Size size1, boolean isStrict, Size size2) {
        // Only the first size's flag comes from the caller; the second size's flag is always
        // false.
        return TransformUtils.isAspectRatioMatchingWithRoundingError(size1, isStrict, size2, false);
    }

    public static Matrix rectToRectMatrix(int rotationDegrees, RectF source, RectF target, boolean mirroring) {
        // Rotation moves from the first argument to the third; the matrix maps source onto target
        // with that rotation and optional mirroring.
        return TransformUtils.getRectToRect(source, target, rotationDegrees, mirroring);
    }

    public static boolean is90or270(int rotationDegrees) {
        return TransformUtils.is90or270(rotationDegrees);
    }
}
