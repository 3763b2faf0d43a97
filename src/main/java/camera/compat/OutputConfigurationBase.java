package camera.compat;

import android.hardware.camera2.params.OutputConfiguration;
import android.view.Surface;

/** Shared part of the pre-API-33 output configuration access (getSurface from the platform object). */
public abstract class OutputConfigurationBase extends OutputConfigurationImpl {
    public OutputConfigurationBase(Object configuration) {
        super(configuration);
    }

    @Override
    public Surface getSurface() {
        return ((OutputConfiguration) getConfiguration()).getSurface();
    }
}
