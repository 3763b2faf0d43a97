/*
 * Static wrapper around Handler.createAsync, a platform method available from API 28.
 */
package app.concurrency;

import android.os.Handler;
import android.os.Looper;

/** API 28 access to {@link Handler#createAsync}. */
public final class HandlerApi28 {
    /**
     * Private because the class only holds its static method.
     */
    private HandlerApi28() {
    }

    public static Handler createAsync(Looper looper) {
        return Handler.createAsync(looper);
    }
}
