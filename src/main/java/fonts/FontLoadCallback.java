package fonts;

import androidx.core.content.res.ResourcesCompat;

/** core's {@link ResourcesCompat.FontCallback} under the name the decompiled files use. */
public abstract class FontLoadCallback extends ResourcesCompat.FontCallback {
}
