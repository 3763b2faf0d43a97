/*
 * Runnable that reloads MainActivity's page by loading MainActivity.ENTRY_URL into its WebView.
 */
package app.bridge;

import com.velnenor.sentry.MainActivity;

/** Loads the page asset (mode 0) into MainActivity's WebView. */
public final class ReloadAssetsTask implements Runnable {
    public final MainActivity activity;
    public final int mode;

    public ReloadAssetsTask(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void run() {
        // mode is not checked here, so every instance loads the same URL.
        activity.webView.loadUrl(MainActivity.ENTRY_URL);
    }
}
