package quirks;

import androidx.camera.camera2.internal.compat.quirk.DeviceQuirks;
import androidx.camera.core.impl.Quirk;

/** The device quirks camera2 knows of ({@link DeviceQuirks}). */
public final class KnownQuirks {
    public static final KnownQuirks registry = new KnownQuirks();

    public <T extends Quirk> T find(Class<T> quirkClass) {
        return DeviceQuirks.get(quirkClass);
    }
}
