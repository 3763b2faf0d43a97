/*
 * Keeps the platform OutputConfiguration inside a LegacyOutputConfigurationHolder; surface calls
 * go to that configuration, while the physical camera id and dynamic range profile are only stored
 * on holder fields.
 */
package camera.compat;

import android.hardware.camera2.params.OutputConfiguration;
import android.view.Surface;

import androidx.core.util.Preconditions;

/**
 * Output configuration access that keeps the physical camera id and the dynamic range profile
 * in a {@link LegacyOutputConfigurationHolder}.
 */
public class LegacyOutputConfigurationImpl extends OutputConfigurationBase {

    /**
     * Create an OutputConfiguration for camera-compatibility library
     */
    public LegacyOutputConfigurationImpl(Object configuration) {
        super(configuration);
    }

    /**
     * Goes through getConfiguration, so subclasses that wrap the configuration differently reach
     * it through their own override.
     */
    @Override
    public final void addSurface(Surface surface) {
        ((OutputConfiguration) getConfiguration()).addSurface(surface);
    }

    @Override
    public final void enableSurfaceSharing() {
        ((OutputConfiguration) getConfiguration()).enableSurfaceSharing();
    }

    @Override
    public void setPhysicalCameraId(String physicalCameraId) {
        ((LegacyOutputConfigurationHolder) config).physicalCameraId = physicalCameraId;
    }

    @Override
    public void setDynamicRangeProfile(long dynamicRangeProfile) {
        ((LegacyOutputConfigurationHolder) config).dynamicRangeProfile = dynamicRangeProfile;
    }

    @Override
    public String getPhysicalCameraId() {
        // Returns what setPhysicalCameraId stored, or the holder's initial value if it was never
        // set.
        return ((LegacyOutputConfigurationHolder) config).physicalCameraId;
    }

    @Override
    public Object getConfiguration() {
        final Object configuration = config;
        // Any other config type, including the Api28 holder, throws IllegalStateException here,
        // which is why the Api28 subclass overrides this method.
        Preconditions.checkState(configuration instanceof LegacyOutputConfigurationHolder);
        return ((LegacyOutputConfigurationHolder) configuration).configuration;
    }

}
