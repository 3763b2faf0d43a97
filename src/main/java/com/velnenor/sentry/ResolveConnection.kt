package com.velnenor.sentry

import app.proxy.ResolvedConnection
import app.videoapi.VideoApiClient

/**
 * Normalises host (trimmed, 127.0.0.1 when blank), port (1..65535) and auth (trimmed), and returns them only when a
 * throw-away client on that address passes checkConnection; null otherwise.
 */
fun resolveConnection(host: String, port: Int, auth: String, ssl: Boolean): ResolvedConnection? {
    val conn = ResolvedConnection(host.trim().ifEmpty { "127.0.0.1" }, port.coerceIn(1, 65535), auth.trim(), ssl)
    val client = VideoApiClient(conn.baseUrl(), conn.auth, false, false, 0)
    return try {
        if (client.checkConnection()) conn else null
    } finally {
        client.shutdown()
    }
}

/** The scheme flag under the name the bridge reads. */
val ResolvedConnection.ssl: Boolean
    get() = secure
