package camera;

import androidx.camera.core.impl.utils.CameraOrientationUtil;

/** Small library helpers under the name the decompiled files use. */
public final class MapFactory {
    private MapFactory() {
    }

    public static int surfaceRotationToDegrees(int rotation) {
        return CameraOrientationUtil.surfaceRotationToDegrees(rotation);
    }

    public static int coerceIn(int value, int min, int max) {
        return kotlin.ranges.RangesKt.coerceIn(value, min, max);
    }
}
