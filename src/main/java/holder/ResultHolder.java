package holder;

/** kotlin.jvm.internal.Ref.IntRef under the decompiled name: one int shared with a callback. */
public final class ResultHolder {
    public volatile int value;
}
