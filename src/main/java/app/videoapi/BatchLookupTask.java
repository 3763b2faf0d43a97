package app.videoapi;

import java.util.concurrent.CountDownLatch;

/**
 * One task of VideoApiClient's batches. Mode 1 stores getVideoInfo(value), mode 2 queryTextValue(value) at
 * out[index]; a failure leaves null; the latch counts down always.
 */
public final class BatchLookupTask implements Runnable {
    private final Object[] out;
    private final int index;
    private final VideoApiClient client;
    private final String value;
    private final CountDownLatch latch;
    private final int mode;

    public BatchLookupTask(Object[] out, int index, VideoApiClient client, String value, CountDownLatch latch, int mode) {
        this.out = out;
        this.index = index;
        this.client = client;
        this.value = value;
        this.latch = latch;
        this.mode = mode;
    }

    @Override
    public void run() {
        try {
            out[index] = mode == 1 ? client.getVideoInfo(value) : client.queryTextValue(value);
        } catch (Exception ignored) {
            // the caller fills a default for a null entry
        } finally {
            latch.countDown();
        }
    }
}
