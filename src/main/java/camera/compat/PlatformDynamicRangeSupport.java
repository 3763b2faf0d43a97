/*
 * Answers dynamic range queries from a platform DynamicRangeProfiles object by translating between
 * its long profile constants and DynamicRange values through DynamicRangeMapping. Supported ranges
 * and capture request constraints both come back as read-only sets.
 */
package camera.compat;

import android.hardware.camera2.params.DynamicRangeProfiles;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import androidx.camera.core.DynamicRange;
import androidx.core.util.Preconditions;

/**
 * A {@link DynamicRangeSupport} implementation for platform API version 33 and above.
 */
public final class PlatformDynamicRangeSupport implements DynamicRangeSupport {

    public final DynamicRangeProfiles mProfiles;

    public PlatformDynamicRangeSupport(Object profiles) {
        // The argument is cast without a check, so anything other than a DynamicRangeProfiles
        // throws ClassCastException here.
        mProfiles = (DynamicRangeProfiles) profiles;
    }

    /**
     * Helper method to convert dynamic range profile constants to a set of dynamic ranges.
     */
    public static Set<DynamicRange> toDynamicRanges(Set<Long> dynamicRangeProfiles) {
        if (dynamicRangeProfiles.isEmpty()) {
            // Empty input returns the shared empty set rather than a new one.
            return Collections.emptySet();
        }
        Set<DynamicRange> dynamicRanges = new HashSet<>(dynamicRangeProfiles.size());
        for (long dynamicRangeProfile : dynamicRangeProfiles) {
            DynamicRange dynamicRange = DynamicRangeMapping.RANGES.get(dynamicRangeProfile);
            // A profile with no mapping fails the whole conversion with NullPointerException
            // instead of being skipped.
            Preconditions.checkNotNull(dynamicRange, "Dynamic range profile cannot be converted "
                    + "to a DynamicRange object: " + dynamicRangeProfile);
            dynamicRanges.add(dynamicRange);
        }
        return Collections.unmodifiableSet(dynamicRanges);
    }

    @Override
    public DynamicRangeProfiles getProfiles() {
        return mProfiles;
    }

    @Override
    public Set<DynamicRange> getSupportedDynamicRanges() {
        return toDynamicRanges(mProfiles.getSupportedProfiles());
    }

    @Override
    public Set<DynamicRange> getRequestConstraints(DynamicRange dynamicRange) {
        Long dynamicRangeProfile = DynamicRangeMapping.toProfile(dynamicRange, mProfiles);
        // A range the mapping cannot turn into a profile for these profiles throws
        // IllegalArgumentException before the platform is asked.
        Preconditions.checkArgument(dynamicRangeProfile != null,
                        "DynamicRange is not supported: " + dynamicRange);
        Set<Long> dynamicRanges = mProfiles.getProfileCaptureRequestConstraints(
                dynamicRangeProfile);
        return toDynamicRanges(dynamicRanges);
    }
}
