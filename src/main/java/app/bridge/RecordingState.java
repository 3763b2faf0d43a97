package app.bridge;

import android.net.Uri;

import java.io.File;

import okhttp3.Call;

/**
 * One running download: the stop flag and HTTP call that cancelVideoDownload sets from the
 * JavaScript thread, and where the bytes go (a MediaStore row or a file), so a cancel can remove
 * what was written.
 */
public final class RecordingState {
    public volatile boolean stopRequested;
    public volatile Call recorder;
    public volatile Uri outputUri;
    public volatile File outputFile;
}
