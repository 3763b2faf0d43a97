/*
 * DialogInterface listener that casts receiver to MainActivity and payload to a URL string, then
 * has the activity open that URL outside the app.
 */
package app.bridge;

import android.content.DialogInterface;

import com.velnenor.sentry.MainActivity;

/** The update dialog's download button: opens the update's download link. */
public final class UpdateDownloadClickListener implements DialogInterface.OnClickListener {
    public final Object receiver;
    public final int mode;
    public final Object payload;

    public UpdateDownloadClickListener(Object receiver, int mode, Object payload) {
        this.receiver = receiver;
        this.mode = mode;
        this.payload = payload;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((MainActivity) receiver).openExternalUrl((String) payload);
    }
}
