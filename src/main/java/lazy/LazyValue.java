package lazy;

/** kotlin.Lazy under the decompiled name. */
public interface LazyValue extends kotlin.Lazy<Object> {
}
