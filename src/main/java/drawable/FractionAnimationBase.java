package drawable;

import j.a3_2;

/**
 * Base class that creates a float {@code animationFraction} property.
 */
public abstract class FractionAnimationBase extends i.d_2 {
  /**
   * The two base classes differ only in the first a3_2 argument, 12 here.
   */
  public static final int DEFAULT_VALUE = 0;

  static {
    // The property instance is created but not kept.
    new a3_2(12, Float.class, "animationFraction");
  }

  protected FractionAnimationBase() {
    super(null);
  }
}
