@file:JvmName("DiskCache")

package com.velnenor.sentry

import android.content.Context
import android.util.Base64
import app.bridge.HexByteFormatter
import app.text.HexUtilsKt
import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest

// Video info and cover thumbnails kept on disk, keyed by the recording key: the page saves covers
// it has drawn, asks whether one is there, and loads it through thumb.proxy/cover (served by
// ProxyRequestHandler from getCoverFile). Video info is written as it is fetched.

/** `<sha256 of text, lowercase hex, joined with "">`, the same naming as the download caches. */
fun hashedName(text: String): String =
    HexUtilsKt.toHex(
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)),
        HexByteFormatter.FORMATTER_1
    )

/** The cover file for a recording key: `cache/video_thumbs/<hash of the trimmed key>.jpg`. */
fun getCoverFile(context: Context, key: String): File =
    File(File(context.cacheDir, "video_thumbs"), hashedName(key.trim()) + ".jpg")

/** The info file for a recording key: `cache/video_info/<hash of the trimmed key>.json`. */
fun getVideoInfoFile(context: Context, key: String): File =
    File(File(context.cacheDir, "video_info"), hashedName(key.trim()) + ".json")

/** Writes the info JSON for `key`. Never throws: a failed write only loses the cache entry. */
fun saveVideoInfo(context: Context, key: String, json: String) {
    try {
        if (key.isBlank()) return
        writeFile(getVideoInfoFile(context, key), json.toByteArray(Charsets.UTF_8))
    } catch (_: Throwable) {
    }
}

/** True when a non-empty cover is stored for the trimmed `key`. */
fun hasThumbDisk(context: Context, key: String): Boolean {
    if (key.isBlank()) return false
    val file = getCoverFile(context, key)
    return file.isFile && file.length() > 0
}

/**
 * Stores `raw` (base64 JPEG data, optionally as a `data:…;base64,` URL) as the cover for `key`.
 * False when the key is blank or the data decodes to nothing; a bad base64 text throws.
 */
fun saveThumbDisk(context: Context, key: String, raw: String): Boolean {
    if (key.isBlank()) return false
    val text = raw.trim()
    val data = if (text.startsWith("data:")) text.substringAfter(",", "") else text
    val bytes = Base64.decode(data, Base64.DEFAULT)
    if (bytes.isEmpty()) return false
    writeFile(getCoverFile(context, key), bytes)
    return true
}

/** Deletes the covers of `keys` and returns how many files were removed. */
fun removeThumbsDisk(context: Context, keys: Set<String>): Int =
    keys.count { key -> key.isNotBlank() && getCoverFile(context, key).delete() }

/** The URL the page loads a stored cover from (ProxyRequestHandler's thumb.proxy/cover route). */
fun thumbDiskPath(key: String): String =
    "https://thumb.proxy/cover?key=" + URLEncoder.encode(key.trim(), "UTF-8")

private fun writeFile(target: File, bytes: ByteArray) {
    target.parentFile?.mkdirs()
    target.writeBytes(bytes)
}
