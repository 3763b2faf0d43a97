package app.bridge;

import java.io.FilterInputStream;
import java.io.InputStream;

import com.google.common.io.ByteStreams;

/** A stream that ends after {@code limit} bytes of {@code in}: guava's ByteStreams.limit. */
public final class BoundedInputStream extends FilterInputStream {
    public BoundedInputStream(InputStream in, long limit) {
        super(ByteStreams.limit(in, limit));
    }
}
