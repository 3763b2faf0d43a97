/*
 * Kotlin-style no-argument task that applies a boolean to the activity's embedded player screen
 * and answers with a success JSON string. Mode 0 stores the flag on the screen and sets the player
 * volume. Any other mode hands the flag to the screen's setPlaying. A missing screen or player is
 * skipped, and success is still reported.
 */
package app.bridge;

import androidx.media3.common.Player;

import com.velnenor.sentry.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import org.json.JSONObject;

public final class MuteTask extends Lambda implements Function0 {
    public final int mode;
    public final MainActivity activity;
    public final boolean muted;
    public MuteTask(MainActivity activity, boolean muted, int mode) {
        super(0); this.mode = mode; this.activity = activity; this.muted = muted;
    }

    public final String compute() {
        try { var muted = this.muted;
            if (mode == 0) {
                PlayerScreen sc = activity.embeddedPlayer;
                // Volume is binary: true gives 0f and false gives 1f; the muted field is updated
                // even when no player exists yet.
                if (sc != null) { sc.muted = muted; Player player = sc.player; if (player != null) player.setVolume(muted ? 0f : 1f); }
            } else {
                PlayerScreen sc = activity.embeddedPlayer; if (sc != null) sc.setPlaying(muted);
            }
            // org.json checked exceptions are rethrown unchanged through sneakyThrow.
            String out = new JSONObject().put("success", true).toString();
            Intrinsics.checkNotNullExpressionValue(out, "toString(...)");
            return out;
        } catch (Throwable t) { throw sneakyThrow(t); }
    }

    @Override
    public Object invoke() {
        return compute();
    }

    // Rethrows checked exceptions unchanged, as Kotlin does.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
