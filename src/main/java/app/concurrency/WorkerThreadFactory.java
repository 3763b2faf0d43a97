/*
 * Thread factory that hands each thread's creation to Executors.defaultThreadFactory.
 */
package app.concurrency;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** Thread factory of MainThreadPoster's worker pool. */
public final class WorkerThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable runnable) {
        // A new default factory is made per call, so each thread is named pool-N-thread-1.
        return Executors.defaultThreadFactory().newThread(runnable);
    }
}
