package androidx.activity;

/**
 * R8-merged Runnable lambdas, told apart by kind: 6 is SerialExecutor's queue worker (a camera-core
 * internal no app code reaches). PlayerScreen's progress tick (first kind 12) is PlayerTask mode 1.
 */
public final class h_2 implements Runnable {
    public final int kind;
    public final Object target;

    public h_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            default:
                throw new UnsupportedOperationException("h_2 kind " + kind);
        }
    }
}
