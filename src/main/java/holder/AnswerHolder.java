package holder;

/** kotlin.jvm.internal.Ref.BooleanRef under the decompiled name: whether a page dialog was answered. */
public final class AnswerHolder {
    public boolean value;
}
