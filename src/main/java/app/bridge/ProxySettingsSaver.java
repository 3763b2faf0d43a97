package app.bridge;

import com.velnenor.sentry.MainActivity;

import app.videoapi.VideoApiClient;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

/**
 * The bridge's connection-change callback (host, port, auth, secure): saves them under the keys onCreate reads and
 * swaps MainActivity's serverConnection for a client on the new address, shutting the old one down.
 */
public final class ProxySettingsSaver extends Lambda implements Function4 {
    public final MainActivity activity;

    public ProxySettingsSaver(MainActivity activity) {
        super(4);
        this.activity = activity;
    }

    @Override
    public Object invoke(Object host, Object port, Object auth, Object secure) {
        String h = (String) host;
        int p = (Integer) port;
        String a = (String) auth;
        boolean s = (Boolean) secure;
        activity.prefs.prefs.edit()
                .putString("host", h)
                .putInt("port", p)
                .putString("auth", a)
                .putBoolean("secure", s)
                .apply();
        String base = (s ? "https" : "http") + "://" + h + ":" + p;
        synchronized (activity.serverLock) {
            VideoApiClient old = activity.serverConnection;
            activity.serverConnection = new VideoApiClient(base, a, false, false, 12);
            old.shutdown();
        }
        return Unit.INSTANCE;
    }
}
