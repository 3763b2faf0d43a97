/*
 * Builds a priority-ordered list of private three-octet subnets, then probes every host address in
 * them concurrently to find hosts that answer HTTP API requests on a given port. The subnets come
 * from a user hint, tethered interfaces, ConnectivityManager networks, raw interfaces and, when a
 * hotspot is active with nothing better found, a fixed fallback list. Duplicates are merged by
 * prefix, keeping the highest priority. scanHosts takes the findCandidates result and starts one
 * ProbeTask per address, each sharing a result queue, a countdown latch and a cache of
 * OkHttpClients keyed by network.
 */
package app.bridge

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import app.proxy.NetUtils
import app.videoapi.ProbeTask
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.Collections
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory
import org.json.JSONArray
import org.json.JSONObject

/**
 * Subnet discovery across network interfaces and scanning of LAN hosts.
 *
 * Also probes common private subnets as fallback when a hotspot is active.
 */
object HostFinder {

    /**
     * Returns candidate subnets ordered by priority (highest first).
     */
    fun findCandidates(context: Context, hintHost: String): List<SubnetInfo> {
        // Keyed by a prefix such as "192.168.1.". addCandidate keeps one entry per prefix, and the
        // final order comes from the priority sort, not from insertion order.
        val seen = LinkedHashMap<String, SubnetInfo>()  // prefix -> info (dedup)

        // 1. User-provided hint (highest priority)
        val trimmed = hintHost.trim()
        val parts = trimmed.split(".")
        if (parts.size == 4 && parts.all { it.toIntOrNull()?.let { n -> n in 0..255 } == true }) {
            if (isPrivateAddress(parts)) {
                val prefix = "${parts[0]}.${parts[1]}.${parts[2]}."
                addCandidate(seen, SubnetInfo(prefix, "", "user-hint", null, 200))
            }
        }

        // 2. Tethered interfaces (hotspot)
        getTetheredAddresses(context).forEach { info ->
            addCandidate(seen, info.copy(priority = 100))
        }

        // 3. Connectivity Manager linked networks (non-cellular, non-VPN)
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // Networks with a cellular or VPN transport are skipped, so only local links contribute
        // subnets.
        cm?.allNetworks?.forEach { network ->
            val caps = cm.getNetworkCapabilities(network) ?: return@forEach
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            ) return@forEach

            val lp = cm.getLinkProperties(network) ?: return@forEach
            val ifaceName = lp.interfaceName ?: return@forEach
            // Catches cellular interfaces by name even when the capabilities do not report a
            // cellular transport.
            if (isCellularIface(ifaceName)) return@forEach

            // A hotspot-like interface name wins over the transport type, so a Wi-Fi network on
            // "swlan0" gets 80 rather than 60.
            val priority = when {
                isHotspotIface(ifaceName) -> 80
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 60
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 55
                else -> 30
            }
            for (la in lp.linkAddresses) {
                // Only private, non-loopback IPv4 addresses count. The prefix is always the first
                // three octets whatever the real prefix length, so a /16 link is scanned as a
                // single /24.
                val addr = la.address as? Inet4Address ?: continue
                if (addr.isLoopbackAddress) continue
                val ip = addr.hostAddress ?: continue
                val parts = ip.split(".")
                if (parts.size != 4 || !isPrivateAddress(parts)) continue
                val prefix = "${parts[0]}.${parts[1]}.${parts[2]}."
                addCandidate(seen, SubnetInfo(prefix, ip, ifaceName, network, priority))
            }
        }

