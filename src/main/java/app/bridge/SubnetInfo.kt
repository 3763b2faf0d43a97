package app.bridge

import android.net.Network
import org.json.JSONArray

/** A subnet HostFinder scans: "a.b.c." prefix, the phone's own address there ("" for none), interface, network, priority. */
data class SubnetInfo(val prefix: String, val localIp: String, val iface: String, val network: Network?, val priority: Int)

/** What a LAN scan found: the devices ({host, port, baseUrl}), the prefixes scanned, and whether a hotspot was on. */
data class ScanResult(val devices: JSONArray, val scannedSubnets: List<String>, val hotspotMode: Boolean)
