package camera.compat;

import android.hardware.camera2.params.DynamicRangeProfiles;

import androidx.camera.camera2.internal.compat.params.DynamicRangeConversions;
import androidx.camera.core.DynamicRange;

import java.util.HashMap;
import java.util.Map;

/** Profile to dynamic range conversions, taken from camera2's {@link DynamicRangeConversions}. */
public final class DynamicRangeMapping {
    public static final Map<Long, DynamicRange> RANGES = new HashMap<>();

    static {
        // The platform profile constants are single bits from 0x1 to 0x800.
        for (long profile = 1L; profile <= 0x800L; profile <<= 1) {
            DynamicRange range = DynamicRangeConversions.profileToDynamicRange(profile);
            if (range != null) RANGES.put(profile, range);
        }
    }

    private DynamicRangeMapping() {
    }

    public static Long toProfile(DynamicRange dynamicRange, DynamicRangeProfiles profiles) {
        return DynamicRangeConversions.dynamicRangeToFirstSupportedProfile(dynamicRange, profiles);
    }
}
