package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings file {@code velnenor_sentry_prefs}: connection settings, the hub address and
 * the stored hub reply, and the dismissed optional-update code. Creating it also loads the hub key
 * the app ships.
 */
public final class UpdatePrefs {
    public static final String FILE = "velnenor_sentry_prefs";
    public final SharedPreferences prefs;

    public UpdatePrefs(Context context) {
        this.prefs = context.getSharedPreferences(FILE, 0);
        // Made ready here, before any hub reply (stored or live) is checked.
        UpdateParser.loadKey(context);
    }

    /** Records that the user turned down the optional update with this version code. */
    public final void setDismissedUpdateCode(int versionCode) {
        prefs.edit().putInt("dismissed_optional_update_code", versionCode).apply();
    }
}
