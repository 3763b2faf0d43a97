package drawable;

/**
 * Base class that creates a float {@code animationFraction} property.
 */
public abstract class FractionAnimationAltBase extends IndeterminateAnimatorDelegate {
  /**
   * The two base classes differ only in the first AnimationFractionProperty argument, 13 here.
   */
  public static final int DEFAULT_VALUE = 0;

  static {
    // The property instance is created but not kept.
    new AnimationFractionProperty(13, Float.class, "animationFraction");
  }

  protected FractionAnimationAltBase() {
    super(null);
  }
}
