package camera.compat;

import android.hardware.camera2.params.OutputConfiguration;

/** Platform configuration plus the dynamic range profile kept beside it on API 28 to 32. */
public final class Api28OutputConfigurationHolder {
    public final OutputConfiguration configuration;
    public long dynamicRangeProfile;

    public Api28OutputConfigurationHolder(OutputConfiguration configuration) {
        this.configuration = configuration;
    }

    /** Equal when wrapping an equal platform configuration with the same values beside it. */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Api28OutputConfigurationHolder)) {
            return false;
        }
        Api28OutputConfigurationHolder other = (Api28OutputConfigurationHolder) obj;
        return configuration.equals(other.configuration) && dynamicRangeProfile == other.dynamicRangeProfile;
    }

    @Override
    public int hashCode() {
        return configuration.hashCode();
    }
}
