package camera.compat;

import android.hardware.camera2.params.DynamicRangeProfiles;

import java.util.Set;

import androidx.camera.core.DynamicRange;

/**
 * Describes which dynamic ranges a camera supports.
 */
public interface DynamicRangeSupport {

    /**
     * Returns the platform {@link DynamicRangeProfiles}, or {@code null} if there are none.
     */
    DynamicRangeProfiles getProfiles();

    /**
     * Get the supported dynamic ranges.
     *
     * @return The supported dynamic ranges.
     */
    Set<DynamicRange> getSupportedDynamicRanges();

    /**
     * Get the capture request constraints for a {@link DynamicRange}.
     *
     * @param dynamicRange The {@link DynamicRange} to check.
     * @return The DynamicRange constraints.
     */
    Set<DynamicRange> getRequestConstraints(DynamicRange dynamicRange);
}