        // 4. Raw network interface scan
        val rawCandidates = ArrayList<SubnetInfo>()
        // Picks up interfaces that ConnectivityManager may not report. The descending sort only
        // orders rawCandidates; because ties keep the first entry added, hotspot-named interfaces
        // get there first.
        NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) }
            ?.filter { it.isUp && !it.isLoopback }
            ?.filter { !isCellularIface(it.name) }
            ?.sortedByDescending { if (isHotspotIface(it.name)) 40 else 20 }
            ?.forEach { iface ->
                iface.inetAddresses.toList().forEach { addr ->
                    if (addr !is Inet4Address || addr.isLoopbackAddress) return@forEach
                    val ip = addr.hostAddress ?: return@forEach
                    val parts = ip.split(".")
                    if (parts.size != 4 || !isPrivateAddress(parts)) return@forEach
                    val prefix = "${parts[0]}.${parts[1]}.${parts[2]}."
                    // A null network means requests to these hosts use the default client, whose
                    // sockets are not bound to any network.
                    rawCandidates.add(
                        SubnetInfo(prefix, ip, iface.name, null,
                            priority = if (isHotspotIface(iface.name)) 40 else 20))
                }
            }

        // 5. Raw interface candidates, with a minimum priority of 10
        rawCandidates.forEach { addCandidate(seen, it.copy(priority = maxOf(it.priority, 10))) }

        // 6. If hotspot is active but nothing found yet, add common private subnets
        val hasHotspot = isHotspotEnabled(context)
        // Any candidate at priority 50 or more (hint 200, tethered 100, hotspot 80, Wi-Fi 60,
        // Ethernet 55) counts, as do hotspot-named raw entries at 40.
        val hasHotspotCandidate = seen.values.any { it.priority >= 50 || isHotspotIface(it.iface) }
        if (hasHotspot && !hasHotspotCandidate) {
            // Fallback entries get priority 1, so they never replace a prefix already found and
            // always sort last.
            for (prefix in privateSubnets) {
                addCandidate(seen, SubnetInfo(prefix, "", "hotspot-fallback", null, priority = 1))
            }
        }

        // Sort by priority descending
        return seen.values.sortedByDescending { it.priority }
    }

    @JvmField
    val privateSubnets = listOf(
        "192.168.43.",
        "192.168.49.",
        "192.168.137.",
        "192.168.0.",
        "192.168.1.",
        "10.42.0.",
        "10.0.0.",
        "10.124.0.",
        "10.59.0.",
        "10.37.0.",
    )

    /**
     * An entry is replaced only on a strictly higher priority, so ties keep the first one seen.
     * Replacing a value for an existing key does not move it within the LinkedHashMap.
     */
    fun addCandidate(map: LinkedHashMap<String, SubnetInfo>, info: SubnetInfo) {
        val existing = map[info.prefix]
        if (existing == null || info.priority > existing.priority) {
            map[info.prefix] = info
        }
    }

    /**
     * Scans the candidate subnets for hosts answering the API on the given port.
     * Probes getConfs and getDiPars.
     */
    @Throws(InterruptedException::class)
    fun scanHosts(
        context: Context,
        port: Int,
        authKey: String,
        hintHost: String,
    ): ScanResult {
        val candidates = findCandidates(context, hintHost)
        val hotspotActive = isHotspotEnabled(context)

        if (candidates.isEmpty()) {
            return ScanResult(JSONArray(), emptyList(), hotspotActive)
        }

        val found = ConcurrentLinkedQueue<JSONObject>()
        val trimmedAuth = authKey.trim()
        val clientCache = ConcurrentHashMap<String, OkHttpClient>()

        // Build scan list: (host, prefix, network)
        val scanTargets = mutableSetOf<Triple<String, String, Network?>>()
        // Each candidate contributes hosts .1 through .254, minus the device's own address. Three
        // candidates without a local IP give 762 targets. The set drops exact duplicates, but the
        // same IP on a different Network stays separate.
        for (info in candidates) {
            for (h in 1..254) {
                val ip = info.prefix + h
                if (ip == info.localIp) continue
                scanTargets.add(Triple(ip, info.prefix, info.network))
            }
        }

        // Sixty-four threads probe concurrently. The latch starts at the target count and is
        // handed to every ProbeTask.
        val pool = Executors.newFixedThreadPool(64)
        val latch = CountDownLatch(scanTargets.size)
        scanTargets.forEach { target ->
            pool.execute(
                ProbeTask(target.third, target.first, port, trimmedAuth, found, latch, clientCache)
            )
        }
        // Waits at most 90 seconds and ignores whether the latch reached zero. shutdownNow then
        // interrupts unfinished probes, so found may hold only partial results.
        latch.await(90, TimeUnit.SECONDS)
        pool.shutdownNow()

        val hostsArray = JSONArray(found.sortedBy { it.optString("host") })
        val scannedPrefixes = candidates.map { it.prefix }.distinct()

        return ScanResult(hostsArray, scannedPrefixes, hotspotActive)
    }

    @JvmStatic
    fun cachedClient(cache: ConcurrentHashMap<String, OkHttpClient>, network: Network?): OkHttpClient {
        // Every null network shares the "__default__" key. computeIfAbsent builds at most one
        // client per key even when probe threads call it at the same time.
        val key = network?.toString() ?: "__default__"
        return cache.computeIfAbsent(key) { buildClient(network) }
    }

    /**
     * Returns SubnetInfo entries for the tethered interfaces.
     */
    fun getTetheredAddresses(context: Context): List<SubnetInfo> {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return emptyList()
        // Reaches a hidden ConnectivityManager method through reflection. Any failure, including
        // the method being absent, yields an empty array.
        val ifaces = try {
            val m = cm.javaClass.getDeclaredMethod("getTetheredIfaces")
            m.isAccessible = true
            @Suppress("UNCHECKED_CAST")
            (m.invoke(cm) as? Array<String>) ?: arrayOf()
        } catch (_: Exception) { arrayOf<String>() }

        return ifaces.mapNotNull { name ->
            val ni = runCatching { NetworkInterface.getByName(name) }.getOrNull() ?: return@mapNotNull null
            // Takes the interface's first non-loopback IPv4 address. Unlike the other paths, it
            // does not require the address to be private.
            val ip = Collections.list(ni.inetAddresses)
                .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
                ?.hostAddress ?: return@mapNotNull null
            val parts = ip.split(".")
            if (parts.size != 4) return@mapNotNull null
            SubnetInfo("${parts[0]}.${parts[1]}.${parts[2]}.", ip, name, null, priority = 100)
        }
    }

    fun isCellularIface(name: String): Boolean {
        val l = name.lowercase()
        return l.startsWith("rmnet") || l.startsWith("ccmni") || l.startsWith("pdp") ||
            l.startsWith("v4-rmnet") || l.contains("wwan") || l == "dummy0"
    }

    fun isHotspotIface(name: String): Boolean {
        val l = name.lowercase()
        // The "ap" prefix matches any name beginning with those letters, not just access-point
        // interfaces.
        return l.startsWith("ap") ||
            l.contains("softap") ||
            l.contains("tether") ||
            l == "wlan1" ||
            l == "swlan0" ||
            l == "p2p0" ||
            l.contains("rndis") ||
            l.contains("hotspot")
    }

    fun isHotspotEnabled(context: Context): Boolean {
        // Active tethering is enough on its own. Otherwise the check falls back to a reflective
        // isWifiApEnabled call, and any exception counts as disabled.
        if (getTetheredAddresses(context).isNotEmpty()) return true
        return try {
            val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wm.javaClass.getMethod("isWifiApEnabled").invoke(wm) as Boolean
        } catch (_: Exception) { false }
    }

    /**
     * Expects at least two elements and checks only the first two octets. For example, 172.16
     * through 172.31 pass, while 172.15 and 172.32 fail.
     */
    fun isPrivateAddress(parts: List<String>): Boolean {
        val a = parts[0].toIntOrNull() ?: return false
        val b = parts[1].toIntOrNull() ?: return false
        return a == 10 || (a == 192 && b == 168) || (a == 172 && b in 16..31)
    }

    /**
     * Uses a 120 ms connect timeout. Any failure returns false, and use closes the socket either
     * way.
     */
    fun isPortOpen(port: Int, host: String): Boolean {
        val socket = try { Socket() } catch (_: Exception) { return false }
        return try {
            socket.use { s -> s.connect(InetSocketAddress(host, port), 120); true }
        } catch (_: Exception) { false }
    }

    @JvmStatic
    fun probeHost(port: Int, host: String, authKey: String, client: OkHttpClient): Boolean {
        val base = NetUtils.buildBaseUrl(host, port)
        // getConfs is tried first; getDiPars, with a fixed text parameter, is requested only if
        // that fails.
        if (requestSucceeds(client, base, "/api/getConfs", authKey, emptyMap())) return true
        return requestSucceeds(client, base, "/api/getDiPars", authKey, mapOf("text" to "[\u8f66\u901f]"))
    }

    fun requestSucceeds(
        client: OkHttpClient,
        base: String,
        path: String,
        authKey: String,
        params: Map<String, String>,
    ): Boolean {
        // A host or port that does not form a valid URL counts as failure without making a
        // request.
        val url = "$base$path".toHttpUrlOrNull() ?: return false
        val localBuilder = url.newBuilder()
        params.forEach { (k, v) -> localBuilder.addQueryParameter(k, v) }
        // The auth parameter is appended after the other query parameters, and only when the key
        // is non-empty.
        if (authKey.isNotEmpty()) localBuilder.addQueryParameter("auth", authKey)
        val request = Request.Builder().apply { url(localBuilder.build()); get() }.build()
        return try {
            // Success requires a 2xx status and a non-blank body. Timeouts, refused connections
            // and other exceptions all count as failure, and use closes the response.
            client.newCall(request).execute().use { response ->
                response.isSuccessful && !response.body?.string().isNullOrBlank()
            }
        } catch (_: Exception) { false }
    }

    /**
     * Connect, read and write each time out after 2 seconds, which bounds how long one probe can
     * block a pool thread.
     */
    fun buildClient(network: Network?): OkHttpClient {
        val unit = TimeUnit.MILLISECONDS
        val builder = OkHttpClient.Builder().apply {
            connectTimeout(2000L, unit)
            readTimeout(2000L, unit)
            writeTimeout(2000L, unit)
        }
        if (network != null) {
            // Bind the client's sockets to the given network
            val socketFactory: SocketFactory = network.socketFactory
            // Sockets from this factory go through the given network instead of the default route.
            builder.socketFactory(socketFactory)
        }
        return builder.build()
    }
}
