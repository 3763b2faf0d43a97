package i;

/** Base of the indeterminate progress animator delegates (material, R8 name). */
public abstract class d_2 {
    protected d_2(Object indicator) {
    }
}
