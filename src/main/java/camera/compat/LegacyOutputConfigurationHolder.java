package camera.compat;

import android.hardware.camera2.params.OutputConfiguration;

/** Platform configuration plus the values kept beside it below API 28. */
public final class LegacyOutputConfigurationHolder {
    public final OutputConfiguration configuration;
    public String physicalCameraId;
    public long dynamicRangeProfile;

    public LegacyOutputConfigurationHolder(OutputConfiguration configuration) {
        this.configuration = configuration;
    }
}
