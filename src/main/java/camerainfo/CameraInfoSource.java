/*
 * Immutable pair of an int kind and a camera's CameraCharacteristics, both set once in the
 * constructor.
 */
package camerainfo;

import android.hardware.camera2.CameraCharacteristics;

/** Reads a camera's characteristics. */
public final class CameraInfoSource {
    public final int kind;
    public final CameraCharacteristics lookup;

    public CameraInfoSource(int kind, CameraCharacteristics lookup) {
        this.kind = kind;
        this.lookup = lookup;
    }
}
