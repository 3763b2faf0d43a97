package drawable;

/**
 * Base class that creates a float {@code animationFraction} property.
 */
public abstract class FractionAnimationBase extends IndeterminateAnimatorDelegate {
  /**
   * The two base classes differ only in the first AnimationFractionProperty argument, 12 here.
   */
  public static final int DEFAULT_VALUE = 0;

  static {
    // The property instance is created but not kept.
    new AnimationFractionProperty(12, Float.class, "animationFraction");
  }

  protected FractionAnimationBase() {
    super(null);
  }
}
