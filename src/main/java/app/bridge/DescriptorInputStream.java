package app.bridge;

import android.content.res.AssetFileDescriptor;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads {@code in} and, when closed, also closes the asset file descriptor it was opened from, so
 * the descriptor lives exactly as long as the WebView reads the response body.
 */
public final class DescriptorInputStream extends FilterInputStream {
    public final AssetFileDescriptor descriptor;

    public DescriptorInputStream(AssetFileDescriptor descriptor, InputStream in) {
        super(in);
        this.descriptor = descriptor;
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            descriptor.close();
        }
    }
}
