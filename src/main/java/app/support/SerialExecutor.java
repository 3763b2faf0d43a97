/*
 * Runs submitted tasks one after another on a delegate executor by queueing them in tasks and
 * scheduling a single drainRunnable worker. state and sequence, guarded by the tasks monitor,
 * decide whether a submission only queues or also hands the worker to the delegate: in states 3
 * and 4 it just queues, in any other state it also schedules. If the delegate refuses the worker,
 * the queued entry is withdrawn and the refusal propagates, unless the entry had already left the
 * queue.
 */
package app.support;

import queue.QueuedTask;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class SerialExecutor implements Executor {

    public final ArrayDeque tasks = new ArrayDeque();

    public final Executor delegate;

    public int state = 1;


    public long sequence = 0;

    public SerialExecutor(Executor delegate) {
        // getClass() on a null delegate throws NullPointerException at construction.
        delegate.getClass();
        this.delegate = delegate;
    }

    @Override
    public final void execute(Runnable task) {
        try {
            task.getClass();
            QueuedTask queuedTask;
            long seq;
            synchronized (this.tasks) {
                int i = this.state;
                if (i != 4) {
                    // Other states wrap the task in a QueuedTask, set state 2 and submit the
                    // worker after the lock is released.
                    if (i != 3) {
                        seq = this.sequence;
                        QueuedTask newTask = new QueuedTask(this, 2, task);
                        this.tasks.add(newTask);
                        this.state = 2;
                        queuedTask = newTask;
                    } else {
                        tasks.add(task);
                        return;
                    }
                } else {
                    tasks.add(task);
                    return;
                }
            }
            try {
                Executor executor = this.delegate;
                executor.execute(this.drainRunnable);
            } catch (RuntimeException e) {
                Throwable thrown = e;
                synchronized (this.tasks) {
                    int i2 = this.state;
                    boolean removed = true;
                    if (i2 != 1 && i2 != 2 || !this.tasks.removeLastOccurrence(queuedTask)) {
                        removed = false;
                    }
                    // A RejectedExecutionException is swallowed only when the entry could not be
                    // removed, meaning it already left the queue; other failures, and a rejection
                    // whose task was withdrawn, reach the caller.
                    if (!(thrown instanceof RejectedExecutionException) || removed) {
                        throw thrown;
                    }
                }
                return;
            } catch (Error e) {
                Throwable thrown = e;
                // An Error is never a RejectedExecutionException, so it always propagates after
                // the removal attempt.
                synchronized (this.tasks) {
                    int i2 = this.state;
                    boolean removed = true;
                    if (i2 != 1 && i2 != 2 || !this.tasks.removeLastOccurrence(queuedTask)) {
                        removed = false;
                    }
                    if (!(thrown instanceof RejectedExecutionException) || removed) {
                        throw thrown;
                    }
                }
                return;
            }
            if (this.state != 2) {
                return;
            }
            synchronized (this.tasks) {
                // Moves 2 to 3 only if sequence still matches the value read when the task was
                // queued.
                if (this.sequence == seq && this.state == 2) {
                    this.state = 3;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final QueueWorker drainRunnable = new QueueWorker(this);

    /**
     * Throws any Throwable unchecked, so the outer catch rethrows it unchanged.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable cause) throws T {
        throw (T) cause;
    }
}
