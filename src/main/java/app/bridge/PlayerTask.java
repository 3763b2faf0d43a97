package app.bridge;

import android.view.View;

import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.R;

/**
 * PlayerScreen's posted work, by mode: 0 reapplies the zoom and crop to the player view (posted
 * by postTapAction after layout, READY and video-size changes), 1 is the progress tick that
 * pushes the player state while playing and reposts itself, 2 is the single tap that no second
 * tap followed within 500 ms, which notifies the page.
 */
public final class PlayerTask implements Runnable {
    /** Retries while the view has no size yet; every caller resets errorCount to 0 first. */
    static final int LAYOUT_RETRIES = 20;
    static final long TICK_MS = 500L;

    public final PlayerScreen screen;
    public final int mode;

    public PlayerTask(PlayerScreen screen, int mode) {
        this.screen = screen;
        this.mode = mode;
    }

    @Override
    public void run() {
        PlayerScreen s = screen;
        switch (mode) {
            case 0 -> applyLayout(s);
            case 1 -> {
                if (!s.progressScheduled) {
                    return;
                }
                ExoPlayer player = s.player;
                // Without a player the tick stops and clears the flag, so the next createPlayer
                // posts it again.
                if (player == null) {
                    s.progressScheduled = false;
                    return;
                }
                if (player.isPlaying()) {
                    s.stateCallback.invoke(PlayerScreen.playerStateJson(player));
                }
                s.mainHandler.postDelayed(s.progressRunnable, TICK_MS);
            }
            default -> {
                s.pendingTapTask = null;
                s.firstTapTime = 0L;
                s.snapshotCallback.invoke();
            }
        }
    }

    /**
     * The content frame takes the page's composite aspect (zoom) when set, else the video's. A
     * crop scales the player view about the pivot (originX * width, originY * height), as CSS
     * transform-origin does; resetLayout undoes it.
     */
    private static void applyLayout(PlayerScreen s) {
        ExoPlayer player = s.player;
        if (player == null) {
            return;
        }
        PlayerView view = s.playerView;
        int width = view.getWidth();
        int height = view.getHeight();
        if (width <= 0 || height <= 0) {
            if (s.errorCount++ < LAYOUT_RETRIES) {
                view.postDelayed(new PlayerTask(s, 0), 50L);
            }
            return;
        }
        AspectRatioFrameLayout frame = view.findViewById(R.id.exo_content_frame);
        if (frame != null) {
            float aspect = s.zoom;
            if (!(aspect > 0f)) {
                VideoSize size = player.getVideoSize();
                aspect = size.height > 0 ? size.width * size.pixelWidthHeightRatio / size.height : 0f;
            }
            frame.setAspectRatio(aspect);
        }
        CropState crop = s.pendingFrame;
        View target = view;
        if (crop == null) {
            target.setScaleX(1f);
            target.setScaleY(1f);
            return;
        }
        target.setPivotX(crop.originX * width);
        target.setPivotY(crop.originY * height);
        target.setScaleX(crop.scaleX);
        target.setScaleY(crop.scaleY);
    }
}
