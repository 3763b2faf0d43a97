package drawable;

/** Base of the indeterminate progress animator delegates (material's IndeterminateAnimatorDelegate). */
public abstract class IndeterminateAnimatorDelegate {
    protected IndeterminateAnimatorDelegate(Object indicator) {
    }
}
