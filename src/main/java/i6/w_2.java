package i6;

import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import okhttp3.OkHttpClient;

/**
 * okhttp3.OkHttpClient.Builder under its R8 name. The callers set its fields directly (x, y, z: connect, read and
 * write timeouts in ms; o: socket factory; C: route database, cleared when the socket factory changes); {@link #build}
 * hands the fields that were set on to a real builder.
 */
public final class w_2 {
    public int x = -1;
    public int y = -1;
    public int z = -1;
    public SocketFactory o;
    public Object C;

    public OkHttpClient.Builder build() {
        OkHttpClient.Builder b = new OkHttpClient.Builder();
        if (x >= 0) b.connectTimeout(x, TimeUnit.MILLISECONDS);
        if (y >= 0) b.readTimeout(y, TimeUnit.MILLISECONDS);
        if (z >= 0) b.writeTimeout(z, TimeUnit.MILLISECONDS);
        if (o != null) b.socketFactory(o);
        return b;
    }
}
