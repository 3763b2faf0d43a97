/*
 * Kotlin-style no-argument task carrying one double that it applies to the embedded player on
 * invoke. Unless an exception is thrown, the result is the success JSON string. This holds even
 * when the screen, the player or the duration was unavailable and nothing changed. After a seek,
 * fresh player state is pushed through the screen's stateCallback, so listeners get the new
 * position at once.
 */
package app.bridge;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.velnenor.sentry.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import org.json.JSONObject;

/* Seeks the embedded player to a fraction of its duration (mode 0)
   or sets its playback speed (mode 1). */
public final class PlaybackPositionTask extends Lambda implements Function0 {
    public final int mode;
    public final MainActivity activity;
    /**
     * Fraction of the duration in mode 0, speed multiplier in mode 1.
     */
    public final double posN;

    public PlaybackPositionTask(MainActivity activity, double posN, int mode) {
        super(0); this.mode = mode; this.activity = activity; this.posN = posN;
    }

    public final String compute() {
        try { double posN = this.posN;
            if (this.mode == 0) {
                PlayerScreen sc = activity.embeddedPlayer;
                if (sc != null) {
                    ExoPlayer player = sc.player;
                    if (player != null) {
                        long dur = player.getDuration();
                        // Media3 reports an unknown duration as a negative constant, so the seek
                        // is skipped until a real duration is known.
                        if (dur > 0) {
                            // Clamped to 0..1: with dur 60000, posN 0.25 seeks to 15000 and posN
                            // 1.3 seeks to 60000.
                            double p = posN; if (p < 0) p = 0; else if (p > 1) p = 1;
                            player.seekTo((long) (dur * p)); sc.pendingSeekMs = -1L;
                            String payload = PlayerScreen.playerStateJson(player); sc.stateCallback.invoke(payload);
                        }
                    }
                }
            } else {
                PlayerScreen sc = activity.embeddedPlayer;
                if (sc != null) {
                    Player player = sc.player;
                    // The double is narrowed to float, then clamped, so 10 becomes 4x and 0.1
                    // becomes 0.25x; no state callback is sent for speed changes.
                    if (player != null) player.setPlaybackSpeed(RangesKt.coerceIn((float) posN, 0.25f, 4f));
                }
            }
            String out = new JSONObject().put("success", true).toString();
            Intrinsics.checkNotNullExpressionValue(out, "toString(...)");
            return out;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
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
