package camera.compat;

import android.hardware.camera2.params.OutputConfiguration;

/** Platform configuration plus the dynamic range profile kept beside it on API 28 to 32. */
public final class Api28OutputConfigurationHolder {
    public final OutputConfiguration configuration;
    public long dynamicRangeProfile;

    public Api28OutputConfigurationHolder(OutputConfiguration configuration) {
        this.configuration = configuration;
    }
}
