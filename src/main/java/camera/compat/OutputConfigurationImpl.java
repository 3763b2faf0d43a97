package camera.compat;

import android.view.Surface;

import java.util.Objects;

/**
 * Version dependent access to a wrapped output configuration object.
 */
public abstract class OutputConfigurationImpl {
    /**
     * Either a platform OutputConfiguration or a holder object around one, depending on the
     * subclass; getConfiguration unwraps it.
     */
    public final Object config;

    /**
     * Create an OutputConfiguration for camera-compatibility library
     */
    public OutputConfigurationImpl(Object configuration) {
        config = configuration;
    }

    /**
     * Return the configuration object.
     *
     * @return the configuration object.
     */
    public abstract Object getConfiguration();

    /**
     * Add a surface for this OutputConfigurationImpl.
     *
     * @param surface source surface to attach.
     */
    public abstract void addSurface(Surface surface);

    /**
     * Enable multiple surfaces sharing the same output configuration.
     */
    public abstract void enableSurfaceSharing();

    /**
     * Set physical camera id for this output configuration.
     *
     * @param physicalCameraId camera ID.
     */
    public abstract void setPhysicalCameraId(String physicalCameraId);

    /**
     * Set the dynamic range profile of this OutputConfigurationImpl.
     *
     * @param dynamicRangeProfile The dynamic range profile.
     */
    public abstract void setDynamicRangeProfile(long dynamicRangeProfile);

    /**
     * Set the stream use case of this OutputConfigurationImpl.
     *
     * @param streamUseCase The stream use case.
     */
    public void setStreamUseCase(long streamUseCase) {
        // No-Op for devices below API 33.
    }

    /**
     * Set the mirror mode for this OutputConfigurationImpl.
     *
     * @param mirrorMode The mirroring mode to be used with this output.
     */
    public void setMirrorMode(int mirrorMode) {
        // No-Op for devices below API 33
    }

    /**
     * Final, so every subclass hashes and compares by the wrapped object alone, which keeps equals
     * and hashCode consistent across versions.
     */
    @Override
    public final int hashCode() {
        return config.hashCode();
    }

    @Override
    public final boolean equals(final Object object) {
        if (!(object instanceof OutputConfigurationImpl)) {
            return false;
        }
        final OutputConfigurationImpl other = (OutputConfigurationImpl) object;
        // Objects.equals treats two null configurations as equal instead of throwing.
        return Objects.equals(config, other.config);
    }

    /**
     * Retrieve the physical camera Id.
     *
     * @return the physical camera Id string.
     */
    public abstract String getPhysicalCameraId();

    /**
     * Retrieve a surface associated with this OutputConfigurationImpl.
     */
    public abstract Surface getSurface();
}
