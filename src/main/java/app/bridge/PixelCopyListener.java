package app.bridge;

import android.view.PixelCopy;

import java.util.concurrent.CountDownLatch;

import holder.ResultHolder;

/** Stores PixelCopy's result code for the waiting capture and releases its latch. */
public final class PixelCopyListener implements PixelCopy.OnPixelCopyFinishedListener {
    public final ResultHolder result;
    public final CountDownLatch latch;

    public PixelCopyListener(ResultHolder result, CountDownLatch latch) {
        this.result = result;
        this.latch = latch;
    }

    @Override
    public void onPixelCopyFinished(int copyResult) {
        result.value = copyResult;
        latch.countDown();
    }
}
