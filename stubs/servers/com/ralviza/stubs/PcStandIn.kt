// A stand-in for the PC program the RalviZa phone app pairs with, for runs and tests on this
// machine: HTTPS API on 127.0.0.1 (self-signed certificate made by keytool at start), UDP
// discovery on port 42420, pairing, clipboard, screen status/stream and file transfers.
package com.ralviza.stubs

import com.sun.net.httpserver.*
import java.io.*
import java.net.*
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import javax.net.ssl.*
import kotlin.concurrent.thread
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONObject

class PcStandIn(
    port: Int = 42423,
    val dir: File = Files.createTempDirectory("ralviza-pc").toFile(),
    @Volatile var h264: Boolean = false,
    @Volatile var legacyOnly: Boolean = false,
    val discovery: Boolean = true,
    val name: String = "Stand-in PC",
    val host: String = "127.0.0.1",
) : AutoCloseable {
    data class PairedDevice(val deviceName: String, val cloudDeviceId: String, val token: String)
    data class VideoRecord(val kind: Int, val pts: Long, val length: Int)
    private class Upload(val j: JSONObject, val file: File) { var received = 0L; val size = j.optLong("size") }
    private class Halt(val status: Int, msg: String) : Exception(msg)

    var port = port; private set
    val id = "standin-" + hex(6)
    val code = "%06d".format(rnd.nextInt(1_000_000))
    val fingerprint: String
    private val ssl: SSLContext
    val pairedDevices: List<PairedDevice> = CopyOnWriteArrayList()
    val screenStatuses: List<String> = CopyOnWriteArrayList()
    val videoRecords: List<VideoRecord> = CopyOnWriteArrayList()
    @Volatile var videoCodec: String? = null; private set
    @Volatile var screenFrames = 0; private set
    @Volatile var lastScreenFrame: ByteArray? = null; private set
    @Volatile var watchTimeoutMs = 25_000L
    @Volatile var failNextParts = 0
    @Volatile var refuseUploads: String? = null

    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val uploads = ConcurrentHashMap<String, Upload>()
    private val fileIds = ConcurrentHashMap<String, File>()
    private val received = CopyOnWriteArrayList<File>()
    private val lock = ReentrantLock(); private val changed = lock.newCondition()
    private var seq = 0L; private var kind = "empty"; private var text: String? = null
    private var image: ByteArray? = null; private var files = listOf<Pair<String, File>>()
    @Volatile private var running = false
    private var server: HttpsServer? = null; private var udp: DatagramSocket? = null

    init {
        val tmp = Files.createTempDirectory("ralviza-key").toFile(); val ks = File(tmp, "pc.p12"); val pass = hex(12)
        val p = ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "pc", "-keyalg", "RSA",
            "-keysize", "2048", "-validity", "3650", "-dname", "CN=RalviZa stand-in PC", "-storetype", "PKCS12",
            "-keystore", ks.path, "-storepass", pass, "-keypass", pass, "-noprompt").redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { "keytool failed: $out" }
        // A test sandbox (Robolectric) puts Conscrypt first: that also serves TLS, while the JDK's
        // TLS engine would then fail (its EC setup meets Conscrypt's parameters).
        val store = KeyStore.getInstance("PKCS12", "SUN").apply { ks.inputStream().use { load(it, pass.toCharArray()) } }
        ks.delete(); tmp.delete()
        fingerprint = sha((store.getCertificate("pc") as X509Certificate).encoded).uppercase()
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(store, pass.toCharArray()) }
        ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    @Synchronized fun start(): PcStandIn {
        if (running) return this
        dir.mkdirs()
        val exec = Executors.newCachedThreadPool { r -> Thread(r, "pc-standin-http").apply { isDaemon = true } }
        val s = HttpsServer.create(InetSocketAddress(InetAddress.getByName(host), port), 50)
        s.httpsConfigurator = HttpsConfigurator(ssl); s.executor = exec
        s.createContext("/") { handle(it) }
        s.start()
        server = s; port = s.address.port; running = true
        if (discovery) startDiscovery()
        return this
    }

    /** Closes HTTPS and UDP; waiting long-polls are released. */
    @Synchronized fun stop() {
        if (!running) return
        running = false
        lock.withLock { changed.signalAll() }
        udp?.close(); udp = null
        server?.run { stop(0); (executor as ExecutorService).shutdownNow() }; server = null
    }

    override fun close() = stop()

    // ---- the PC's user, from code ----
    fun setClipboardText(value: String) = change { kind = "text"; text = value }
    fun setClipboardImage(bytes: ByteArray) = change { kind = "image"; image = bytes }
    fun setClipboardFiles(list: List<File>) = change { kind = "files"; files = list.map { f -> hex(8).also { fileIds[it] = f } to f } }
    val clipboardKind: String get() = lock.withLock { kind }
    val clipboardText: String? get() = lock.withLock { text }
    val clipboardImage: ByteArray? get() = lock.withLock { image }
    val clipboardFiles: List<File> get() = lock.withLock { files.map { it.second } }
    val clipboardSeq: Long get() = lock.withLock { seq }
    fun receivedFiles(): List<File> = received.toList()

    private fun change(block: () -> Unit) = lock.withLock {
        text = null; image = null; files = emptyList(); block(); seq++; changed.signalAll()
    }

    private fun snapshot(): JSONObject = lock.withLock {
        obj("seq" to seq, "kind" to kind).apply {
            text?.let { put("text", it) }
            image?.let { put("image", Base64.getEncoder().encodeToString(it)) }
            if (kind == "files") put("files", JSONArray(files.map { (id, f) -> obj("id" to id, "name" to f.name, "size" to f.length()) }))
        }
    }

    private fun startDiscovery() {
        val s = try {
            DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress(DISCOVERY_PORT)) }
        } catch (e: Exception) { System.err.println("PcStandIn: no discovery: $e"); return }
        udp = s
        thread(isDaemon = true, name = "pc-standin-discovery") {
            val buf = ByteArray(4096)
            while (!s.isClosed) {
                val p = DatagramPacket(buf, buf.size)
                try { s.receive(p) } catch (_: Exception) { break }
                runCatching {
                    val m = JSONObject(String(p.data, 0, p.length))
                    if (m.optString("magic") == MAGIC && m.optString("role") == "mobile") {
                        val r = obj("magic" to MAGIC, "v" to 1, "kind" to "announce", "role" to "pc", "id" to id,
                            "name" to name, "mobilePort" to port).toString().toByteArray()
                        s.send(DatagramPacket(r, r.size, p.socketAddress))
                    }
                }
            }
        }
    }

    // ---- HTTPS ----
    private fun handle(x: HttpExchange) {
        try {
            route(x)
        } catch (h: Halt) {
            runCatching { send(x, h.status, obj("error" to h.message)) }
        } catch (e: Exception) {
            if (x.responseCode < 0) runCatching { send(x, 500, obj("error" to e.toString())) }
        } finally { x.close() }
    }

    private fun route(x: HttpExchange) {
        val path = x.requestURI.path; val q = query(x); val ok = obj("ok" to true)
        if (path == "/api/info") return send(x, 200, obj("id" to id, "name" to name, "version" to "stand-in"))
        if (path == "/api/pair" && x.requestMethod == "POST") {
            val j = json(x)
            if (j.optString("code") != code) fail(403, "Wrong pairing code")
            val t = hex(24); tokens += t
            (pairedDevices as MutableList) += PairedDevice(j.optString("deviceName"), j.optString("cloudDeviceId"), t)
            return send(x, 200, obj("token" to t, "id" to id, "name" to name))
        }
        if (!path.startsWith("/api/")) fail(404, "Not found")
        val auth = x.requestHeaders.getFirst("Authorization").orEmpty()
        if (!auth.startsWith("Bearer ") || auth.substring(7).trim() !in tokens) fail(401, "Not paired")
        when ("${x.requestMethod} $path") {
            "GET /api/clipboard" -> send(x, 200, snapshot())
            "POST /api/clipboard" -> {
                val j = json(x)
                when (j.optString("kind")) {
                    "text" -> setClipboardText(j.optString("text"))
                    "image" -> setClipboardImage(Base64.getMimeDecoder().decode(j.optString("image")))
                    else -> fail(400, "Unsupported clipboard kind")
                }
                send(x, 200, obj("applied" to true))
            }
            "GET /api/clipboard/watch" -> {
                val since = q["since"]?.toLongOrNull() ?: -1
                val snap = lock.withLock {
                    var left = TimeUnit.MILLISECONDS.toNanos(watchTimeoutMs)
                    while (seq <= since && running && left > 0) left = changed.awaitNanos(left)
                    if (seq > since) snapshot() else null
                }
                if (snap == null) x.sendResponseHeaders(204, -1) else send(x, 200, snap)
            }
            "GET /api/commands" -> send(x, 200, obj("command" to null))
            "POST /api/screen" -> {
                val j = json(x); val status = j.optString("status")
                if (status.isNotEmpty()) (screenStatuses as MutableList) += status
                if (j.has("image")) { lastScreenFrame = Base64.getMimeDecoder().decode(j.optString("image")); screenFrames++ }
                if (status == "starting" && h264) ok.put("videoCodec", "h264")
                send(x, 200, ok)
            }
            "POST /api/screen/stream" -> {
                val inp = DataInputStream(x.requestBody.buffered())
                while (true) {
                    val k = inp.read(); if (k < 0) break
                    val pts = inp.readLong(); val len = inp.readInt()
                    if (len !in 0..2_097_152) fail(400, "Bad record length $len")
                    val payload = ByteArray(len).also { inp.readFully(it) }
                    if (k == 3) videoCodec = String(payload, Charsets.US_ASCII)
                    (videoRecords as MutableList) += VideoRecord(k, pts, len)
                }
                send(x, 200, ok)
            }
            "POST /api/uploads/start" -> {
                if (legacyOnly) fail(404, "Not found")
                refuseUploads?.let { fail(403, it) }
                val uid = hex(12)
                val f = File(dir, ".upload-$uid.part").apply { writeBytes(ByteArray(0)) }
                uploads[uid] = Upload(json(x), f)
                send(x, 200, obj("uploadId" to uid, "partSize" to PART_SIZE))
            }
            "POST /api/uploads/part" -> {
                val bytes = x.requestBody.readAllBytes()
                synchronized(this) { if (failNextParts > 0) { failNextParts--; fail(500, "Simulated part failure") } }
                val u = uploads[q["id"]] ?: fail(404, "Unknown upload")
                val off = q["offset"]?.toLongOrNull() ?: fail(400, "Missing offset")
                if (x.requestHeaders.getFirst("X-RalviZa-SHA256") != sha(bytes)) fail(400, "Part checksum mismatch")
                val next = synchronized(u) {
                    // An earlier offset is a resend of bytes already here: cut back and take it.
                    if (off < 0 || off > u.received) fail(409, "Expected offset ${u.received}")
                    RandomAccessFile(u.file, "rw").use { it.setLength(off); it.seek(off); it.write(bytes) }
                    u.received = off + bytes.size; u.received
                }
                send(x, 200, obj("nextOffset" to next))
            }
            "POST /api/uploads/finish" -> {
                val uid = json(x).optString("uploadId"); val u = uploads[uid] ?: fail(404, "Unknown upload")
                synchronized(u) {
                    if (u.size > 0 && u.received != u.size) fail(409, "Incomplete upload: ${u.received} of ${u.size} bytes")
                    uploads.remove(uid)
                }
                val j = u.j
                send(x, 200, obj("name" to store(j.optString("name"), u.file, j.optBoolean("toClipboard"), j.optString("contentType")).name))
            }
            "POST /api/uploads/cancel" -> { uploads.remove(json(x).optString("uploadId"))?.file?.delete(); send(x, 200, ok) }
            "POST /api/upload" -> {
                refuseUploads?.let { fail(403, it) }
                val tmp = File(dir, ".upload-${hex(12)}.part")
                tmp.outputStream().use { x.requestBody.copyTo(it) }
                send(x, 200, obj("name" to store(q["name"].orEmpty(), tmp, q["clipboard"] == "1", q["type"].orEmpty()).name))
            }
            "GET /api/download" -> {
                val f = fileIds[q["id"]]?.takeIf { it.isFile } ?: fail(404, "Unknown file")
                x.responseHeaders.set("Content-Type", "application/octet-stream")
                x.sendResponseHeaders(200, f.length())
                f.inputStream().use { it.copyTo(x.responseBody) }
            }
            else -> fail(404, "Not found")
        }
    }

    /** Moves a finished upload to a unique name in [dir]; with toClipboard it becomes the clipboard. */
    private fun store(rawName: String, tmp: File, toClipboard: Boolean, type: String): File {
        val clean = rawName.substringAfterLast('/').substringAfterLast('\\').trim().trimStart('.').ifBlank { "file" }
        val target = synchronized(this) {
            val base = clean.substringBeforeLast('.'); val ext = clean.substring(base.length)
            var f = File(dir, clean); var n = 1
            while (f.exists()) f = File(dir, "$base (${n++})$ext")
            Files.move(tmp.toPath(), f.toPath()); f
        }
        received += target
        if (toClipboard) { if (type.startsWith("image/")) setClipboardImage(target.readBytes()) else setClipboardFiles(listOf(target)) }
        return target
    }

    private fun fail(status: Int, msg: String): Nothing = throw Halt(status, msg)
    private fun obj(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }

    private fun send(x: HttpExchange, status: Int, body: JSONObject) {
        val b = body.toString().toByteArray()
        x.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        x.sendResponseHeaders(status, b.size.toLong())
        x.responseBody.write(b)
    }

    private fun json(x: HttpExchange): JSONObject = String(x.requestBody.readAllBytes(), Charsets.UTF_8)
        .let { runCatching { JSONObject(it) }.getOrElse { fail(400, "Invalid JSON") } }

    private fun query(x: HttpExchange): Map<String, String> = x.requestURI.rawQuery.orEmpty().split('&')
        .filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    companion object {
        const val DISCOVERY_PORT = 42420
        const val PART_SIZE = 65536
        private const val MAGIC = "RALVIZA"
        private val rnd = SecureRandom()
        private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
        private fun hex(n: Int) = ByteArray(n).also(rnd::nextBytes).hex()
        private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).hex()

        /** Args: [--h264] [--legacy] [--dir <path>]; stdin: text <text> | files <path>... | show | quit. */
        @JvmStatic fun main(args: Array<String>) {
            val d = args.indexOf("--dir").takeIf { it >= 0 }?.let { File(args[it + 1]) }
            val pc = PcStandIn(h264 = "--h264" in args, legacyOnly = "--legacy" in args,
                dir = d ?: Files.createTempDirectory("ralviza-pc").toFile()).start()
            println("fingerprint ${pc.fingerprint}\nid ${pc.id}\nname ${pc.name}\ncode ${pc.code}\nport ${pc.port}\ndir ${pc.dir}")
            while (true) {
                val line = readlnOrNull()?.trim() ?: break
                val rest = line.substringAfter(' ', "")
                when (line.substringBefore(' ')) {
                    "text" -> pc.setClipboardText(rest)
                    "files" -> pc.setClipboardFiles(rest.split(' ').filter { it.isNotBlank() }.map { File(it) })
                    "show" -> println("clipboard ${pc.snapshot().apply { if (has("image")) put("image", "<${pc.clipboardImage?.size} bytes>") }}" +
                        "\nreceived ${pc.receivedFiles()}")
                    "quit" -> { pc.stop(); return }
                    else -> println("commands: text <text> | files <path>... | show | quit")
                }
            }
            Thread.currentThread().join() // stdin closed: keep serving until killed
        }
    }
}
