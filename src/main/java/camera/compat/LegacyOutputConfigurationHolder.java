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

    /** Equal when wrapping an equal platform configuration with the same values beside it. */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LegacyOutputConfigurationHolder)) {
            return false;
        }
        LegacyOutputConfigurationHolder other = (LegacyOutputConfigurationHolder) obj;
        return configuration.equals(other.configuration) && java.util.Objects.equals(physicalCameraId, other.physicalCameraId)
                && dynamicRangeProfile == other.dynamicRangeProfile;
    }

    @Override
    public int hashCode() {
        return configuration.hashCode();
    }
}
