/*
 * Finds PCs on the local network by sending a JSON probe over UDP to port 42420 and collecting
 * JSON replies until a deadline. scan runs on the IO dispatcher, takes its destinations from
 * broadcastTargets once, then alternates between resending the probe about every 700 ms and short
 * blocking receives, so the loop can recheck the deadline between packets. Replies with the
 * matching magic, role "pc" and a non-blank id become FoundPc entries keyed by id. Any error ends
 * the scan quietly, and whatever was gathered is returned sorted by name.
 */
package com.ralviza.mobile.net

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * UDP LAN discovery: broadcast a probe and collect PC advertisements.
 */
object Discovery {
    private const val MAGIC = "RALVIZA"
    private const val DISCOVERY_PORT = 42420

    /** Directed subnet broadcasts from every up, non-loopback NIC, plus the
     *  global broadcast. */
    private fun broadcastTargets(): List<InetAddress> {
        // A set, so a broadcast address shared by several interfaces is probed only once.
        val out = mutableSetOf<InetAddress>()
        // The setting ralviza.discovery.host (a host of this machine) replaces the broadcasts.
        System.getProperty("ralviza.discovery.host")?.let { return listOf(InetAddress.getByName(it)) }
        try {
            for (nic in NetworkInterface.getNetworkInterfaces()) {
                if (!nic.isUp || nic.isLoopback) continue
                for (iface in nic.interfaceAddresses) {
                    iface.broadcast?.let { out += it }
                }
            }
        } catch (_: Exception) {
        }
        runCatching { out += InetAddress.getByName("255.255.255.255") }
        return out.toList()
    }

    suspend fun scan(timeoutMs: Int = 2500): List<FoundPc> = withContext(Dispatchers.IO) {
        // Keyed by id, so repeated answers from the same PC replace one another instead of
        // duplicating it.
        val found = mutableMapOf<String, FoundPc>()
        var socket: DatagramSocket? = null
        try {
            // The socket is created unbound so reuseAddress can be set before the bind; port 0
            // lets the system pick a free local port.
            socket = DatagramSocket(null).apply {
                reuseAddress = true
                broadcast = true
                bind(InetSocketAddress(0))
                // The short receive timeout keeps the loop from blocking past the deadline or a
                // resend.
                soTimeout = 350
            }
            val probe = JSONObject()
                .put("magic", MAGIC).put("v", 1).put("kind", "probe")
                .put("id", "phone-probe").put("name", "phone").put("role", "mobile")
                .toString().toByteArray()
            val targets = broadcastTargets()
            val deadline = System.currentTimeMillis() + timeoutMs
            var lastSend = 0L
            // Replies longer than this are truncated, fail to parse as JSON, and are dropped.
            val buf = ByteArray(2048)
            while (System.currentTimeMillis() < deadline) {
                // (Re)broadcast at start and roughly every 700 ms.
                if (System.currentTimeMillis() >= lastSend) {
                    for (t in targets) {
                        runCatching {
                            socket.send(DatagramPacket(probe, probe.size, t, DISCOVERY_PORT))
                        }
                    }
                    // lastSend holds the time of the next send, not the last one; starting at 0
                    // makes the first pass send at once. With the default 2500 ms, that gives up
                    // to four probe rounds.
                    lastSend = System.currentTimeMillis() + 700
                }
                val pkt = DatagramPacket(buf, buf.size)
                try {
                    socket.receive(pkt)
                } catch (_: SocketTimeoutException) {
                    continue
                }
                runCatching {
                    // Only pkt.length bytes are read, because the buffer is reused and may hold
                    // bytes from an earlier, longer packet.
                    val msg = JSONObject(String(pkt.data, 0, pkt.length))
                    if (msg.optString("magic") == MAGIC && msg.optString("role") == "pc") {
                        val id = msg.optString("id")
                        if (id.isNotBlank()) {
                            // If the reply has no name, the sender's IP is used, or "PC" if that
                            // is missing.
                            val name = msg.optString("name", pkt.address.hostAddress ?: "PC")
                            val address = pkt.address.hostAddress
                            if (address != null) {
                                found[id] = FoundPc(
                                    id = id,
                                    name = name,
                                    address = address,
                                    mobilePort = msg.optInt("mobilePort", 42423),
                                )
                            }
                        }
                    }
                }
                // keep listening until the deadline: more PCs can answer
            }
        } catch (_: Exception) {
        } finally {
            runCatching { socket?.close() }
        }
        // The result is sorted by name; it is empty if nothing answered or the socket could not be
        // opened.
        found.values.sortedBy { it.name }
    }
}
