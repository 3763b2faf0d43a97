package com.velnenor.sentry.gonc

import android.content.Context
import android.content.SharedPreferences
import app.camera.preview.TaskDispatcher
import org.json.JSONObject

/**
 * The P2P tunnel to the head unit. A gonc tunnel (an outside Go NAT-traversal library) meets the
 * peer that shares the secret and offers the head unit's API on a local loopback port.
 *
 * Secret, auth and mode are kept in the app's prefs. Every state change is stored before the
 * callback runs, because the callback only passes the message and reads the state back through
 * [toStatusJson].
 */
object P2PManager {
    private const val PREFS_NAME = "velnenor_sentry_prefs"
    private const val KEY_SECRET = "p2p_secret"
    private const val KEY_AUTH = "p2p_auth"
    private const val KEY_MODE = "p2p_tunnel_mode"

    /** Where the local end of the tunnel listens (port 0: any free port). */
    private const val LISTEN = "127.0.0.1:0"

    enum class P2PStatus(val value: String) {
        IDLE("idle"),
        CONNECTING("connecting"),
        CONNECTED("connected"),
        ERROR("error"),
    }

    abstract class CallBack {
        abstract fun onStatusChange(status: P2PStatus, msg: String)
    }

    enum class TunnelMode(val value: String) {
        TCP("tcp"),
        UDP("udp");

        companion object {
            /** The mode saved as [value]; an unknown or missing value gives TCP. */
            @JvmStatic
            fun fromStorage(value: String?): TunnelMode =
                values().firstOrNull { it.value.equals(value?.trim(), ignoreCase = true) } ?: TCP
        }
    }

    /** The outside tunnel library, as [runTunnel] drives it. */
    fun interface TunnelLibrary {
        /**
         * Starts a tunnel to the peer that shares [secret]. Its local end listens on [listen]
         * ("host:port"); the outcome arrives through [events], possibly on other threads.
         */
        fun startP2PTunnel(secret: String, useUdp: Boolean, listen: String, events: TunnelEvents): TunnelSession
    }

    interface TunnelEvents {
        /** The tunnel is up; [endpoint] ("host:port") is its local end. */
        fun ready(endpoint: String)
        fun error(msg: String)
        fun stopped(code: Int)
    }

    fun interface TunnelSession {
        fun stop()
    }

    /** gonc through JNI (libgonc.so, shipped with the app's native libraries), loaded on first use. */
    private object NativeGonc : TunnelLibrary {
        override fun startP2PTunnel(secret: String, useUdp: Boolean, listen: String, events: TunnelEvents): TunnelSession {
            System.loadLibrary("gonc")
            val handle = nativeStart(secret, useUdp, listen, events)
            return TunnelSession { nativeStop(handle) }
        }

        @JvmStatic
        private external fun nativeStart(secret: String, useUdp: Boolean, listen: String, events: TunnelEvents): Long

        @JvmStatic
        private external fun nativeStop(handle: Long)
    }

    /** The tunnel library that [runTunnel] uses. */
    @JvmField
    @Volatile
    var library: TunnelLibrary = NativeGonc

    private var appContext: Context? = null
    private var callback: CallBack? = null

    @Volatile
    private var status = P2PStatus.IDLE

    @Volatile
    private var lastMessage = ""

    /** "host:port" of the tunnel's local end while it is up, else "". */
    @Volatile
    private var endpoint = ""

    private var session: TunnelSession? = null

    /** The tunnel thread of the latest [start]. */
    private var worker: Thread? = null

    /** Counts start and stop calls, so that events of an older tunnel are dropped. */
    private var generation = 0

    /** Keeps the context and the callback. Loads no native code. */
    fun init(context: Context, callBack: CallBack) {
        appContext = context.applicationContext
        callback = callBack
    }

    private fun prefs(): SharedPreferences? =
        appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getSecretKey(): String = prefs()?.getString(KEY_SECRET, "") ?: ""

    fun getAuth(): String = prefs()?.getString(KEY_AUTH, "") ?: ""

