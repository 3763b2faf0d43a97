package app.support;

/** The runnable a {@link SerialExecutor} hands its delegate to work off its queue; no app code runs one. */
public final class QueueWorker implements Runnable {
    public final SerialExecutor executor;

    public QueueWorker(SerialExecutor executor) {
        this.executor = executor;
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException("QueueWorker");
    }
}
