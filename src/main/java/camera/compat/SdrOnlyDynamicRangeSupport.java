/*
 * Reports SDR as the only dynamic range and has no platform profiles to offer; one shared instance
 * is kept in INSTANCE.
 */
package camera.compat;

import android.hardware.camera2.params.DynamicRangeProfiles;

import support.InstanceHolder;

import java.util.Collections;
import java.util.Set;

import androidx.camera.core.DynamicRange;
import androidx.core.util.Preconditions;

/**
 * Dynamic range support that only offers SDR, used below API 33.
 */
public final class SdrOnlyDynamicRangeSupport implements DynamicRangeSupport {
    /**
     * Built once and shared by every query; the singleton set cannot be modified by callers.
     */
    public static final Set<DynamicRange> SDR_SET =
            Collections.singleton(DynamicRange.SDR);
    public static final InstanceHolder INSTANCE = new InstanceHolder(7, new SdrOnlyDynamicRangeSupport());
    public SdrOnlyDynamicRangeSupport() {
    }

    @Override
    public DynamicRangeProfiles getProfiles() {
        return null;
    }

    @Override
    public Set<DynamicRange> getSupportedDynamicRanges() {
        return SDR_SET;
    }

    /**
     * Only {@link DynamicRange#SDR} is accepted; the constraints are always the SDR set.
     */
    @Override
    public Set<DynamicRange> getRequestConstraints(DynamicRange dynamicRange) {
        // Any other range, null included, throws IllegalArgumentException; SDR is the receiver of
        // equals, so a null argument fails the check rather than raising NullPointerException.
        Preconditions.checkArgument(DynamicRange.SDR.equals(dynamicRange),
                "DynamicRange is not supported: " + dynamicRange);
        return SDR_SET;
    }
}
