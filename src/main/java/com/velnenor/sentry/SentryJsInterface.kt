/*
 * Bridges a WebView page to native code: each @JavascriptInterface method can be called from the
 * page, and its result goes back either as the return value or, for the *Async and run*Task paths,
 * as a JSON payload passed to a named page callback through MainActivity.callJsFunction together
 * with the caller's request id. Remote API work goes through the VideoApiClient that
 * apiClientProvider returns at the time of each call. Downloads, sharing and the local library go
 * through one lazily built VideoLibrary. Player, update, dialog and P2P work is handed to the host
 * activity or P2PManager, mostly on the UI thread. Most methods catch exceptions and return a
 * fallback such as "Unknown", "[]", false or a JSON object with success false and a message, so
 * the page gets a value instead of a bridge error.
 */
package com.velnenor.sentry

import android.content.Context
import android.webkit.JavascriptInterface
import androidx.core.content.FileProvider
import app.bridge.DownloadProgressReporter
import app.bridge.HostFinder
import app.bridge.LiveFlvRelay
import app.bridge.NoOpLongListener
import app.bridge.PingClient
import app.bridge.UpdateParser
import app.bridge.VideoLibrary
import app.bridge.WebHost
import com.velnenor.sentry.gonc.P2PManager
import kotlin.jvm.internal.Ref
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import probe.ProbeHelper
import app.proxy.HttpClients
import app.proxy.NetUtils
import app.videoapi.VideoApiClient
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Every method that reaches the host casts webHost to MainActivity, so the WebHost passed in must
 * be that activity. apiClientProvider is called again on every request and never cached, so each
 * call uses whatever client it returns at that moment. onConnectionChange receives host, port,
 * auth and ssl only after resolveConnection has produced a connection.
 */
