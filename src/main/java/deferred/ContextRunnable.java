package deferred;

import android.content.Context;

import androidx.profileinstaller.ProfileInstaller;

/** profileinstaller's delayed install, with a kind number: writes the profile. */
public final class ContextRunnable implements Runnable {
    public final Context context;
    public final int kind;

    public ContextRunnable(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        ProfileInstaller.writeProfile(context);
    }
}
