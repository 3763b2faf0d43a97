package camera.compat;

import android.hardware.camera2.params.OutputConfiguration;

import androidx.core.util.Preconditions;

/**
 * Output configuration access for API level 28 and above; the dynamic range profile is kept in
 * an {@link Api28OutputConfigurationHolder}.
 */
public class Api28OutputConfigurationImpl extends LegacyOutputConfigurationImpl {

    /**
     * Create an OutputConfiguration for camera-compatibility library
     */
    public Api28OutputConfigurationImpl(Object configuration) {
        super(configuration);
    }

    /**
     * From API 28 the id goes to the platform configuration instead of a holder.
     */
    @Override
    public final void setPhysicalCameraId(String physicalCameraId) {
        ((OutputConfiguration) getConfiguration()).setPhysicalCameraId(physicalCameraId);
    }

    /**
     * Always null here, since the id set above is held only by the platform configuration.
     */
    @Override
    public final String getPhysicalCameraId() {
        return null;
    }

    /**
     * Below API 33 the profile is still kept on the holder.
     */
    @Override
    public void setDynamicRangeProfile(long dynamicRangeProfile) {
        ((Api28OutputConfigurationHolder) config).dynamicRangeProfile = dynamicRangeProfile;
    }

    @Override
    public Object getConfiguration() {
        Object configuration = config;
        // Requires an Api28OutputConfigurationHolder.
        Preconditions.checkState(configuration instanceof Api28OutputConfigurationHolder);
        return ((Api28OutputConfigurationHolder) configuration).configuration;
    }
}
