package j;

/** The float "animationFraction" property of the animator delegates (R8-merged, with a kind number). */
public final class a3_2 {
    public final int kind;

    public a3_2(int kind, Class<?> valueType, String name) {
        this.kind = kind;
    }
}
