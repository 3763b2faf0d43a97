package support;

/** A shared instance together with the kind number it was registered under. */
public final class InstanceHolder {
    public final int kind;
    public final Object instance;

    public InstanceHolder(int kind, Object instance) {
        this.kind = kind;
        this.instance = instance;
    }
}
