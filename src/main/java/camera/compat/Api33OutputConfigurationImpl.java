/*
 * Works on a platform OutputConfiguration held directly in config, with no holder, so the dynamic
 * range profile, stream use case and mirror mode go straight to the platform object.
 */
package camera.compat;

import android.hardware.camera2.params.OutputConfiguration;

import androidx.core.util.Preconditions;

/**
 * Output configuration access for API level 33 and above, working directly on an
 * {@link OutputConfiguration}.
 */
public final class Api33OutputConfigurationImpl extends Api28OutputConfigurationImpl {

    /**
     * Create an OutputConfiguration for camera-compatibility library
     */
    public Api33OutputConfigurationImpl(Object configuration) {
        super(configuration);
    }

    @Override
    public void setDynamicRangeProfile(long dynamicRangeProfile) {
        ((OutputConfiguration) getConfiguration()).setDynamicRangeProfile(dynamicRangeProfile);
    }

    @Override
    public Object getConfiguration() {
        // Throws IllegalStateException unless config is a bare OutputConfiguration, as
        // OutputConfigurationHolder supplies from SDK 33.
        Preconditions.checkState(config instanceof OutputConfiguration);
        return config;
    }

    @Override
    public void setStreamUseCase(long streamUseCase) {
        // A value of -1 is not passed on, so the platform keeps its current use case.
        if (streamUseCase != -1L) {
            ((OutputConfiguration) getConfiguration()).setStreamUseCase(streamUseCase);
        }
    }

    @Override
    public void setMirrorMode(int mirrorMode) {
        ((OutputConfiguration) getConfiguration()).setMirrorMode(mirrorMode);
    }

}
