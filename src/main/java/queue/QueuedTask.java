package queue;

import app.support.SerialExecutor;

/** A task queued on a {@link SerialExecutor}; running it runs the task. */
public final class QueuedTask implements Runnable {
    public final SerialExecutor executor;
    public final int kind;
    public final Runnable task;

    public QueuedTask(SerialExecutor executor, int kind, Runnable task) {
        this.executor = executor;
        this.kind = kind;
        this.task = task;
    }

    @Override
    public void run() {
        task.run();
    }
}
