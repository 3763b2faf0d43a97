/*
 * Runs each command at once on the calling thread, so any exception from the command reaches
 * whoever called execute.
 */
package app.concurrency;

import java.util.concurrent.Executor;

/**
 * 直接在调用线程中执行 Runnable 的 Executor 实现。
 */
public final class DirectExecutor implements Executor {
    public final int mode;

    public DirectExecutor(int mode) {
        this.mode = mode;
    }

    @Override
    public final void execute(Runnable command) {
        command.run();
    }
}
