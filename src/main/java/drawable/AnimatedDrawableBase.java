package drawable;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

/**
 * An animatable {@link Drawable}.
 */
public abstract class AnimatedDrawableBase extends Drawable implements Animatable {
}
