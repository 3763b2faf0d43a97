package camera.compat;

import android.hardware.camera2.params.OutputConfiguration;
import android.os.Build;
import android.view.Surface;

/**
 * Helper for {@link OutputConfiguration} class. This class is used for version compatibility.
 *
 * <p>Use {@link OutputConfigurationHolder} rather than {@link OutputConfiguration} to ensure
 * version compatibility.
 *
 * <p> This is a wrapper of {@link OutputConfigurationImpl}.
 */
public final class OutputConfigurationHolder {
    /**
     * Version-specific access object. Every operation, and equality, goes through it.
     */
    public final OutputConfigurationImpl impl;

    /**
     * Creates a new {@link OutputConfiguration} instance wrapper from the {@code surface} and
     * {@code surfaceGroupId}.
     *
     * @param surfaceGroupId A group ID for this output.  May be
     *                       {@link OutputConfiguration#SURFACE_GROUP_ID_NONE}
     *                       to indicate no group.
     * @param surface        A Surface for camera to output to.
     */
    public OutputConfigurationHolder(int surfaceGroupId, Surface surface) {
        // The access class is picked from the running SDK. From 33 up it works on the platform
        // object directly; 28 to 32 and older keep some values in a holder object around the
        // platform configuration.
        final int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= 33) {
            final OutputConfiguration configuration =
                    new OutputConfiguration(surfaceGroupId, surface);
            impl = new Api33OutputConfigurationImpl(configuration);
        } else if (sdkVersion >= 28) {
            final OutputConfiguration configuration =
                    new OutputConfiguration(surfaceGroupId, surface);
            Api28OutputConfigurationHolder holder =
                    new Api28OutputConfigurationHolder(configuration);
            impl = new Api28OutputConfigurationImpl(holder);
        } else {
            final OutputConfiguration configuration =
                    new OutputConfiguration(surfaceGroupId, surface);
            LegacyOutputConfigurationHolder holder =
                    new LegacyOutputConfigurationHolder(configuration);
            impl = new LegacyOutputConfigurationImpl(holder);
        }
    }

    /**
     * Creates a new {@link OutputConfigurationHolder} from {@link OutputConfiguration}.
     *
     * @param outputConfiguration A {@link OutputConfiguration} instance to create the holder.
     */
    public OutputConfigurationHolder(OutputConfiguration outputConfiguration) {
        // The access class is picked from the running SDK, as in the constructor above.
        final int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= 33) {
            impl = new Api33OutputConfigurationImpl(outputConfiguration);
        } else if (sdkVersion >= 28) {
            impl = new Api28OutputConfigurationImpl(new Api28OutputConfigurationHolder(outputConfiguration));
        } else {
            impl = new LegacyOutputConfigurationImpl(new LegacyOutputConfigurationHolder(outputConfiguration));
        }
    }

    /**
     * Takes an access object built elsewhere, as PlatformSessionConfiguration does.
     */
    public OutputConfigurationHolder(LegacyOutputConfigurationImpl impl) {
        this.impl = impl;
    }

    /**
     * Two holders are equal when their access objects wrap equal configuration objects.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof OutputConfigurationHolder)) {
            return false;
        }
        OutputConfigurationHolder otherHolder =
                (OutputConfigurationHolder) obj;
        OutputConfigurationImpl otherConfig = otherHolder.impl;
        return impl.equals(otherConfig);
    }

    @Override
    public int hashCode() {
        return impl.hashCode();
    }
}
