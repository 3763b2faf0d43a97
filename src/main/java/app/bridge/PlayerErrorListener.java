package app.bridge;

import android.app.Activity;
import android.widget.Toast;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

/** The full-screen player's error listener: shows the failure as a toast and leaves the screen open. */
public final class PlayerErrorListener implements Player.Listener {
    public final Activity activity;

    public PlayerErrorListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        String message = error.getMessage();
        Toast.makeText(activity, "播放失败：" + (message == null ? error.getErrorCodeName() : message),
                Toast.LENGTH_SHORT).show();
    }
}
