/*
 * Plays one video URL from the intent extras with ExoPlayer, choosing how bytes are fetched from
 * the form of the URL. onCreate reads video_url and video_title, closes with a toast on a blank
 * URL, and otherwise builds a player whose media source factory uses the platform data source for
 * content and file URIs or an OkHttp client for everything else, then starts playback. onStop
 * pauses and onDestroy releases the player.
 */
package com.velnenor.sentry;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.Locale;

import kotlin.text.StringsKt;

import okhttp3.Call;

import app.proxy.HttpClients;

import app.bridge.ClickHandler;
import app.bridge.PlayerErrorListener;

/**
 * 独立的视频播放器 Activity。
 * 接收一个播放地址，使用 ExoPlayer 进行播放。
 */
public final class SentryVideoPlayerActivity extends AppCompatActivity {

    /**
     * Stays null when onCreate bails out on a blank URL, and is nulled again in onDestroy.
     */
    public ExoPlayer player;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        String rawUrl = getIntent().getStringExtra("video_url");
        // A missing extra becomes empty, which the blank check below rejects.
        String videoUrl = StringsKt.trim(rawUrl != null ? rawUrl : "").toString();
        String rawTitle = getIntent().getStringExtra("video_title");
        String videoTitle = rawTitle != null ? rawTitle : "";
        if (StringsKt.isBlank(videoTitle)) {
            videoTitle = "录像播放";
        }

        MaterialToolbar toolbar = (MaterialToolbar) findViewById(R.id.videoToolbar);
        toolbar.setTitle(videoTitle);
        toolbar.setNavigationOnClickListener(new ClickHandler(0, this));

        // Returning after finish() keeps the player from being built. onDestroy then sees null.
        if (StringsKt.isBlank(videoUrl)) {
            Toast.makeText(this, "播放地址无效", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        String lowerUrl = StringsKt.trim(videoUrl).toString().toLowerCase(Locale.ROOT);

        // content/file 地址走 DefaultDataSource，其余地址走 OkHttp
        DataSource.Factory dataSourceFactory;
        if (StringsKt.startsWith(lowerUrl, "content://", false) || StringsKt.startsWith(lowerUrl, "file://", false)) {
            dataSourceFactory = new DefaultDataSource.Factory(this);
        } else {
            String urlLower = StringsKt.trim(videoUrl).toString().toLowerCase(Locale.ROOT);
            Call.Factory client;
            // URLs containing "/live/", "camera.flv" or "live.flv" get a non-caching client whose
            // second timeout value is 180000. All others use the caching client with 120000.
            if (StringsKt.contains(urlLower, "/live/", false) || StringsKt.contains(urlLower, "camera.flv", false) || StringsKt.contains(urlLower, "live.flv", false)) {
                // 直播流使用单独的客户端配置
                client = HttpClients.clientFor(videoUrl, 15000L, 180000L, 30000L, false, true);
            } else {
                client = HttpClients.cachingClientFor(videoUrl, 15000L, 120000L, 30000L);
            }
            dataSourceFactory = new OkHttpDataSource.Factory(client);
        }

        // 使用 DefaultMediaSourceFactory 构建媒体源
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);


        PlayerView playerView = (PlayerView) findViewById(R.id.playerView);
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(mediaSourceFactory)
                .build();
        playerView.setPlayer(player);

        MediaItem mediaItem = MediaItem.fromUri(videoUrl);
        player.setMediaItem(mediaItem);
        // prepare starts loading, and setPlayWhenReady(true) begins playback as soon as enough
        // media is buffered.
        player.prepare();
        player.setPlayWhenReady(true);

        // 监听播放错误
        player.addListener(new PlayerErrorListener(this));
    }

    @Override
    public final void onDestroy() {
        if (player != null) {
            // Releasing frees decoders and network resources. Nulling afterwards stops any later
            // use of the dead player.
            player.release();
        }
        player = null;
        super.onDestroy();
    }

    @Override
    public final void onStop() {
        super.onStop();
        // 停止时暂停播放
        if (player != null) {
            // Pausing on stop keeps playback from continuing in the background. Nothing resumes it
            // automatically on return.
            player.pause();
        }
    }
}