    fun getTunnelMode(): TunnelMode = TunnelMode.fromStorage(prefs()?.getString(KEY_MODE, null))

    fun setTunnelMode(mode: TunnelMode) {
        prefs()?.edit()?.putString(KEY_MODE, mode.value)?.apply()
    }

    /** Saves a secret without starting anything (the QR scan fills it in). */
    fun setSecretKey(secret: String) {
        prefs()?.edit()?.putString(KEY_SECRET, secret)?.apply()
    }

    /**
     * Saves secret and auth, reports "connecting" and returns at once; the tunnel starts on a
     * worker thread ([runTunnel]). A tunnel that is still running is stopped first.
     */
    fun start(secret: String, auth: String) {
        prefs()?.edit()?.putString(KEY_SECRET, secret)?.putString(KEY_AUTH, auth)?.apply()
        val mode = getTunnelMode()
        val thread = Thread(TaskDispatcher(secret, 2, mode), "P2PTunnel")
        replaceTunnel(thread, P2PStatus.CONNECTING, "连接中")
        thread.start()
    }

    /**
     * The tunnel thread: starts the library's tunnel to [peer] (the shared secret names the peer)
     * and turns its events into status changes.
     */
    @JvmStatic
    fun runTunnel(peer: String, mode: TunnelMode) {
        // Only the thread of the latest start() goes on; an older one that runs late would
        // otherwise take the newer tunnel's generation.
        val gen = synchronized(this) {
            if (Thread.currentThread() !== worker) return
            generation
        }
        val events = object : TunnelEvents {
            override fun ready(endpoint: String) = synchronized(this@P2PManager) {
                if (gen == generation) {
                    this@P2PManager.endpoint = endpoint
                    report(P2PStatus.CONNECTED, "已连接")
                }
            }

            override fun error(msg: String) = ended(gen, P2PStatus.ERROR, msg)

            override fun stopped(code: Int) = ended(gen, P2PStatus.IDLE, "隧道已断开")
        }
        try {
            // The lock is held until the session is kept, so that a stop() or a "ready" from the
            // library's thread sees it.
            synchronized(this) {
                if (gen == generation) session = library.startP2PTunnel(peer, mode == TunnelMode.UDP, LISTEN, events)
            }
        } catch (t: Throwable) {
            ended(gen, P2PStatus.ERROR, t.message ?: t.toString())
        }
    }

    private fun ended(gen: Int, newStatus: P2PStatus, msg: String) = synchronized(this) {
        if (gen == generation) {
            endpoint = ""
            session = null
            report(newStatus, msg)
        }
    }

    /** Stops the tunnel, if one runs, and reports "idle". */
    fun stop() = replaceTunnel(null, P2PStatus.IDLE, "已断开")

    /** Ends the current tunnel (events of older ones are dropped from now on) and reports the new state. */
    private fun replaceTunnel(newWorker: Thread?, newStatus: P2PStatus, msg: String) {
        val old = synchronized(this) {
            generation++
            worker = newWorker
            endpoint = ""
            report(newStatus, msg)
            session.also { session = null }
        }
        old?.stop()
    }

    /** Called with the lock held, so that status, endpoint and the page agree. */
    private fun report(newStatus: P2PStatus, msg: String) {
        status = newStatus
        lastMessage = msg
        callback?.onStatusChange(newStatus, msg)
    }

    /** The current state, with where the tunnel can be reached once it is up. */
    fun toStatusJson(msg: String = lastMessage): String {
        val current = status
        val local = endpoint
        return JSONObject()
            .put("success", current != P2PStatus.ERROR)
            .put("status", current.value)
            .put("connected", current == P2PStatus.CONNECTED)
            .put("running", current == P2PStatus.CONNECTING || current == P2PStatus.CONNECTED)
            .put("tunnelMode", getTunnelMode().value)
            .put("localAddress", local)
            .put("baseUrl", if (local.isEmpty()) "" else "http://$local")
            .put("message", msg)
            .toString()
    }
}
