/*
 * Translates ExoPlayer events into calls on a PlayerScreen. Buffering and ready states report
 * state JSON through stateCallback, and errors become a readable message for errorCallback. The
 * first rendered frame or the first real video size fires commandCallback once. It also writes the
 * screen's pendingSeekMs, errorCount and ended fields, so those fields are shared with
 * PlayerScreen.
 */
package app.bridge;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;

import app.view.LayoutChangeListener;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

public final class PlayerEventListener implements Player.Listener {
    public final boolean live;

    public final ExoPlayer player;

    public final PlayerScreen screen;

    public PlayerEventListener(PlayerScreen playerScreen, boolean live, ExoPlayer exoPlayer) {
        this.screen = playerScreen;
        this.live = live;
        this.player = exoPlayer;
    }

    @Override
    public final void onPlaybackStateChanged(int state) {
        String stateJson;
        // State 2 is Media3's STATE_BUFFERING; idle and ended states produce no callback at all.
        if (state == 2 || state == Player.STATE_READY) {
            this.screen.pendingSeekMs = -1L;
            if (state == Player.STATE_READY) {
                this.screen.errorCount = 0;
                // The layout listener is created on the first ready state only and is attached to
                // both the container and the player view; later ready events reuse it.
                if (this.screen.layoutListener == null) {
                    this.screen.layoutListener = new LayoutChangeListener(2, this.screen);
                    this.screen.container.addOnLayoutChangeListener(this.screen.layoutListener);
                    this.screen.playerView.addOnLayoutChangeListener(this.screen.layoutListener);
                }
                this.screen.postTapAction();
            }
            this.screen.hideLoadingButton();
            PlayerScreen playerScreen = this.screen;
            stateJson = PlayerScreen.playerStateJson(this.player);
            playerScreen.stateCallback.invoke(stateJson);
        }
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        Function1 errorCallback = this.screen.errorCallback;
        boolean mIsLive = this.live;
        StringBuilder storyBuilder = new StringBuilder();
        // The prefix depends only on the live flag given at construction, and the error code name
        // always follows it.
        storyBuilder.append(mIsLive ? "实时流播放失败" : "播放失败");
        storyBuilder.append("（");
        storyBuilder.append(error.getErrorCodeName());
        Throwable cause = error.getCause();
        int i2 = 0;
        // At most three causes are appended, each separated by a middle dot. A cause shows its
        // trimmed message cut to 80 characters or, when that message is null or blank, the
        // exception's simple class name.
        while (cause != null && i2 < 3) {
            String message = cause.getMessage();
            String obj2 = message != null ? StringsKt.trim((CharSequence) message).toString() : null;
            if (obj2 == null || obj2.length() == 0) {
                storyBuilder.append(" · ");
                storyBuilder.append(cause.getClass().getSimpleName());
            } else {
                storyBuilder.append(" · ");
                storyBuilder.append(StringsKt.take(obj2, 80));
            }
            cause = cause.getCause();
            i2 ++;
        }
        storyBuilder.append("）");
        String string = storyBuilder.toString();
        errorCallback.invoke(string);
    }

    @Override
    public final void onRenderedFirstFrame() {
        // ended guards commandCallback so it fires once, whichever of the first frame or the first
        // non-zero video size arrives first.
        if (!this.screen.ended) {
            this.screen.ended = true;
            this.screen.commandCallback.invoke();
        }
    }

    @Override
    public final void onVideoSizeChanged(VideoSize videoSize) {
        // Any size change resets errorCount and reposts the tap action, even a 0x0 size that does
        // not fire the callback.
        this.screen.errorCount = 0;
        this.screen.postTapAction();
        if (videoSize.width > 0 && videoSize.height > 0 && !this.screen.ended) {
            this.screen.ended = true;
            this.screen.commandCallback.invoke();
        }
    }
}
