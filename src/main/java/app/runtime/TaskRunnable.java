/*
 * Runs the copy on a worker thread and shares state with LiveRecorder in both directions. Its
 * recording flag is read between chunks to stop the copy and cleared when the run ends. Its
 * lastError receives the text of any failure.
 */
package app.runtime;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import app.bridge.LiveRecorder;
import app.proxy.HttpClients;

/**
 * Worker thread body, by mode; only mode 7 is used: the live recording. It copies the live
 * stream at url into the MediaStore entry uri while the recorder's flag stays set, then clears
 * the entry's is_pending (API 29+) and the flag. A failure is kept in lastError, and an entry
 * that got no bytes is deleted.
 */
public final class TaskRunnable implements Runnable {
    public final LiveRecorder recorder;
    public final String url;
    public final ContentResolver resolver;
    public final Uri uri;
    public final int mode;

    public TaskRunnable(LiveRecorder recorder, String url, ContentResolver resolver, Uri uri, int mode) {
        this.recorder = recorder;
        this.url = url;
        this.resolver = resolver;
        this.uri = uri;
        this.mode = mode;
    }

    @Override
    public void run() {
        // Any other mode returns without doing anything.
        if (mode == 7) {
            record();
        }
    }

    private void record() {
        LiveRecorder r = recorder;
        long written = 0L;
        boolean deleted = false;
        try {
            Request request = new Request.Builder().url(url).get().header("Accept", "*/*").build();
            // The response is closed by try-with-resources even when the loop stops early on a
            // cleared flag.
            try (Response response = HttpClients.clientFor(url, 20000L, 300000L, 45000L, false, true)
                    .newCall(request).execute()) {
                ResponseBody body = response.body();
                // A non-2xx status or missing body becomes an IOException, so the catch records it
                // like any other failure.
                if (!response.isSuccessful() || body == null) {
                    throw new IOException("HTTP " + response.code());
                }
                try (InputStream in = body.byteStream(); OutputStream out = resolver.openOutputStream(uri)) {
                    // openOutputStream can return null, which is treated as a write failure.
                    if (out == null) {
                        throw new IOException("无法写入录像文件");
                    }
                    byte[] buffer = new byte[32768];
                    // The flag is checked once per chunk. Clearing it stops the copy only after
                    // the current read returns, and a stalled read waits for the client's read
                    // timeout.
                    while (r.recording.get()) {
                        int n = in.read(buffer);
                        if (n < 0) {
                            break;
                        }
                        out.write(buffer, 0, n);
                        // Counted after each write so the catch can tell whether the entry
                        // received any bytes.
                        written += n;
                    }
                    out.flush();
                }
            }
        } catch (Exception e) {
            String message = e.getMessage();
            r.lastError = message != null ? message : e.getClass().getSimpleName();
            // Only an empty entry is deleted. For example, a failure after 65536 bytes keeps the
            // partial file, which is then finalised below.
            if (written == 0L) {
                try {
                    resolver.delete(uri, null, null);
                    deleted = true;
                } catch (Exception ignored) {
                }
            }
        } finally {
            // Skipped after a delete because the entry is gone. Below API 29 MediaStore has no
            // is_pending column.
            if (!deleted && Build.VERSION.SDK_INT >= 29) {
                ContentValues values = new ContentValues();
                values.put("is_pending", Integer.valueOf(0));
                try {
                    resolver.update(uri, values, null, null);
                } catch (Exception ignored) {
                }
            }
            // Cleared on success, failure and stop alike, so the recorder always sees the run as
            // finished.
            r.recording.set(false);
        }
    }
}
