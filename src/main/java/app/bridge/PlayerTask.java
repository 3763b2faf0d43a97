package app.bridge;

import android.view.ViewGroup;
import android.widget.FrameLayout;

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
     * Without a crop the view is back in resetLayout's state. A crop lays the player view out at
     * the slot's size times the scales, moved so the origin point (originX, originY of the slot)
     * stays where it was, and gives the content frame the crop's composite aspect.
     */
    private static void applyLayout(PlayerScreen s) {
        ExoPlayer player = s.player;
        if (player == null) {
            return;
        }
        PlayerView view = s.playerView;
        int width = s.container.getWidth();
        int height = s.container.getHeight();
        if (width <= 0 || height <= 0) {
            if (s.errorCount++ < LAYOUT_RETRIES) {
                view.postDelayed(new PlayerTask(s, 0), 50L);
            }
            return;
        }
        CropState crop = s.pendingFrame;
        if (crop == null) {
            s.resetLayout();
            return;
        }
        int zoomedWidth = Math.round(width * crop.scaleX);
        int zoomedHeight = Math.round(height * crop.scaleY);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null || params.width != zoomedWidth || params.height != zoomedHeight) {
            view.setLayoutParams(new FrameLayout.LayoutParams(zoomedWidth, zoomedHeight));
        }
        view.setTranslationX(crop.originX * (width - zoomedWidth));
        view.setTranslationY(crop.originY * (height - zoomedHeight));
        AspectRatioFrameLayout frame = view.findViewById(R.id.exo_content_frame);
        if (frame != null) {
            frame.setAspectRatio(crop.compositeAspect);
        }
    }
}
