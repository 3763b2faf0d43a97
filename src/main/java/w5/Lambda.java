package w5;

/** kotlin.jvm.internal.Lambda under the decompiled name. */
public abstract class Lambda extends kotlin.jvm.internal.Lambda<Object> {
    public Lambda(int arity) { super(arity); }
}
