/*
 * Posts tasks to the main looper through a Handler that is created lazily, once, under a lock with
 * double-checked locking on a volatile field. On API 28 and later the handler is made with
 * createAsync. Older versions try the hidden asynchronous constructor and fall back to a plain
 * Handler.
 */
package app.concurrency;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Executors;

import app.support.AppUtils;

public final class MainThreadPoster {
    public final Object lock = new Object();

    public volatile Handler mainHandler;

    public MainThreadPoster() {
        Executors.newFixedThreadPool(4, new WorkerThreadFactory());
    }

    public static Handler createHandler(Looper looper) {
        if (Build.VERSION.SDK_INT >= 28) {
            return HandlerApi28.createAsync(looper);
        }
        // 低版本通过隐藏构造函数创建异步 Handler，失败时退回普通 Handler
        try {
            // The final true argument asks for asynchronous messages. If the constructor itself
            // throws, a plain handler is returned right away; reflective lookup or access failures
            // reach the same fallback below.
            return Handler.class
                    .getDeclaredConstructor(Looper.class, Handler.Callback.class, Boolean.TYPE)
                    .newInstance(looper, null, true);
        } catch (IllegalAccessException | InstantiationException | NoSuchMethodException ignored) {
        } catch (InvocationTargetException e) {
            return new Handler(looper);
        }
        return new Handler(looper);
    }

    public final boolean runsOnMainThread() {
        // True only when the calling thread is the one that owns the main looper.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * 将任务投递到主线程执行。
     */
    public final void post(Runnable task) {
        // Only the first post pays for the lock and creates the handler; later posts use it
        // directly.
        if (mainHandler == null) {
            synchronized(lock) {
                if (mainHandler == null) {
                    mainHandler = createHandler(Looper.getMainLooper());
                }
            }
        }
        mainHandler.post(task);
    }
}
