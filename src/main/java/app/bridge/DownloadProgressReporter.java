/*
 * Turns a pair of byte counts into a JSON progress message for one video id and passes it to the
 * page through the activity's callJsFunction as onVideoDownloadProgress. Each call builds a new
 * object with id, received, total and percent, so the reporter keeps no state beyond the id and
 * the interface it was built with.
 */
package app.bridge;

import com.velnenor.sentry.MainActivity;
import com.velnenor.sentry.SentryJsInterface;

import runtime.Checks;

import kotlin.Unit;

import org.json.JSONObject;

import kotlin.ranges.RangesKt;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

public final class DownloadProgressReporter extends Lambda implements Function2 {
    public final String videoId;
    public final SentryJsInterface jsInterface;

    public DownloadProgressReporter(SentryJsInterface sentryJsInterface, String str) {
        super(2);
        this.videoId = str;
        this.jsInterface = sentryJsInterface;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        try {
            // The first argument is read as bytes received and the second as the total; each must
            // be a Number or the cast throws.
            long longValue = ((Number) obj).longValue();
            long longValue2 = ((Number) obj2).longValue();
            JSONObject put = new JSONObject().put("id", this.videoId).put("received", longValue).put("total", longValue2);
            if (longValue2 > 0) {
                // Worked example: 512 of 2048 gives 25; 3000 of 2048 gives 146, which is clamped
                // to 100, so overshoot never reports above 100.
                put.put("percent", RangesKt.coerceIn((int) ((100 * longValue) / longValue2), 0, 100));
            } else {
                // A total of zero or below is treated as unknown and reported as -1 instead of
                // being divided by.
                put.put("percent", -1);
            }
            WebHost webHost = this.jsInterface.webHost;
            String jSONObject = put.toString();
            Checks.checkNotNullExpressionValue("toString(...)", jSONObject);
            ((MainActivity) webHost).callJsFunction("onVideoDownloadProgress", jSONObject);
            return Unit.INSTANCE;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions such as JSONException without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
