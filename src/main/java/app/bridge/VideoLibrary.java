/*
 * Downloads videos from a URL into the device's video store, then lists, deletes, shares and
 * resolves URIs for the saved videos. Videos are addressed by a localId string: "ms:" plus a
 * MediaStore row id on Android 10+, or "file:" plus an absolute path in the app's save folder.
 * Delete, share and URI lookup confine both kinds to the app folder, through isInAppFolder and
 * resolveLocalFile. A download registers a RecordingState in activeTasks; the copy loop polls it
 * for a stop flag or a cancelled call, and on any stop or failure cancelDownload removes whatever
 * output the save step recorded in that state. Operations answer with the JSON shape from
 * buildResult, while listVideos returns an array whose entries are enriched from per-video
 * metadata files and thumbnail caches.
 */
package app.bridge;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import app.text.HexUtilsKt;
import kotlin.collections.CollectionsKt;
import okhttp3.Call;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function2;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import kotlin.ranges.RangesKt;
import app.camera.preview.TaskDispatcher;
import app.proxy.HttpClients;
import kotlin.Result;
import sorting.VideoComparator;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import app.support.AppUtils;
import com.velnenor.sentry.DiskCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载视频库。
 *
 * <p>
 * <b>存储位置</b>（固定在 {@code Movies/守望} 下）：
 * <ul>
 * <li>Android 10+：MediaStore 公共媒体库 {@code Movies/守望}。</li>
 * <li>Android 9 及以下：{@link Context#getExternalFilesDir} {@code Movies/守望}；无外部则内部 {@code files/守望}。</li>
 * </ul>
 * MediaStore 内容条目的稳定 {@code localId} 为 {@code "ms:"+id}；旧版文件存储为
 * {@code "file:"+绝对路径}。{@link #listVideos} 同时聚合两类。
 *
 * <p>
 * <b>取消语义</b>：任务被标记停止或请求已取消时，由 {@link #cancelDownload} 清理已写入的内容，消息固定「已取消」。
 */
public final class VideoLibrary {

    /**
     * Application context used for the content resolver, app directories, metadata storage and the
     * FileProvider authority.
     */
    public final Context context;
    /**
     * Handler bound to the main looper, so shareUri can start the chooser from whichever thread
     * calls it.
     */
    public final Handler mainHandler;
    /**
     * In-flight downloads keyed by requestId. downloadVideo puts the state in before the request
     * and removes it in its finally block, so whoever holds this map can set stopRequested or
     * cancel the call while the copy runs. Two downloads with the same requestId share one slot:
     * the later put replaces the earlier entry, and the first one to finish removes the key.
     */
    public final ConcurrentHashMap<String, RecordingState> activeTasks;

    public VideoLibrary(Context context) {
        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.activeTasks = new ConcurrentHashMap();
    }

    /** 约定：mp4 扩展名；危险字符与空白替换为下划线。 */
    public static String sanitizeFileName(String label) {
        // Example: " my clip:1 " trims to "my clip:1", the colon becomes "my clip_1", the space
        // becomes "my_clip_1", and ".mp4" is then appended.
        String safe = StringsKt.trim(label).toString();
        // Each path separator or reserved character is replaced with one underscore, so a label of
        // only "///" becomes "___". That result is not blank and is kept.
        safe = Pattern.compile("[\\\\/:*?\"<>|]").matcher(safe).replaceAll("_");
        safe = Pattern.compile("\\s+").matcher(safe).replaceAll("_");
        // Only a label that is blank after trimming gets a timestamp-based fallback name.
        if (StringsKt.isBlank(safe)) {
            safe = "sentry_" + System.currentTimeMillis();
        }
        // The suffix check ignores case, so "CLIP.MP4" is kept unchanged rather than becoming
        // "CLIP.MP4.mp4".
        if (!StringsKt.endsWith(safe, ".mp4", true)) {
            safe += ".mp4";
        }
        return safe;
    }

    /** 8KB 缓冲循环写入，每轮检查取消信号，以已复制字节数与总字节数回调进度。 */
    public static void copyWithProgress(InputStream input, OutputStream output, long total, ReportFunction reportProgress, RecordingState recording) throws IOException {
        byte[] buffer = new byte[8192];
        long copied = 0L;
        while (true) {
            // The cancel check runs before every read, so a stop request is noticed within one
            // 8192-byte chunk. A stop that arrives after the final read is not seen here.
            if (recording.stopRequested || (
                            recording.recorder != null
                            && recording.recorder.isCanceled()
                     )) throw new BridgeIOException("已取消");
            int read = input.read(buffer);
            // read returns -1 at end of stream. Because the buffer is never empty, this is the
            // only normal way out of the loop.
            if (read <= 0) return;
            output.write(buffer, 0, read);
            copied += read;
            // Progress is cumulative. For a 20000-byte body where each read fills the buffer, the
            // callback gets 8192, 16384, then 20000, each paired with the same total.
            reportProgress.invoke(copied, total);
        }
    }

    /**
     * 下载：Android 10+ 落 MediaStore；旧版落应用外部 Movies 目录。
     *
     * @param onProgress 进度回调
     */
    public final JSONObject downloadVideo(String requestId, String url, String label, String metadataJson, Function2 onProgress) {
        // A blank URL fails at once, before any task is registered or any output is created.
        if (StringsKt.isBlank(url)) return buildResult("无效的播放地址", false, "", "");
        String safeName = sanitizeFileName(label);
        RecordingState state = new RecordingState();
        // The task is registered only when there is a non-blank requestId; without one the
        // download cannot be found in activeTasks.
        if (!StringsKt.isBlank(requestId)) activeTasks.put(requestId, state);
        try {
            try {
                Request req = new Request.Builder().url(url)
                                .get()
                                .build();

                Call recorder = HttpClients.cachingClientFor(url, 15000L, 180000L, 60000L).newCall(req);
                // The call is stored before execute, so another thread can cancel the blocking
                // request through the shared state.
                state.recorder = recorder;
                Response resp = recorder.execute();
                JSONObject result;
                try {
                    // This stop check runs after the response headers arrive and before any byte
                    // is written, so a stop here leaves nothing to clean up apart from the result
                    // message.
                    if (!(state.stopRequested || recorder.isCanceled())) {
                        if (!resp.isSuccessful()) {
                            // A non-2xx status fails with the status code in the message, for
                            // example 404.
                            result = buildResult("下载失败 HTTP " + resp.code(), false, "", "");
                        } else {
                            ResponseBody body = resp.body();
                            if (body == null) {
                                result = buildResult("空响应", false, "", "");
                            } else {
                                // OkHttp reports an unknown length as -1. Clamping keeps any lower
                                // value at -1, which the total passed to the progress callbacks
                                // relies on.
                                long total = RangesKt.coerceAtLeast(body.contentLength(), -1L);
                                ProgressReporter reporter = new ProgressReporter(onProgress);
                                InputStream stream = body.byteStream();
                                try {
                                    // SDK level 29 is Android 10. Older devices write a plain
                                    // file; newer ones write through MediaStore. Each save step
                                    // records its output in state, so a cleanup after a failure
                                    // knows what to delete.
                                    SavedFile saved = Build.VERSION.SDK_INT < 29 ? saveToFile(safeName, stream, total, new ReportFunction(1, reporter), state) : saveToMediaStore(safeName, stream, total, new ReportFunction(0, reporter), state);
                                    // A final progress report is sent after the copy, using the
                                    // larger of total and the reporter's positionMs, so an unknown
                                    // length of -1 is not reported as the final position.
                                    reporter.report(RangesKt.coerceAtLeast(total, reporter.positionMs), total);
                                    // Metadata is stored under the new localId only when both the
                                    // JSON and the id are non-blank. listVideos later reads it
                                    // back by the same id.
                                    if (!StringsKt.isBlank(metadataJson)) {
                                        if (!StringsKt.isBlank(saved.localId)) {
                                            AppUtils.saveDownloadMetadata(context, saved.localId, metadataJson);
                                        }
                                    }
                                    result = buildResult("已保存到 " + saved.path, true, saved.path, saved.localId);
                                } catch (Throwable th) {
                                    CloseableKt.closeFinally(stream, th);
                                    throw th;
                                }
                                // The body stream is closed on both the success and the failure
                                // path. closeFinally attaches any close error to the original
                                // throwable.
                                CloseableKt.closeFinally(stream, null);
                            }
                        }
                    } else {
                        result = cancelDownload(state);
                    }
                } catch (Throwable th) {
                    CloseableKt.closeFinally(resp, th);
                    throw th;
                }
                CloseableKt.closeFinally(resp, null);
                return result;
            } catch (BridgeIOException e) {
                // The copy loop throws BridgeIOException when it sees a stop, so this branch
                // always reports a cancel and removes the partial output.
                return cancelDownload(state);
            } catch (IOException e2) {
                String message = e2.getMessage();
                // An IOException caused by canceling the call counts as a cancel, not as a
                // download failure. Either way the partial file or MediaStore row is removed.
                JSONObject cancelled = cancelDownload(state);
                return (state.stopRequested || (
                                state.recorder != null
                                && state.recorder.isCanceled()
                         )) ? cancelled : buildResult(message == null ? "下载失败" : message, false, "", "");
            } catch (Exception e3) {
                String message = e3.getMessage();
                JSONObject cancelled = cancelDownload(state);
                return (state.stopRequested || (
                                state.recorder != null
                                && state.recorder.isCanceled()
                         )) ? cancelled : buildResult(message == null ? "下载失败" : message, false, "", "");
            }
        } finally {
            // Runs on every exit, including errors that the catch clauses do not handle, so a
            // finished or failed download never stays registered.
            if (!StringsKt.isBlank(requestId)) activeTasks.remove(requestId);
        }
    }

    /**
     * Both outputUri and outputFile may be null when nothing has been written yet; the call then
     * only builds the cancel result. A failed MediaStore delete is ignored, so cleanup cannot
     * replace the original outcome.
     */
    public final JSONObject cancelDownload(RecordingState state) {
        if (state.outputUri != null) {
            try {
                context.getContentResolver().delete(state.outputUri, null, null);
            } catch (Exception e) {
            }
        }
        if (state.outputFile != null && state.outputFile.exists()) {
            state.outputFile.delete();
        }
        return buildResult("已取消", false, "", "");
    }

    /** 通用的 {@code {success,message,path,localId}} 结果结构（全流程复用）。 */
    public static JSONObject buildResult(String message, boolean success, String path, String localId) {
        try {
            return new JSONObject().put("success", success)
            .put("message", message)
            .put("path", path)
            .put("localId", localId);
        } catch (JSONException e) {
            // put only receives constant keys and plain values here. The JSONException path exists
            // to satisfy the checked signature, and rethrow passes it on unwrapped.
            throw rethrow(e);
        }
    }

    /** 按 localId 前缀删除：ms: → MediaStore，file: → 应用目录中的文件。 */
    public final JSONObject deleteVideo(String localId) {
        // The localId is trimmed before its prefix is checked. The prefix match is case-sensitive,
        // so "MS:5" is rejected as an invalid file.
        String id = StringsKt.trim(localId).toString();
        if (StringsKt.isBlank(id)) return buildResult("无效文件", false, "", "");
        try {
            if (StringsKt.startsWith(id, "ms:", false)) {
                Long convert = StringsKt.toLongOrNull(StringsKt.removePrefix(id, "ms:"));
                // A non-numeric suffix such as "ms:abc" gives null and is reported as invalid
                // rather than throwing.
                if (convert == null) return buildResult("无效文件", false, "", "");
                long msId = convert;
                // The row must sit in the app folder before it is deleted. Below Android 10
                // isInAppFolder returns false, so "ms:" ids are always invalid there.
                if (!isInAppFolder(msId)) return buildResult("无效文件", false, "", "");
                Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, msId);
                int deleted = context.getContentResolver().delete(uri, null, null);
                // The metadata cache for the id is dropped only when the resolver actually removed
                // a row. Zero rows means the video is reported as missing and its metadata is
                // kept.
                if (deleted > 0) {
                    AppUtils.deleteDownloadCache(context, id);
                    return buildResult("已删除", true, "", "");
                }
                return buildResult("文件不存在", false, "", "");
            }
            if (StringsKt.startsWith(id, "file:", false)) {
                // resolveLocalFile returns null for any path outside the save directory, which
                // turns such ids into an invalid-file result.
                File file = resolveLocalFile(id);
                if (file == null) return buildResult("无效文件", false, "", "");
                if (file.exists() && file.delete()) {
                    AppUtils.deleteDownloadCache(context, id);
                    return buildResult("已删除", true, "", "");
                }
                return buildResult("文件不存在", false, "", "");
            }
            return buildResult("无效文件", false, "", "");
        } catch (Exception e) {
            String message = e.getMessage();
            return buildResult(message == null ? "删除失败" : message, false, "", "");
        }
    }

    /** MediaStore 查询：条目的 RELATIVE_PATH 是否包含「守望」，参数化查询；Android 10 以下恒为 false。 */
    public final boolean isInAppFolder(long msId) {
        // Below SDK 29 there is no RELATIVE_PATH column, so every id is treated as outside the
        // folder.
        if (Build.VERSION.SDK_INT < 29) return false;
        Uri contentUri = MediaStore.Video.Media.getContentUri("external_primary");
        String[] strArr = {"relative_path"};
        // The id is passed as a selection argument, not concatenated, so the query matches exactly
        // one _id.
        Cursor query = context.getContentResolver().query(contentUri, strArr, "_id=?", new String[]{ String.valueOf(msId) }, null);
        if (query != null) {
            boolean inFolder = false;
            try {
                if (query.moveToFirst()) {
                    String pathName = query.getString(query.getColumnIndexOrThrow("relative_path"));
                    // This is a substring test, matching listVideos' LIKE pattern: any relative
                    // path containing the folder name counts, whatever its parent folders.
                    inFolder = pathName != null && StringsKt.contains(pathName, "守望", false);
                }
            } catch (Throwable th) {
                CloseableKt.closeFinally(query, th);
                throw th;
            }
            CloseableKt.closeFinally(query, null);
            return inFolder;
        }
        // A null cursor or no matching row both mean the row is not in the app folder.
        return false;
    }

    /** 通过系统分享选择器分享视频。 */
    public final JSONObject shareVideo(String localId) {
        String id = StringsKt.trim(localId).toString();
        if (StringsKt.isBlank(id)) return buildResult("无效文件", false, "", "");
        try {
            if (StringsKt.startsWith(id, "ms:", false)) {
                Long convert = StringsKt.toLongOrNull(StringsKt.removePrefix(id, "ms:"));
                if (convert == null) return buildResult("无效文件", false, "", "");
                long msId = convert;
                // Sharing follows the same validation as deleteVideo, so only rows in the app
                // folder can be shared.
                if (!isInAppFolder(msId)) return buildResult("无效文件", false, "", "");
                shareUri(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, msId));
                return buildResult("已打开分享", true, "", "");
            }
            if (StringsKt.startsWith(id, "file:", false)) {
                File file = resolveLocalFile(id);
                if (file == null) return buildResult("无效文件", false, "", "");
                if (!file.exists()) return buildResult("文件不存在", false, "", "");
                // Plain files are exposed through the app's FileProvider, whose authority is the
                // package name plus ".fileprovider". A success result means the chooser was
                // queued, not that anything was shared.
                shareUri(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file));
                return buildResult("已打开分享", true, "", "");
            }
            return buildResult("无效文件", false, "", "");
        } catch (Exception e) {
            String message = e.getMessage();
            return buildResult(message == null ? "分享失败" : message, false, "", "");
        }
    }

    /**
     * 列出 MediaStore {@code Movies/守望} 与应用目录中的 mp4 视频；两类 id 按字符串去重，
     * 并合并已保存的下载元数据与封面地址。
     */
    public final JSONArray listVideos() throws IOException, NoSuchAlgorithmException, JSONException {
        JSONObject meta;
        ArrayList<JSONObject> videos = new ArrayList<>();
        // Tracks ids already emitted. Because the two sources use different prefixes, it only
        // removes duplicates within one source.
        Set<String> seen = new LinkedHashSet<>();
        if (Build.VERSION.SDK_INT >= 29) {
            Uri collection = MediaStore.Video.Media.getContentUri("external_primary");
            String[] projection = {"_id", "_display_name", "_size", "date_added", "date_modified", "duration", "relative_path"};
            String dir = "守望";
            String selection = "relative_path LIKE ?";
            String[] args = new String[]{"%" + dir + "%"};
            // The pattern wraps the folder name in wildcards, so it matches the same rows that
            // isInAppFolder accepts.
            Cursor cursor = context.getContentResolver().query(collection, projection, selection, args, "date_added DESC");
            if (cursor != null) {
                try {
                    int jId = cursor.getColumnIndexOrThrow("_id");
                    int jName = cursor.getColumnIndexOrThrow("_display_name");
                    int jSize = cursor.getColumnIndexOrThrow("_size");
                    int jDate = cursor.getColumnIndexOrThrow("date_added");
                    int jMod = cursor.getColumnIndexOrThrow("date_modified");
                    int jDur = cursor.getColumnIndexOrThrow("duration");
                    while (cursor.moveToNext()) {
                        long mediaId = cursor.getLong(jId);
                        String localId = "ms:" + mediaId;
                        if (seen.add(localId)) {
                            String displayName = cursor.getString(jName);
                            // Rows without a display name are skipped, but their ids stay in seen.
                            if (displayName != null) {
                                // MediaStore stores these dates in seconds; they are multiplied by
                                // 1000 so they share the millisecond scale of File.lastModified.
                                // For example, 5 becomes 5000.
                                long dateAdded = cursor.getLong(jDate);
                                long dateMod = cursor.getLong(jMod);
                                JSONObject item = new JSONObject().put("id", localId)
                                                 .put("name", displayName)
                                                 .put("size", cursor.getLong(jSize))
                                                 .put("dateAdded", dateAdded * 1000)
                                                 .put("dateModified", dateMod * 1000)
                                                 .put("durationMs", cursor.getLong(jDur))
                                                 .put("folder", "Movies/守望");
                                videos.add(item);
                            }
                        }
                    }
                } catch (Throwable th) {
                    CloseableKt.closeFinally(cursor, th);
                    throw th;
                }
                CloseableKt.closeFinally(cursor, null);
            }
        }
        File dir = getSaveDirectory();
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                ArrayList<File> fileList = new ArrayList<>();
                for (File file : files) {
                    // Only regular files ending in ".mp4", in any case, are listed. Subfolders are
                    // not searched.
                    if (file.isFile()) {
                        String name = file.getName();
                        if (StringsKt.endsWith(name, ".mp4", true)) {
                            fileList.add(file);
                        }
                    }
                }
                for (File file : (List<File>) CollectionsKt.sortedWith(fileList, new VideoComparator(10))) {
                    String localId = "file:" + file.getAbsolutePath();
                    if (seen.add(localId)) {
                        // Plain files have no stored duration or creation time, so durationMs is 0
                        // and both dates use the last-modified time.
                        JSONObject item = new JSONObject().put("id", localId)
                                        .put("name", file.getName())
                                        .put("size", file.length())
                                        .put("dateAdded", file.lastModified())
                                        .put("dateModified", file.lastModified())
                                        .put("durationMs", 0)
                                        .put("folder", file.getParent() != null ? file.getParent() : "守望");
                        videos.add(item);
                    }
                }
            }
        }
        // Both sources are merged into one ordering by the comparator. Lists of zero or one entry
        // are left as they are.
        if (videos.size() > 1) {
            VideoComparator comparator = new VideoComparator(11);
            if (videos.size() > 1) {
                Collections.sort(videos, comparator);
            }
        }
        JSONArray arr = new JSONArray();
        for (JSONObject item : videos) {
            String pathId = item.optString("id", "");
            String string = StringsKt.trim(pathId).toString();
            // Entries with a blank id are added to the array without metadata lookup or thumbnail.
            if (string.length() != 0) {
                String rawId = StringsKt.trim(string).toString();
                if (rawId.length() == 0) {
                    meta = null;
                } else {
                    // The metadata file name is the SHA-256 digest of the trimmed id, formatted
                    // with FORMATTER_0, plus ".json", looked up in files/download_meta. Empty or
                    // missing files give no metadata.
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    Charset charset = Charsets.UTF_8;
                    byte[] bytes = rawId.getBytes(charset);
                    byte[] digestBytes = digest.digest(bytes);
                    String doFinal = HexUtilsKt.toHex(digestBytes, HexByteFormatter.FORMATTER_0);
                    String metaFileName = doFinal + ".json";
                    File metaDir = new File(context.getFilesDir(), "download_meta");
                    File metaFile = new File(metaDir, metaFileName);
                    if (metaFile.isFile() && metaFile.length() > 0) {
                        Object parse;
                        try {
                            FileInputStream fileInputStream = new FileInputStream(metaFile);
                            InputStreamReader inputReader = new InputStreamReader(fileInputStream, charset);
                            String metaJson;
                            try {
                                metaJson = TextStreamsKt.readText(inputReader);
                            } catch (Throwable th) {
                                try {
                                    throw th;
                                } catch (Throwable th2) {
                                    CloseableKt.closeFinally(inputReader, th);
                                    throw th2;
                                }
                            }
                            CloseableKt.closeFinally(inputReader, null);
                            parse = new JSONObject(metaJson);
                        } catch (Throwable th3) {
                            parse = new Result.Failure(th3);
                        }
                        // Any failure while reading or parsing, such as an unreadable file or
                        // invalid JSON, leaves the entry without metadata instead of failing the
                        // whole listing.
                        if (parse instanceof Result.Failure) {
                            parse = null;
                        }
                        meta = (JSONObject) parse;

                    } else {
                        meta = null;
                    }
                }
                // Only entries with stored metadata are enriched, so a video without a metadata
                // file never gets thumbUrl either.
                if (meta != null) {
                    for (String item3 : (List<String>) CollectionsKt.listOf(new String[]{"sourceKey", "dateDir", "displayTitle"})) {
                        String string2 = meta.optString(item3, "");
                        String string3 = StringsKt.trim(string2).toString();
                        // String fields are trimmed and copied only when non-empty, so blank
                        // values in the metadata never overwrite or add keys.
                        if (string3.length() > 0) {
                            item.put(item3, string3);
                        }
                    }
                    for (String key : (List<String>) CollectionsKt.listOf(new String[]{"startTime", "endTime", "videoType", "person", "car", "motionG", "motionGyro"})) {
                        if (meta.has(key) && !meta.isNull(key)) {
                            // videoType is copied as an int and the other keys as longs. A stored
                            // value that is not numeric comes out as 0 rather than being skipped.
                            if (Intrinsics.areEqual(key, "videoType")) {
                                item.put(key, meta.optInt(key));
                            } else {
                                item.put(key, meta.optLong(key));
                            }
                        }
                    }
                    // detectLabels is copied only when it is a real JSON array; any other type is
                    // ignored.
                    if (meta.has("detectLabels") && meta.opt("detectLabels") instanceof JSONArray) {
                        item.put("detectLabels", meta.optJSONArray("detectLabels"));
                    }
                    String trim = StringsKt.trim(pathId).toString();
                    // The proxy address carries the trimmed id, URL-encoded as UTF-8, so the "ms:"
                    // or "file:" prefix and any path characters survive as one query value.
                    String thumbUrl = trim.length() == 0 ? "" : "https://thumb.proxy/download-cover?id=" + URLEncoder.encode(trim, Charsets.UTF_8.name());
                    MessageDigest digest2 = MessageDigest.getInstance("SHA-256");
                    byte[] bytes2 = StringsKt.trim(pathId).toString().getBytes(Charsets.UTF_8);
                    byte[] digestBytes2 = digest2.digest(bytes2);
                    // The thumbnail file name uses the same SHA-256 of the trimmed id as the
                    // metadata file, but is formatted with FORMATTER_1 and given ".jpg".
                    String doFinal2 = HexUtilsKt.toHex(digestBytes2, HexByteFormatter.FORMATTER_1);
                    String thumbFileName = doFinal2 + ".jpg";
                    File cacheDir = context.getCacheDir();
                    File thumbDirFile = new File(cacheDir, "download_thumbs");
                    File thumbFile = new File(thumbDirFile, thumbFileName);
                    // A non-empty cached cover takes priority. Otherwise DiskCache is checked
                    // under the metadata's sourceKey, and when neither exists no thumbUrl is set.
                    if (thumbFile.isFile() && thumbFile.length() > 0) {
                        item.put("thumbUrl", thumbUrl);
                    } else {
                        String sourceKey = meta.optString("sourceKey", "");
                        String string7 = StringsKt.trim(sourceKey).toString();
                        if (string7.length() > 0 && DiskCache.hasThumbDisk(context, string7)) {
                            item.put("thumbUrl", DiskCache.thumbDiskPath(string7));
                        }
                    }
                }
            }
            arr.put(item);
        }
        return arr;
    }

    /** 旧版文件存储根：优先应用外部 Movies 目录下的 {@code 守望}，无外部则内部 files 下的 {@code 守望}。 */
    public final File getSaveDirectory() {
        // getExternalFilesDir returns null when shared storage is unavailable, which sends saves
        // to internal storage instead.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        // The folder is not created here. saveToFile calls mkdirs before writing, and readers
        // check isDirectory or exists.
        return new File(dir, "守望");
    }

    /** 删除/分享/取 URI 统一入口：file: 前缀 + 绝对路径；规范路径须位于保存目录内，防止越界访问。 */
    public final File resolveLocalFile(String localId) {
        if (!StringsKt.startsWith(localId, "file:", false)) return null;
        String path = StringsKt.removePrefix(localId, "file:");
        if (StringsKt.isBlank(path)) return null;
        File file = new File(path);
        File dir = getSaveDirectory();
        try {
            // Both sides are canonicalized so that ".." segments and symlinks are resolved before
            // the containment check. For example, "file:<save dir>/../x.mp4" becomes a sibling of
            // the folder and is rejected.
            File cFile = file.getCanonicalFile();
            File cDir = dir.getCanonicalFile();
            String checkNotNullExpressionValue = cFile.getPath();
            if (Intrinsics.areEqual(cFile, cDir)) {
                return file;
            }
            // The separator is appended so that a sibling folder whose name merely starts with the
            // save folder's name does not pass the prefix test.
            if (StringsKt.startsWith(checkNotNullExpressionValue, cDir.getPath() + File.separator, false)) {
                return file;
            }
            // The original, non-canonical File is returned on success. Failing to canonicalize
            // either path rejects the id.
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /** 在主线程弹出分享选择器。 */
    public final void shareUri(Uri uri) {
        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("video/mp4");
        shareIntent.putExtra("android.intent.extra.STREAM", uri);
        shareIntent.addFlags(1);
        Intent chooser = Intent.createChooser(shareIntent, "分享录像").addFlags(268435456);
        // The chooser is handed to TaskDispatcher and posted on the main looper, so this method
        // returns before the chooser is shown.
        mainHandler.post(new TaskDispatcher(this, 17, chooser));
    }

    /** 返回 localId 对应的 content URI 字符串；无效时为空串。 */
    public final String getContentUriString(String localId) {
        // Applies the same rules as shareVideo, but with no catch: an exception from the
        // MediaStore query or FileProvider reaches the caller instead of becoming an empty string.
        String id = StringsKt.trim(localId).toString();
        if (StringsKt.isBlank(id)) return "";
        if (StringsKt.startsWith(id, "ms:", false)) {
            Long convert = StringsKt.toLongOrNull(StringsKt.removePrefix(id, "ms:"));
            if (convert == null) return "";
            long msId = convert;
            if (!isInAppFolder(msId)) return "";
            return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, msId).toString();
        }
        if (StringsKt.startsWith(id, "file:", false)) {
            File file = resolveLocalFile(id);
            if (file == null || !file.exists()) return "";
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file).toString();
        }
        return "";
    }

    /** 旧版 file 路径写入：mkdirs 后 FileOutputStream，copyWithProgress 复用同循环体。 */
    public final SavedFile saveToFile(String safeName, InputStream stream, long total, ReportFunction reportProgress, RecordingState state) throws IOException {
        File dir = getSaveDirectory();
        dir.mkdirs();
        File target = new File(dir, safeName);
        // The target is recorded before the stream is opened, so cancelDownload can delete a
        // partly written file. A file with the same name is truncated and overwritten.
        state.outputFile = target;
        FileOutputStream outputStream = new FileOutputStream(target);
        try {
            copyWithProgress(stream, outputStream, total, reportProgress, state);
        } catch (Throwable th) {
            CloseableKt.closeFinally(outputStream, th);
            throw th;
        }
        CloseableKt.closeFinally(outputStream, null);

        String absolutePath = target.getAbsolutePath();
        // path is the absolute file path, and localId is the same path with the "file:" prefix
        // that resolveLocalFile expects.
        return new SavedFile(absolutePath, "file:" + target.getAbsolutePath());
    }

    /** MediaStore 写入：先以 is_pending 插入条目，写完后清除 is_pending。 */
    public final SavedFile saveToMediaStore(String safeName, InputStream stream, long total, ReportFunction reportProgress, RecordingState state) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        ContentValues content = new ContentValues();
        content.put("_display_name", safeName);
        content.put("mime_type", "video/mp4");
        content.put("relative_path", Environment.DIRECTORY_MOVIES + "/守望");
        if (Build.VERSION.SDK_INT >= 29) {
            // Marking the row pending while the copy runs means it is only published once
            // complete. On failure the row stays pending until cancelDownload deletes it through
            // outputUri.
            content.put("is_pending", Integer.valueOf(1));
        }
        Uri uri = resolver.insert(MediaStore.Video.Media.getContentUri("external_primary"), content);
        if (uri == null) {
            throw new IllegalStateException("无法创建媒体文件");
        }
        // Stored right after the insert, so a failure to open the stream or during the copy still
        // lets the caller delete the empty row.
        state.outputUri = uri;
        OutputStream os = resolver.openOutputStream(uri);
        if (os == null) {
            throw new IllegalStateException("无法写入文件");
        }
        try {
            copyWithProgress(stream, os, total, reportProgress, state);
        } catch (Throwable th) {
            CloseableKt.closeFinally(os, th);
            throw th;
        }
        CloseableKt.closeFinally(os, null);
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues published = new ContentValues();
            published.put("is_pending", Integer.valueOf(0));
            // Clearing is_pending publishes the finished video. This step is skipped when the copy
            // throws, because the exception leaves the method first.
            resolver.update(uri, published, null, null);
        }
        long msId = ContentUris.parseId(uri);
        // The returned path is a display path relative to the shared Movies folder, not a
        // filesystem path. The id is the row number at the end of the inserted URI.
        return new SavedFile("Movies/守望/" + safeName, "ms:" + msId);
    }

    /** 不经包装地重新抛出受检异常。 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original checked exception is thrown
        // unchanged. The RuntimeException return type lets callers write "throw rethrow(e)" so the
        // compiler sees that branch end.
        throw (T) thrown;
    }

}
