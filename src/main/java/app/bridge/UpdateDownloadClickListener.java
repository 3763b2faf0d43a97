package androidx.media3.ui;

import android.content.DialogInterface;

import com.velnenor.sentry.MainActivity;

/**
 * App code under an R8 name (not part of media3-ui): MainActivity's dialog-button clicks. Mode 1 opens the update's
 * download link.
 */
public final class p_2 implements DialogInterface.OnClickListener {
    public final Object receiver;
    public final int mode;
    public final Object payload;

    public p_2(Object receiver, int mode, Object payload) {
        this.receiver = receiver;
        this.mode = mode;
        this.payload = payload;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((MainActivity) receiver).openExternalUrl((String) payload);
    }
}
