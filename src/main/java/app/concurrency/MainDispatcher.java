/*
 * Lazily created singleton kept in a volatile field with double-checked locking. Its post forwards
 * each task to a single MainThreadPoster, which posts it to the main looper.
 */
package app.concurrency;

import app.support.AppUtils;

/**
 * 单例，把任务交给 {@link MainThreadPoster} 投递到主线程。
 */
public final class MainDispatcher {
    public static volatile MainDispatcher instance2;

    public final MainThreadPoster looperDispatcher = new MainThreadPoster();

    public static MainDispatcher getInstance() {
        // The fast path skips the lock once the instance exists; the second check inside the lock
        // stops two threads from creating two instances.
        if (instance2 != null) return instance2;
        synchronized (MainDispatcher.class) {
            if (instance2 == null) {
                instance2 = new MainDispatcher();
            }
        }
        return instance2;
    }

    /**
     * 将任务投递到主线程执行。
     */
    public final void post(Runnable task) {
        looperDispatcher.post(task);
    }
}
