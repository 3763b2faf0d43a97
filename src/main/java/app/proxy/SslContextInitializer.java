/*
 * Function0 that builds a TLS SSLContext whose only trust manager is a CustomTrustManager.
 * INSTANCE holds no state, and each invoke call builds a new context.
 */
package app.proxy;

import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import kotlin.jvm.functions.Function0;

/** Lazily builds HttpClients' TLS context: TLS with {@link CustomTrustManager}. */
public final class SslContextInitializer implements Function0<SSLContext> {
    public static final SslContextInitializer INSTANCE = new SslContextInitializer();

    @Override
    public SSLContext invoke() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] { new CustomTrustManager() }, new SecureRandom());
            return context;
        } catch (Exception e) {
            // Checked exceptions from getInstance or init are rethrown unchecked, because
            // Function0.invoke declares none.
            throw new IllegalStateException(e);
        }
    }
}