class SentryJsInterface(
    val context: Context,
    @JvmField
    val webHost: WebHost,
    private val apiClientProvider: () -> VideoApiClient,
    private val onConnectionChange: (String, Int, String, Boolean) -> Unit
) {
    /**
     * Built on first use. Kotlin's default lazy mode is synchronized, so the worker threads
     * started below all share one VideoLibrary instance.
     */
    private val transferHelper by lazy {
        VideoLibrary(context)
    }

    companion object {
        /**
         * Runs on a worker thread started by pingAsync. A thrown exception counts as a failed
         * ping, so the page always gets a callback with ok set to true or false.
         */
        @JvmStatic fun runPingTask(sji: SentryJsInterface, requestId: String) {
            val ok = try {
                sji.apiClientProvider().checkConnection()
            } catch (_: Exception) {
                false
            }
            // Payload shape is {"id": requestId, "ok": boolean}; the page matches the reply to its
            // request by id.
            val json = JSONObject()
                .put("id", requestId)
                .put("ok", ok)
                .toString()
            (sji.webHost as MainActivity).callJsFunction("__onPingResult", json)
        }

        /**
         * Worker body for getDiParsBatchAsync. If resolveTemplates throws, the fallback "[]" is
         * parsed into an empty array. Here the values are embedded as a real JSON array, unlike
         * deliverAsyncResult, which embeds its result as a string.
         */
        private fun runDiParsBatchTask(sji: SentryJsInterface, templatesJson: String, requestId: String) {
            val valuesJson = try {
                sji.apiClientProvider().resolveTemplates(templatesJson)
            } catch (_: Exception) {
                "[]"
            }
            val resultJson = JSONObject()
                .put("id", requestId)
                .put("values", JSONArray(valuesJson))
                .toString()
            (sji.webHost as MainActivity).callJsFunction("__onDiParsBatchResult", resultJson)
        }

        /**
         * Worker body for getVideoInfoAsync. The "{}" fallback is also passed to saveVideoInfo
         * before the result is delivered through deliverAsyncResult as a string field.
         */
        private fun runVideoInfoTask(sji: SentryJsInterface, key: String, requestId: String) {
            val result = try {
                sji.apiClientProvider().fetchVideoInfo(key)
            } catch (_: Exception) {
                "{}"
            }
            saveVideoInfo(sji.context.applicationContext, key, result)
            sji.deliverAsyncResult("__onVideoInfoResult", requestId, result)
        }

        /**
         * Asynchronous twin of setApiConnection. It builds the same success and failure objects,
         * but the reply goes to __onSetApiConnectionResult instead of being returned.
         */
        private fun runSetApiConnectionTask(
            host: String,
            port: Int,
            auth: String,
            ssl: Boolean,
            sji: SentryJsInterface,
            requestId: String
        ) {
            // resolveConnection returning null means the endpoint could not be reached. The
            // failure baseUrl is then rebuilt from the raw inputs: a blank host becomes the
            // loopback address, and the port is clamped into 1..65535, so port 0 becomes 1 and
            // 70000 becomes 65535.
            val result = try {
                resolveConnection(host, port, auth, ssl)?.let { conn ->
                    sji.onConnectionChange(conn.host, conn.port, conn.auth, conn.ssl)
                    JSONObject()
                        .put("success", true)
                        .put("baseUrl", conn.baseUrl())
                        .put("secure", conn.ssl)
                        .put("message", "连接已更新")
                } ?: JSONObject()
                    .put("success", false)
                    .put("baseUrl", "${if (ssl) "https" else "http"}://${host.trim().ifEmpty { "127.0.0.1" }}:${port.coerceIn(1, 65535)}")
                    .put("secure", ssl)
                    .put("message", "无法连接，请检查 IP/端口/迪加是否运行")
            } catch (_: Exception) {
                // The exception branch carries no baseUrl or secure field, only success and
                // message.
                JSONObject()
                    .put("success", false)
                    .put("message", "更新失败")
            }
            // The id is added after the branch, so success, unreachable and exception results all
            // carry it.
            result.put("id", requestId)
            (sji.webHost as MainActivity).callJsFunction("__onSetApiConnectionResult", result.toString())
        }

        /**
         * Worker body for shareVideo. It downloads the whole stream into the app cache and opens
         * the share sheet, then publishes its JSON result through resultHolder and releases the
         * caller blocked on latch.
         */
        private fun runShareVideoTask(
            sji: SentryJsInterface,
            videoUrl: String,
            title: String,
            resultHolder: Ref.ObjectRef<String?>,
            latch: CountDownLatch
        ) {
            val helper = sji.transferHelper
            val appContext = helper.context
            // A blank URL fails at once without touching the network.
            val result = if (videoUrl.isBlank()) {
                VideoLibrary.buildResult("无效的播放地址", false, "", "")
            } else {
                // The sanitized title becomes the cached file's name, so sharing two videos with
                // the same title reuses and overwrites the same file.
                val fileName = VideoLibrary.sanitizeFileName(title)
                try {
                    val request = Request.Builder()
                        .url(videoUrl)
                        .get()
                        .build()
                    HttpClients.cachingClientFor(videoUrl, 15000L, 180000L, 60000L)
                        .newCall(request).execute().use { resp ->
                            if (!resp.isSuccessful) {
                                VideoLibrary.buildResult("下载失败 HTTP ${resp.code}", false, "", "")
                            } else {
                                // With OkHttp a successful response normally has a body, but the
                                // null case is still mapped to an empty-response result.
                                val body = resp.body
                                if (body == null) {
                                    VideoLibrary.buildResult("空响应", false, "", "")
                                } else {
                                    // Files go under cacheDir/share, which must be covered by the
                                    // app's FileProvider paths configuration for getUriForFile to
                                    // accept them.
                                    val shareDir = File(appContext.cacheDir, "share")
                                    shareDir.mkdirs()
                                    val file = File(shareDir, fileName)
                                    FileOutputStream(file).use { out ->
                                        body.byteStream().copyTo(out, 8192)
                                    }
                                    // The authority is packageName + ".fileprovider" and must
                                    // match the provider declared in the manifest, or
                                    // getUriForFile throws and the catch below turns that into a
                                    // failure result.
                                    val uri = FileProvider.getUriForFile(
                                        appContext,
                                        appContext.packageName + ".fileprovider",
                                        file
                                    )
                                    helper.shareUri(uri)
                                    VideoLibrary.buildResult("已打开分享", true, "", "")
                                }
                            }
                        }
                } catch (e: Exception) {
                    VideoLibrary.buildResult(e.message ?: "分享失败", false, "", "")
                }
            }
            // The holder is written before countDown. The latch gives the waiting thread a
            // happens-before edge, so it reads this value and not the preset default.
            resultHolder.element = result.toString()
            latch.countDown()
        }

        /**
         * Worker body for downloadVideoAsync. It resolves the stream URL, runs the download with a
         * progress reporter bound to requestId, and always finishes through deliverDownloadResult,
         * which calls onVideoDownloadResult.
         */
        private fun runDownloadVideoTask(
            sji: SentryJsInterface,
            key: String,
            quality: String,
            requestId: String,
            label: String,
            metaJson: String
        ) {
            try {
                val videoUrl = sji.apiClientProvider().resolveVideoUrl(key, quality)
                // "Unknown" is the string this bridge uses as its fallback on errors, so it is
                // rejected here along with a blank URL.
                if (videoUrl.isBlank() || videoUrl == "Unknown") {
                    sji.deliverDownloadResult(
                        requestId, false, "无法获取播放地址"
                    )
                    return
                }
                // The trimmed id is the key the download runs under; cancelVideoDownload trims
                // too, so " 7 " and "7" name the same task. The progress reporter and the final
                // result still use the untrimmed requestId.
                val json = sji.transferHelper.downloadVideo(
                    requestId.trim(),
                    videoUrl,
                    label,
                    metaJson,
                    DownloadProgressReporter(sji, requestId)
                )
                // optBoolean and optString give false and "" when the helper's JSON lacks a field,
                // so a partial result reads as failure with no path.
                sji.deliverDownloadResult(
                    requestId,
                    json.optBoolean("success"),
                    json.optString("message"),
                    json.optString("path")
                )
            } catch (e: Exception) {
                sji.deliverDownloadResult(
                    requestId,
                    false,
                    e.message ?: "下载失败"
                )
            }
        }

        /**
         * Worker body for getVideoInfoBatchAsync. It fetches info for many keys in one call,
         * caches each usable entry on disk, then sends the whole array to
         * __onVideoInfoBatchResult.
         */
        private fun runVideoInfoBatchTask(sji: SentryJsInterface, keysJson: String, requestId: String) {
            val arrJson = try {
                sji.apiClientProvider().getVideoInfos(keysJson)
            } catch (_: Exception) {
                "[]"
            }
            try {
                val arr = JSONArray(arrJson)
                for (i in 0 until arr.length()) {
                    // Entries that are not objects, have a blank key, or whose info is neither an
                    // object nor a string are skipped. For example {"key":"a","info":5} is not
                    // cached, but {"key":" a ","info":"{}"} is cached under "a".
                    val item = arr.optJSONObject(i) ?: continue
                    val key = item.optString("key", "").trim()
                    if (key.isEmpty()) continue
                    val infoJson = when (val info = item.opt("info")) {
                        is JSONObject -> info.toString()
                        is String -> info
                        else -> continue
                    }
                    saveVideoInfo(sji.context.applicationContext, key, infoJson)
                }
            } catch (_: Throwable) {
            }
            // The array text is parsed again so the page receives real JSON objects, not a string.
            val resultJson = JSONObject()
                .put("id", requestId)
                .put("results", JSONArray(arrJson))
                .toString()
            (sji.webHost as MainActivity).callJsFunction("__onVideoInfoBatchResult", resultJson)
        }
    }

    /**
     * Shared reply path for single-value async calls. The result is stored as a string, so
     * resultJson "{}" with id "r1" arrives as {"id":"r1","result":"{}"} and the page must parse
     * result itself.
     */
    private fun deliverAsyncResult(callbackName: String, requestId: String, resultJson: String) {
        val json = JSONObject()
            .put("id", requestId)
            .put("result", resultJson)
            .toString()
        (webHost as MainActivity).callJsFunction(callbackName, json)
    }

    /**
     * Replies go to onVideoDownloadResult, which has no "__" prefix unlike the other callbacks.
     * path defaults to "" for failures.
     */
    private fun deliverDownloadResult(requestId: String, success: Boolean, message: String, path: String = "") {
        val json = JSONObject()
            .put("id", requestId)
            .put("success", success)
            .put("message", message)
            .put("path", path)
            .toString()
        (webHost as MainActivity).callJsFunction("onVideoDownloadResult", json)
    }

    /**
     * Runs block and turns any Exception into false.
     */
    private fun runSafelyBool(block: () -> Boolean): Boolean = try {
        block()
    } catch (_: Exception) {
        false
    }

    /**
     * Runs block and turns any Exception into the "Unknown" fallback that the other getters in
     * this bridge also use.
     */
    private fun runSafelyString(block: () -> String): String = try {
        block()
    } catch (_: Exception) {
        "Unknown"
    }

    @JavascriptInterface @JvmOverloads
    fun setApiConnection(host: String, port: Int, auth: String, ssl: Boolean = !NetUtils.isLocalHost(host)): String = try {
        resolveConnection(host, port, auth, ssl)?.let { conn ->
            onConnectionChange(conn.host, conn.port, conn.auth, conn.ssl)
            JSONObject()
                .put("success", true)
                .put("baseUrl", conn.baseUrl())
                .put("secure", conn.ssl)
                .put("message", "连接已更新")
                .toString()
        } ?: JSONObject()
            .put("success", false)
            .put("baseUrl", "${if (ssl) "https" else "http"}://${host.trim().ifEmpty { "127.0.0.1" }}:${port.coerceIn(1, 65535)}")
            .put("secure", ssl)
            .put("message", "无法连接，请检查 IP/端口/迪加是否运行")
            .toString()
    } catch (_: Exception) {
        """{"success":false,"message":"更新失败"}"""
    }

    /**
     * Same probe and reply shape as setApiConnection, but onConnectionChange is never called, so
     * the active connection stays unchanged.
     */
    @JavascriptInterface @JvmOverloads
    fun testApiConnection(host: String, port: Int, auth: String, ssl: Boolean = !NetUtils.isLocalHost(host)): String = try {
        resolveConnection(host, port, auth, ssl)?.let { conn ->
            JSONObject()
                .put("success", true)
                .put("baseUrl", conn.baseUrl())
                .put("secure", conn.ssl)
                .put("message", "连接成功")
                .toString()
        } ?: JSONObject()
            .put("success", false)
            .put("baseUrl", "${if (ssl) "https" else "http"}://${host.trim().ifEmpty { "127.0.0.1" }}:${port.coerceIn(1, 65535)}")
            .put("secure", ssl)
            .put("message", "无法连接，请检查 IP/端口/迪加是否运行")
            .toString()
    } catch (_: Exception) {
        """{"success":false,"message":"测试失败"}"""
    }

    /**
     * Runs the set-connection work off the bridge thread; the reply arrives through
     * __onSetApiConnectionResult.
     */
    @JavascriptInterface
    fun setApiConnectionAsync(requestId: String, host: String, port: Int, auth: String, ssl: Boolean) {
        Thread { runSetApiConnectionTask(host, port, auth, ssl, this, requestId) }.start()
    }

    /**
     * Version fields are literals. appVersionCode in getHubUpdateStatus repeats the same code, so
     * both places must change together.
     */
    @JavascriptInterface
    fun getAppVersion(): String = JSONObject()
        .put("versionName", "1.1.1")
        .put("versionCode", 73)
        .put("assetRev", 403)
        .toString()

    /**
     * Returns the same versionName literal as getAppVersion.
     */
    @JavascriptInterface
    fun getAppVersionName(): String? = try {
        "1.1.1"
    } catch (_: Exception) {
        null
    }

    /**
     * Splits the client's baseUrl into the host, port and secure fields the connection form uses,
     * and passes auth and the raw baseUrl through.
     */
    @JavascriptInterface
    fun getApiConnection(): String = try {
        val client = apiClientProvider()
        val url = client.baseUrl
        // Whitespace and trailing slashes are stripped first. toHttpUrlOrNull gives null for
        // anything that is not a parseable http or https URL.
        val parsed = url.trim().trimEnd('/').toHttpUrlOrNull()
        val host = when {
            parsed == null -> "127.0.0.1"
            parsed.host.isNotEmpty() -> parsed.host
            else -> "127.0.0.1"
        }
        val port = if (parsed != null && parsed.port != -1) parsed.port else 8988
        JSONObject()
            .put("host", host)
            .put("port", port)
            .put("auth", client.auth)
            .put("secure", parsed?.isHttps == true)
            .put("baseUrl", url)
            .toString()
    } catch (_: Exception) {
        "Unknown"
    }

    /**
     * Returns baseUrl unmodified, without the trimming getApiConnection applies.
     */
    @JavascriptInterface
    fun getApiBaseUrl(): String = try {
        apiClientProvider().baseUrl
    } catch (_: Exception) {
        "Unknown"
    }

    /**
     * Hands back VideoLibrary's content URI for a downloaded item, or "" if the lookup throws.
     */
    @JavascriptInterface
    fun getLocalVideoPlayUrl(localId: String): String = try {
        transferHelper.getContentUriString(localId)
    } catch (_: Exception) {
        ""
    }

    /**
     * URLEncoder does form encoding, so a localId of "a b" becomes localId=a+b. Only surrounding
     * whitespace is trimmed first.
     */
    @JavascriptInterface
    fun getLocalVideoWebPlayUrl(localId: String): String = try {
        "https://local.proxy/localVideo?localId=" + URLEncoder.encode(localId.trim(), Charsets.UTF_8.name())
    } catch (_: Exception) {
        ""
    }

    /**
     * Pings the server synchronously on the bridge thread. If UpdateParser.parseVerified rejects
     * the body, the page gets ok false with skipped true instead of an error.
     */
    @JavascriptInterface
    fun getVerifiedHubStatus(): String {
        val body = PingClient.pingServer(context.applicationContext)
        val payload = UpdateParser.parseVerified(body) ?: return JSONObject()
            .put("ok", false)
            .put("skipped", true)
            .toString()
        return payload.toString()
    }

    /**
     * Builds the update and announcement state from the last cached ping body in preferences
     * rather than a new request. When that body is missing or fails verification,
     * latestVersionCode is 0, hasUpdate is false and the announcement fields come from
     * parseAnnouncement(null).
     */
    @JavascriptInterface
    fun getHubUpdateStatus(): String {
        val a = webHost as MainActivity
        val payload = UpdateParser.parseVerified(
            a.prefs.prefs.getString("hub_last_ping", "").orEmpty()
        )
        // Two-step default: optInt gives 0 for a missing field, and the elvis gives 0 when there
        // is no payload.
        val latestVersionCode = payload?.optInt("latestVersionCode", 0) ?: 0
        val update = payload?.let { UpdateParser.parseOptionalUpdate(it) }
        val (announcement, announcementId) = a.parseAnnouncement(payload)
        val dismissedAnnouncementId = a.prefs.prefs.getString("dismissed_announcement_id", "").orEmpty()
        // The announcement is shown only when both its text and id are non-empty and the id
        // differs from the one stored by dismissHubAnnouncement.
        val showAnnouncement = announcement.isNotEmpty() &&
            announcementId.isNotEmpty() &&
            announcementId != dismissedAnnouncementId
        return JSONObject()
            .put("gateStatus", a.prefs.prefs.getString("hub_gate_status", "").orEmpty())
            .put("lastPingAt", a.prefs.prefs.getLong("hub_last_ping_at", 0L))
            .put("appVersionCode", 73)
            .put("latestVersionCode", latestVersionCode)
            .put("latestVersionName", payload?.optString("latestVersionName", "").orEmpty())
            .put("hasUpdate", update != null)
            .put("updateMessage", update?.message.orEmpty())
            .put("downloadUrl", update?.downloadUrl?.trim().orEmpty())
            .put("dismissedCode", a.prefs.prefs.getInt("dismissed_optional_update_code", 0))
            .put("announcement", announcement)
            .put("announcementId", announcementId)
            .put("dismissedAnnouncementId", dismissedAnnouncementId)
            .put("showAnnouncement", showAnnouncement)
            .toString()
    }

    /**
     * Records the current announcement id as dismissed, so getHubUpdateStatus then reports
     * showAnnouncement false until the announcement id changes.
     */
    @JavascriptInterface
    fun dismissHubAnnouncement(): String {
        val a = webHost as MainActivity
        val payload = UpdateParser.parseVerified(
            a.prefs.prefs.getString("hub_last_ping", "").orEmpty()
        )
        val announcementId = a.parseAnnouncement(payload).second
        if (announcementId.isNotEmpty()) {
            // commit() writes synchronously before returning, so the next status call sees the
            // stored id.
            a.prefs.prefs.edit()
                .putString("dismissed_announcement_id", announcementId.trim())
                .commit()
        }
        // Reports success whether or not there was an announcement id to store.
        return JSONObject().put("success", true).put("showAnnouncement", false).toString()
    }

    /**
     * Guards are checked in order: a forced-upgrade block wins over an in-progress check. Only
     * when both are clear does it start a new check and return at once, without waiting for the
     * outcome.
     */
    @JavascriptInterface
    fun checkForAppUpdate(): String {
        val a = webHost as MainActivity
        if (a.updateChecked) {
            return JSONObject()
                .put("success", false)
                .put("message", "当前版本已被强制升级拦截")
                .toString()
        }
        if (a.updateCheckRunning) {
            return JSONObject()
                .put("success", false)
                .put("message", "正在检查更新…")
                .toString()
        }
        a.lastUpdateCheckTime = 0
        a.checkForUpdate(!a.hubGatePassed)
        return JSONObject()
            .put("success", true)
            .put("message", "已开始检查")
            .toString()
    }

    /**
     * Shows the optional-update dialog from the cached verified ping. It fails with a message when
     * the version is blocked, when no verified result is cached, or when parseOptionalUpdate finds
     * no optional update.
     */
    @JavascriptInterface
    fun promptAppUpdateDownload(): String {
        val a = webHost as MainActivity
        if (a.updateChecked) {
            return JSONObject()
                .put("success", false)
                .put("message", "当前版本已被强制升级拦截")
                .toString()
        }
        val payload = UpdateParser.parseVerified(
            a.prefs.prefs.getString("hub_last_ping", "").orEmpty()
        ) ?: return JSONObject()
            .put("success", false)
            .put("message", "暂无更新检查结果")
            .toString()
        val update = UpdateParser.parseOptionalUpdate(payload)
            ?: return JSONObject()
                .put("success", false)
                .put("message", "当前已是最新版本")
                .toString()
        // The dialog is posted to the UI thread and success is returned before it appears.
        a.runOnUiThread { a.showOptionalUpdateDialog(update) }
        return JSONObject().put("success", true).toString()
    }

    /**
     * Whatever openExternalUrl reports becomes the success flag.
     */
    @JavascriptInterface
    fun openExternalUrl(url: String): String {
        val opened = (webHost as MainActivity).openExternalUrl(url)
        return JSONObject().put("success", opened).toString()
    }

    /**
     * Reads a bundled asset as UTF-8 text. An invalid path returns "", while a missing or
     * unreadable asset returns "Unknown".
     */
    @JavascriptInterface
    fun readAssetText(fileName: String): String {
        return try {
            val path = fileName.trim().removePrefix("/")
            // For example "/web/a.json" becomes "web/a.json" and is read, while "web/../x" or any
            // path with a backslash is refused.
            if (path.isEmpty() || path.contains("..") || path.contains('\\')) return ""
            context.assets.open(path).bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (_: Exception) {
            "Unknown"
        }
    }

    /**
     * Tunnel control runs on the UI thread through runOnUiThreadAndWait, and its string result is
     * returned to the page.
     */
    @JavascriptInterface
    fun startP2PTunnel(secret: String, auth: String, tunnelMode: String): String {
        return (webHost as MainActivity).runOnUiThreadAndWait {
            // The mode is set before start so it is in place when the tunnel starts. The status
            // JSON is labelled with the connecting text instead of waiting for the connection.
            P2PManager.setTunnelMode(P2PManager.TunnelMode.fromStorage(tunnelMode))
            P2PManager.start(secret, auth)
            P2PManager.toStatusJson("连接中")
        }
    }

    @JavascriptInterface
    fun stopP2PTunnel(): String {
        return (webHost as MainActivity).runOnUiThreadAndWait {
            P2PManager.stop()
            P2PManager.toStatusJson()
        }
    }

    /**
     * Reads status directly on the bridge thread, unlike start and stop.
     */
    @JavascriptInterface
    fun getP2PStatus(): String {
        return P2PManager.toStatusJson()
    }

    /**
     * Returns the stored secret and auth in clear JSON along with the tunnel mode's storage value.
     */
    @JavascriptInterface
    fun getP2PSettings(): String {
        return JSONObject()
            .put("secret", P2PManager.getSecretKey())
            .put("auth", P2PManager.getAuth())
            .put("tunnelMode", P2PManager.getTunnelMode().value)
            .toString()
    }

    /**
     * Launches the QR scanner on the UI thread. Exceptions there are caught inside the block, so
     * they come back as failure JSON with a message.
     */
    @JavascriptInterface
    fun launchP2PQRScan(): String {
        val a = webHost as MainActivity
        return a.runOnUiThreadAndWait {
            try {
                if (P2PQRScanActivity.launch(a)) {
                    """{"success":true}"""
                } else {
                    JSONObject()
                        .put("success", false)
                        .put("message", "当前界面无法打开扫码")
                        .toString()
                }
            } catch (e: Exception) {
                JSONObject()
                    .put("success", false)
                    .put("message", e.message ?: "无法打开扫码")
                    .toString()
            }
        }
    }

    /**
     * Embedded-player calls all follow one pattern: run the activity method on the UI thread
     * through runOnUiThreadAndWait and return its string to the page unchanged.
     */
    @JavascriptInterface
    fun startEmbeddedNativePlayer(url: String): String {
        val a = webHost as MainActivity
        return a.runOnUiThreadAndWait {
            a.startEmbeddedPlayer(url)
        }
    }

    /**
     * Always replies with success once releaseEmbeddedPlayer returns without throwing.
     */
    @JavascriptInterface
    fun releaseEmbeddedNativePlayer(): String {
        val a = webHost as MainActivity
        return a.runOnUiThreadAndWait {
            a.releaseEmbeddedPlayer()
            """{"success":true}"""
        }
    }

    /**
     * The layout JSON is passed through unparsed; its format is defined by
     * updateEmbeddedPlayerLayout.
     */
    @JavascriptInterface
    fun updateEmbeddedNativePlayerLayout(json: String): String {
        val a = webHost as MainActivity
        return a.runOnUiThreadAndWait {
            a.updateEmbeddedPlayerLayout(json)
        }
    }

    /**
     * Returns the player state JSON built by the activity.
     */
    @JavascriptInterface
    fun getEmbeddedNativePlayerState(): String {
        val a = webHost as MainActivity
        return a.runOnUiThreadAndWait {
            a.getEmbeddedPlayerStateJson()
        }
    }

    /**
     * maxWidth is forwarded to the activity's frame peek as given.
     */
    @JavascriptInterface
    fun peekEmbeddedNativePlayerFrame(maxWidth: Int): String {
        val a = webHost as MainActivity
        return a.runOnUiThreadAndWait {
            a.peekEmbeddedPlayerFrame(maxWidth)
        }
    }

    /**
     * Variant that takes its options as a JSON string, passed through unparsed.
     */
    @JavascriptInterface
    fun peekEmbeddedNativePlayerFrameEx(json: String): String {
        val a = webHost as MainActivity
        return a.runOnUiThreadAndWait {
            a.peekEmbeddedPlayerFrameEx(json)
        }
    }

    /**
     * Frame capture, run on the UI thread like the other player calls.
     */
    @JavascriptInterface
    fun captureEmbeddedNativePlayerFrame(): String {
        val a = webHost as MainActivity
        return a.runOnUiThreadAndWait {
            a.captureEmbeddedPlayerFrame()
        }
    }

    /**
     * Times arrive as Double because page numbers cross the bridge that way. The value is
     * forwarded to the activity in milliseconds as given.
     */
    @JavascriptInterface
    fun seekEmbeddedNativePlayer(timeMs: Double): String {
        val a = webHost as MainActivity
        return a.runOnUiThreadAndWait {
            a.seekEmbeddedPlayer(timeMs)
        }
    }

    /**
     * Forwards the playback rate unchanged.
     */
    @JavascriptInterface
    fun setEmbeddedNativePlaybackRate(rate: Double): String {
        val a = webHost as MainActivity
        return a.runOnUiThreadAndWait {
            a.setEmbeddedPlayerPlaybackRate(rate)
        }
    }

    /**
     * Sets the playing state explicitly, unlike toggleEmbeddedNativePlayback.
     */
    @JavascriptInterface
    fun setEmbeddedNativePlaying(playing: Boolean): String {
        val a = webHost as MainActivity
        return a.runOnUiThreadAndWait {
            a.setEmbeddedPlayerPlaying(playing)
        }
    }

    /**
     * Forwards the mute flag.
     */
    @JavascriptInterface
    fun setEmbeddedNativeMuted(muted: Boolean): String {
        val a = webHost as MainActivity
        return a.runOnUiThreadAndWait {
            a.setEmbeddedPlayerMuted(muted)
        }
    }

    /**
     * Flips the current play or pause state inside the activity.
     */
    @JavascriptInterface
    fun toggleEmbeddedNativePlayback(): String {
        val a = webHost as MainActivity
        return a.runOnUiThreadAndWait {
            a.toggleEmbeddedPlayback()
        }
    }

    /**
     * Switches the embedded player to a different live URL without releasing it first.
     */
    @JavascriptInterface
    fun switchEmbeddedNativeLiveUrl(url: String): String {
        val a = webHost as MainActivity
        return a.runOnUiThreadAndWait {
            a.switchEmbeddedLiveUrl(url)
        }
    }

    /**
     * Recording of the live stream is started and stopped by the activity on the UI thread.
     */
    @JavascriptInterface
    fun startLiveStreamRecord(url: String): String {
        val a = webHost as MainActivity
        return a.runOnUiThreadAndWait {
            a.startLiveRecord(url)
        }
    }

    @JavascriptInterface
    fun stopLiveStreamRecord(): String {
        val a = webHost as MainActivity
        return a.runOnUiThreadAndWait {
            a.stopLiveRecord()
        }
    }

    /**
     * Starts a loopback HTTP relay for a live FLV URL and returns the local URL the player should
     * open. Any earlier relay is stopped first, so only one runs at a time.
     */
    @JavascriptInterface
    fun startLiveFlvRelay(url: String): String {
        val liveUrl = url.trim()
        if (liveUrl.isEmpty()) {
            return JSONObject()
                .put("success", false)
                .put("message", "实时流地址无效")
                .toString()
        }
        // LiveFlvRelay.lock guards stop, bind and the stores of server, port and thread, so
        // concurrent start and stop calls cannot interleave halfway.
        synchronized(LiveFlvRelay.lock) {
            LiveFlvRelay.stop()
            return try {
                val server = ServerSocket()
                // Binding port 0 lets the OS choose a free port. Binding to loopback keeps the
                // relay reachable only from this device.
                server.bind(InetSocketAddress("127.0.0.1", 0))
                LiveFlvRelay.server = server
                LiveFlvRelay.port = server.localPort
                val thread = Thread({ LiveFlvRelay.serveLoop(server, liveUrl) }, "LiveFlvRelay")
                // A daemon thread does not keep the process alive once other threads end.
                thread.isDaemon = true
                LiveFlvRelay.thread = thread
                thread.start()
                // The local URL uses the port just bound, so a second start usually gets a
                // different URL.
                JSONObject()
                    .put("success", true)
                    .put("localUrl", "http://127.0.0.1:${LiveFlvRelay.port}/live/camera.flv")
                    .toString()
            } catch (e: Exception) {
                // stop() on failure clears whatever was stored before the exception, such as a
                // bound server with no thread.
                LiveFlvRelay.stop()
                JSONObject()
                    .put("success", false)
                    .put("message", e.message ?: "本地中继启动失败")
                    .toString()
            }
        }
    }

    /**
     * Takes the same lock as start, so it cannot run in the middle of a start.
     */
    @JavascriptInterface
    fun stopLiveFlvRelay(): String {
        synchronized(LiveFlvRelay.lock) {
            LiveFlvRelay.stop()
        }
        return JSONObject().put("success", true).toString()
    }

    /**
     * The flag is set on the bridge thread; the UI change is posted to the UI thread without
     * waiting.
     */
    @JavascriptInterface
    fun setPlayerLandscape(enabled: Boolean) {
        val a = webHost as MainActivity
        a.embeddedFullscreen = enabled
        a.runOnUiThread { a.applyEmbeddedFullscreenUi(enabled) }
    }

    /**
     * Only sets the activity flag; nothing is posted to the UI thread.
     */
    @JavascriptInterface
    fun setPlayerImmersive(active: Boolean) {
        (webHost as MainActivity).embeddedPlaying = active
    }

    /**
     * A no-op when no embedded player exists at the time the posted block runs.
     */
    @JavascriptInterface
    fun setLiveViewNativeOverlay(active: Boolean) {
        val a = webHost as MainActivity
        a.runOnUiThread {
            a.embeddedPlayer?.liveViewNativeOverlay = active
        }
    }

    /**
     * Opens a raw URL in the native player. A blank URL fails, and a blank title falls back to the
     * live-view label.
     */
    @JavascriptInterface
    fun playUrlNative(url: String, title: String): String {
        return try {
            val videoUrl = url.trim()
            if (videoUrl.isEmpty()) {
                return JSONObject().put("success", false).put("message", "无效地址").toString()
            }
            (webHost as MainActivity).openVideoPlayer(
                videoUrl,
                title.trim().ifEmpty { "实时画面" }
            )
            JSONObject().put("success", true).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("success", false)
                .put("message", e.message ?: "播放失败")
                .toString()
        }
    }

    /**
     * Resolves the recording's stream URL on the bridge thread, then opens it with a default
     * recording title. A blank key or a blank resolved URL gives failure JSON without opening
     * anything.
     */
    @JavascriptInterface
    fun playVideoNative(key: String, title: String, quality: String): String {
        return try {
            val videoKey = key.trim()
            if (videoKey.isEmpty()) {
                return """{"success":false,"message":"无效的视频"}"""
            }
            val streamUrl = apiClientProvider().resolveVideoUrl(videoKey, quality)
            if (streamUrl.isBlank()) {
                return """{"success":false,"message":"无法获取播放地址"}"""
            }
            (webHost as MainActivity).openVideoPlayer(
                streamUrl,
                title.trim().ifEmpty { "录像播放" }
            )
            JSONObject().put("success", true).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("success", false)
                .put("message", e.message ?: "播放失败")
                .toString()
        }
    }

    /**
     * Blocks the calling bridge thread while a worker downloads and shares the file.
     * resolveVideoUrl runs before the try-free section, so an exception from it propagates to the
     * bridge.
     */
    @JavascriptInterface
    fun shareVideo(key: String, label: String, quality: String): String {
        val streamUrl = apiClientProvider().resolveVideoUrl(key, quality)
        if (streamUrl.isBlank() || streamUrl == "Unknown") {
            return """{"success":false,"message":"无法获取播放地址"}"""
        }
        // The holder starts with a failure JSON, so that text is what comes back if the worker has
        // not published a result in time.
        val latch = CountDownLatch(1)
        val result = Ref.ObjectRef<String?>().apply {
            element = """{"success":false,"message":"分享失败"}"""
        }
        Thread { runShareVideoTask(this, streamUrl, label, result, latch) }.start()
        // Waits up to 190 seconds. await returns on timeout without error, and the worker keeps
        // running after that.
        latch.await(190L, TimeUnit.SECONDS)
        return result.element as String
    }

    /**
     * Synchronous download: the page gets VideoLibrary's JSON result when the download finishes.
     */
    @JavascriptInterface
    fun downloadVideo(key: String, label: String, quality: String, metaJson: String): String {
        return try {
            val client = apiClientProvider()
            val streamUrl = client.resolveVideoUrl(key, quality)
            if (streamUrl.isBlank() || streamUrl == "Unknown") {
                return """{"success":false,"message":"无法获取播放地址"}"""
            }
            // An empty request id and a no-op progress listener are passed, so no progress is
            // reported for this path.
            transferHelper.downloadVideo(
                "",
                streamUrl,
                label,
                metaJson,
                NoOpLongListener.INSTANCE
            ).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("success", false)
                .put("message", e.message ?: "下载失败")
                .toString()
        }
    }

    /**
     * Returns the library's list as JSON text, or "[]" if listing throws.
     */
    @JavascriptInterface
    fun listDownloadedVideos(): String = try {
        transferHelper.listVideos().toString()
    } catch (_: Exception) {
        "[]"
    }

    /**
     * Result JSON comes from VideoLibrary; only thrown exceptions are mapped here.
     */
    @JavascriptInterface
    fun shareDownloadedVideo(localId: String): String = try {
        transferHelper.shareVideo(localId).toString()
    } catch (e: Exception) {
        JSONObject()
            .put("success", false)
            .put("message", e.message ?: "分享失败")
            .toString()
    }

    /**
     * Same mapping as shareDownloadedVideo, with a delete-failure fallback message.
     */
    @JavascriptInterface
    fun deleteDownloadedVideo(localId: String): String = try {
        transferHelper.deleteVideo(localId).toString()
    } catch (e: Exception) {
        JSONObject()
            .put("success", false)
            .put("message", e.message ?: "删除失败")
            .toString()
    }

    /**
     * Returns true only if an active task is registered under the trimmed id. A blank id, an
     * unknown id or any exception gives false.
     */
    @JavascriptInterface
    fun cancelVideoDownload(requestId: String): Boolean = try {
        val id = requestId.trim()
        if (id.isBlank()) false else {
            val task = transferHelper.activeTasks[id]
            if (task != null) {
                // The stop flag is set before the recorder is cancelled, so the task already sees
                // the stop request when its recorder aborts. recorder may be null, in which case
                // only the flag is set.
                task.stopRequested = true
                task.recorder?.cancel()
                true
            } else {
                false
            }
        }
    } catch (_: Exception) {
        false
    }

    /**
     * Download progress and the final result arrive through the reporter and the
     * onVideoDownloadResult callback.
     */
    @JavascriptInterface
    fun downloadVideoAsync(requestId: String, key: String, label: String, quality: String, metaJson: String) {
        Thread { runDownloadVideoTask(this, key, quality, requestId, label, metaJson) }.start()
    }

    /**
     * Scans the LAN on a worker thread while the bridge thread waits up to 95 seconds. If the wait
     * times out, the preset failure JSON is returned.
     */
    @JavascriptInterface
    fun discoverLanDevices(port: Int, auth: String, hintHost: String): String {
        val latch = CountDownLatch(1)
        val resultHolder = Ref.ObjectRef<String?>().apply {
            element = """{"success":false,"devices":[],"message":"搜索失败"}"""
        }
        Thread {
            try {
                val appContext = context.applicationContext
                val scan = HostFinder.scanHosts(appContext, port, auth, hintHost)
                val subnetsJson = JSONArray(scan.scannedSubnets)
                val devices = scan.devices
                // The first matching case wins. With two devices the message reads "找到 2 台设备".
                // With none, hotspot mode has its own hint, then a message listing the scanned
                // subnets joined by "、", then a generic manual-entry hint.
                val message = when {
                    devices.length() > 0 -> "找到 ${devices.length()} 台设备"
                    scan.hotspotMode -> "未找到设备。热点 10.x 网段：请先把车机 WLAN 里的 IP 填到上方再搜索，或直接测试连接"
                    scan.scannedSubnets.isNotEmpty() ->
                        "未找到迪加 API（已扫描 ${scan.scannedSubnets.joinToString("、")}），请确认迪加已启动并允许局域网访问"
                    else -> "未找到迪加 API，请手动填写车机 IP 或域名"
                }
                resultHolder.element = JSONObject()
                    .put("success", true)
                    .put("devices", devices)
                    .put("count", devices.length())
                    .put("hotspotMode", scan.hotspotMode)
                    .put("scannedSubnets", subnetsJson)
                    .put("message", message)
                    .toString()
            } catch (e: Exception) {
                // The error result keeps the same devices field as an empty array so the page can
                // read it either way.
                resultHolder.element = JSONObject()
                    .put("success", false)
                    .put("devices", JSONArray())
                    .put("message", e.message ?: "搜索失败")
                    .toString()
            } finally {
                // countDown sits in finally so the waiting thread is released on success and on
                // exceptions.
                latch.countDown()
            }
        }.start()
        latch.await(95L, TimeUnit.SECONDS)
        return resultHolder.element as String
    }

    /**
     * An empty or whitespace-only key list returns "{}" without a request, and a null response
     * from post also becomes "{}".
     */
    @JavascriptInterface
    fun getConf(keys: String): String = try {
        val client = apiClientProvider()
        val trimmedKeys = keys.trim()
        if (trimmedKeys.isEmpty()) "{}" else client.post("/api/getConf", mapOf("keys" to trimmedKeys)) ?: "{}"
    } catch (_: Exception) {
        "Unknown"
    }

    /**
     * The command string is passed to sendCommand as given.
     */
    @JavascriptInterface
    fun sendCmd(cmd: String): String = try {
        apiClientProvider().sendCommand(cmd)
    } catch (_: Exception) {
        """{"success":false,"message":"发送失败"}"""
    }

    /**
     * Fetches the info and caches it on disk before returning it.
     */
    @JavascriptInterface
    fun getVideoInfo(key: String): String = try {
        val result = apiClientProvider().fetchVideoInfo(key)
        saveVideoInfo(context.applicationContext, key, result)
        result
    } catch (_: Exception) {
        "Unknown"
    }

    /**
     * Async variant; the reply arrives at __onVideoInfoResult.
     */
    @JavascriptInterface
    fun getVideoInfoAsync(requestId: String, key: String) {
        Thread { runVideoInfoTask(this, key, requestId) }.start()
    }

    /**
     * Batch variant; keysJson is passed to getVideoInfos and the reply arrives at
     * __onVideoInfoBatchResult.
     */
    @JavascriptInterface
    fun getVideoInfoBatchAsync(requestId: String, keysJson: String) {
        Thread { runVideoInfoBatchTask(this, keysJson, requestId) }.start()
    }

    /**
     * Errors read as "no thumbnail on disk".
     */
    @JavascriptInterface
    fun hasVideoThumbDisk(key: String): Boolean = try {
        hasThumbDisk(context.applicationContext, key)
    } catch (_: Exception) {
        false
    }

    /**
     * Errors read as "not saved".
     */
    @JavascriptInterface
    fun saveVideoThumbDisk(key: String, raw: String): Boolean = try {
        saveThumbDisk(context.applicationContext, key, raw)
    } catch (_: Exception) {
        false
    }

    /**
     * Returns what removeThumbsDisk returns for the given names, or 0 for malformed JSON. Entries
     * are trimmed, blanks are dropped, and duplicates collapse in the set, so ["a"," a ","",5]
     * yields the names a and 5.
     */
    @JavascriptInterface
    fun removeVideoThumbDiskBatch(keysJson: String): Int = try {
        val arr = JSONArray(keysJson)
        val fileNames = mutableSetOf<String>()
        for (i in 0 until arr.length()) {
            val fileName = arr.optString(i, "").trim()
            if (fileName.isNotEmpty()) fileNames.add(fileName)
        }
        removeThumbsDisk(context.applicationContext, fileNames)
    } catch (_: Exception) {
        0
    }

    /**
     * Returns "" for a blank key or when no cached thumbnail exists; otherwise returns
     * thumbDiskPath for the trimmed key.
     */
    @JavascriptInterface
    fun getVideoThumbDiskUrl(key: String): String {
        return try {
            val safeKey = key.trim()
            if (safeKey.isEmpty()) return ""
            if (!hasThumbDisk(context.applicationContext, safeKey)) return ""
            thumbDiskPath(safeKey)
        } catch (_: Exception) {
            "Unknown"
        }
    }

    /**
     * Uses the fixed videoInfo path with an empty quality; this goes through NetUtils and not
     * apiClientProvider.
     */
    @JavascriptInterface
    fun getVideoThumbUrl(key: String): String = try {
        NetUtils.buildVideoUrl("/api/videoInfo", key, "")
    } catch (_: Exception) {
        "Unknown"
    }

    /**
     * Unlike the thumbnail URL, the path comes from the current client's videoPlayApiPath.
     */
    @JavascriptInterface
    fun getVideoPlayUrl(key: String, quality: String): String = try {
        NetUtils.buildVideoUrl(apiClientProvider().videoPlayApiPath, key, quality)
    } catch (_: Exception) {
        "Unknown"
    }

    /**
     * The preview text comes from the client unchanged.
     */
    @JavascriptInterface
    fun getVideoPreview(key: String, quality: String): String = try {
        apiClientProvider().getVideoPreview(key, quality)
    } catch (_: Exception) {
        "Unknown"
    }

    /**
     * Single-text variant of the template lookup; resolveTemplates below handles a batch.
     */
    @JavascriptInterface
    fun getDiPars(text: String): String = try {
        apiClientProvider().queryTextValue(text)
    } catch (_: Exception) {
        "Unknown"
    }

    @JavascriptInterface
    fun getDiParsBatch(templatesJson: String): String = try {
        apiClientProvider().resolveTemplates(templatesJson)
    } catch (_: Exception) {
        "Unknown"
    }

    /**
     * Async batch variant; the reply arrives at __onDiParsBatchResult.
     */
    @JavascriptInterface
    fun getDiParsBatchAsync(requestId: String, templatesJson: String) {
        Thread { runDiParsBatchTask(this, templatesJson, requestId) }.start()
    }

    /**
     * Camera list JSON from the client, or "Unknown" on error.
     */
    @JavascriptInterface
    fun getLiveCameras(): String = try {
        apiClientProvider().getLiveCameras()
    } catch (_: Exception) {
        "Unknown"
    }

    /**
     * Arguments are forwarded unchanged; the synchronous form returns "Unknown" on failure.
     */
    @JavascriptInterface
    fun getVideoDirs(subdir: Int, st: Long, et: Long): String = try {
        apiClientProvider().getVideoDirs(subdir, st, et)
    } catch (_: Exception) {
        "Unknown"
    }

    /**
     * The async form falls back to "[]" instead of "Unknown", so the page always receives
     * list-shaped text.
     */
    @JavascriptInterface
    fun getVideoDirsAsync(requestId: String, subdir: Int, st: Long, et: Long) {
        Thread {
            val result = try {
                apiClientProvider().getVideoDirs(subdir, st, et)
            } catch (_: Exception) {
                "[]"
            }
            deliverAsyncResult("__onVideoDirsResult", requestId, result)
        }.start()
    }

    /**
     * Synchronous listing; failures give "Unknown".
     */
    @JavascriptInterface
    fun getVideoFiles(openId: Int, dir: String): String = try {
        apiClientProvider().getVideoFiles(openId, dir)
    } catch (_: Exception) {
        "Unknown"
    }

    /**
     * As with directories, failures give "[]" and the reply arrives at __onVideoFilesResult.
     */
    @JavascriptInterface
    fun getVideoFilesAsync(requestId: String, openId: Int, dir: String) {
        Thread {
            val result = try {
                apiClientProvider().getVideoFiles(openId, dir)
            } catch (_: Exception) {
                "[]"
            }
            deliverAsyncResult("__onVideoFilesResult", requestId, result)
        }.start()
    }

    /**
     * Returns the resolved stream URL as given by the client.
     */
    @JavascriptInterface
    fun getVideoStreamUrl(key: String, quality: String): String = try {
        apiClientProvider().resolveVideoUrl(key, quality)
    } catch (_: Exception) {
        "Unknown"
    }

    /**
     * The probe result from the client is returned as is; only thrown exceptions become failure
     * JSON.
     */
    @JavascriptInterface
    fun probeVideoPlay(key: String): String = try {
        apiClientProvider().probeStreamPath(key)
    } catch (e: Exception) {
        JSONObject()
            .put("success", false)
            .put("message", e.message ?: "探测失败")
            .toString()
    }

    /**
     * Opens the live URL once, reads at most one chunk of up to 512 bytes, and reports the HTTP
     * code, content type, bytes read, whether an FLV header was seen, and a message for the page.
     */
    @JavascriptInterface
    fun probeLiveStreamUrl(url: String): String {
        val liveUrl = url.trim()
        if (liveUrl.isEmpty()) {
            return JSONObject()
                .put("success", false)
                .put("message", "实时流地址无效")
                .toString()
        }
        val tunnel = ProbeHelper.isTunnelUrl(liveUrl)
        // The longer "external" timeouts apply to tunnel URLs, to any https URL, and to hosts
        // NetUtils.isLocalHost does not treat as local. An unparseable URL or empty host is tested
        // as the loopback address.
        val useExternal = tunnel || liveUrl.startsWith("https://", ignoreCase = true) ||
            !NetUtils.isLocalHost(
                liveUrl.trim().trimEnd('/').toHttpUrlOrNull()?.host?.ifEmpty { "127.0.0.1" } ?: "127.0.0.1"
            )
        // External gets 18 s to connect and 25 s to read; otherwise 8 s and 10 s. The connect
        // value is also passed as the third timeout argument.
        val connectMs = if (useExternal) 18000L else 8000L
        val readMs = if (useExternal) 25000L else 10000L
        val probeClient = HttpClients.clientFor(liveUrl, connectMs, readMs, connectMs, false, true)
        val request = Request.Builder()
            .url(liveUrl)
            .get()
            .header("Accept", "*/*")
            .build()
        try {
            probeClient.newCall(request).execute().use { resp ->
                val httpCode = resp.code
                val contentType = resp.header("Content-Type").orEmpty()
                // Non-2xx responses return early with ProbeHelper's message for that code and
                // content type.
                if (!resp.isSuccessful) {
                    return JSONObject()
                        .put("success", false)
                        .put("httpCode", httpCode)
                        .put("contentType", contentType)
                        .put("message", ProbeHelper.failureMessage(httpCode, contentType))
                        .toString()
                }
                val body = resp.body ?: return JSONObject()
                    .put("success", false)
                    .put("httpCode", httpCode)
                    .put("contentType", contentType)
                    .put("message", ProbeHelper.failureMessage(httpCode, contentType))
                    .toString()
                // A single read may return fewer than 512 bytes, or -1 at end of stream. Three
                // bytes are enough for the header check below.
                val buffer = ByteArray(512)
                val bytesRead = body.byteStream().use { stream ->
                    stream.read(buffer)
                }
                // An FLV stream starts with the bytes "FLV"
                val hasFlv = bytesRead >= 3 &&
                    buffer[0] == 0x46.toByte() &&
                    buffer[1] == 0x4C.toByte() &&
                    buffer[2] == 0x56.toByte()
                // success only means that some bytes arrived. A stream without an FLV header still
                // reports success true, with hasFlvHeader false and an explanatory message.
                val stream = bytesRead > 0
                // The message stays empty only when FLV data was seen.
                val message = when {
                    !stream -> "服务器未返回流数据（HTTP $httpCode），请确认车机迪加千里眼已开启"
                    !hasFlv && bytesRead > 0 -> "已连接但未收到 FLV 数据（HTTP $httpCode），Content-Type=${contentType}"
                    else -> ""
                }
                return JSONObject()
                    .put("success", stream)
                    .put("httpCode", httpCode)
                    .put("contentType", contentType)
                    .put("bytesRead", bytesRead)
                    .put("hasFlvHeader", hasFlv)
                    .put("message", message)
                    .toString()
            }
        } catch (e: SocketTimeoutException) {
            // SocketTimeoutException is a subclass of IOException, so it has to be caught first to
            // get these timeout-specific messages. The text depends on whether the probe went
            // through a tunnel, an external host or the local network.
            val msg = if (useExternal) {
                if (ProbeHelper.isTunnelUrl(liveUrl)) {
                    "隧道连接超时，请确认穿透已连接且车机迪加已运行"
                } else {
                    "外网连接超时，请确认 FRP/域名可达且车机迪加已运行"
                }
            } else {
                "连接超时，请确认车机迪加已运行且与手机在同一网络"
            }
            return JSONObject()
                .put("success", false)
                .put("message", msg)
                .toString()
        } catch (e: IOException) {
            // Other I/O failures, such as refused connections, get a generic network-error
            // message.
            return JSONObject()
                .put("success", false)
                .put("message", "网络错误：${e.message ?: "无法连接车机"}")
                .toString()
        } catch (e: Exception) {
            return JSONObject()
                .put("success", false)
                .put("message", e.message ?: "探测失败")
                .toString()
        }
    }

    /**
     * Async ping; the reply arrives at __onPingResult through runPingTask.
     */
    @JavascriptInterface
    fun pingAsync(requestId: String) {
        Thread { runPingTask(this, requestId) }.start()
    }

    /**
     * Synchronous form of the same connection check, returning false on any exception.
     */
    @JavascriptInterface
    fun ping(): Boolean = try {
        apiClientProvider().checkConnection()
    } catch (_: Exception) {
        false
    }
}
