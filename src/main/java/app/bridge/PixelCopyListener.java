package app.bridge;

import android.view.PixelCopy;

import java.util.concurrent.CountDownLatch;

import kotlin.jvm.internal.Ref;

/** Stores PixelCopy's result code for the waiting capture and releases its latch. */
public final class PixelCopyListener implements PixelCopy.OnPixelCopyFinishedListener {
    public final Ref.IntRef result;
    public final CountDownLatch latch;

    public PixelCopyListener(Ref.IntRef result, CountDownLatch latch) {
        this.result = result;
        this.latch = latch;
    }

    @Override
    public void onPixelCopyFinished(int copyResult) {
        result.element = copyResult;
        latch.countDown();
    }
}
