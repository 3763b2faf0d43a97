package drawable;

/** The float "animationFraction" property of the animator delegates, with the kind number of its delegate. */
public final class AnimationFractionProperty {
    public final int kind;

    public AnimationFractionProperty(int kind, Class<?> valueType, String name) {
        this.kind = kind;
    }
}
