package viewcallbacks;

/**
 * The preview's surface callbacks in one class, told apart by kind: 3 receives transformation updates, 4 is told
 * when a surface is no longer in use.
 */
public final class SurfaceCallbacks {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    public SurfaceCallbacks(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }

    public void onSurfaceNotInUse() {
        throw new UnsupportedOperationException();
    }
}
