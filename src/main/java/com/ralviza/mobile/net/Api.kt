/*
 * Runs the phone's HTTPS conversation with a linked PC: clipboard reads, long-polling and sends,
 * command polling, screen-sharing status and an H.264 stream, resumable uploads with a
 * single-request fallback, downloads, and pairing helpers. Instance requests go through open,
 * which builds the connection with secureConnection and the lazily created pinned socket factory,
 * then adds a bearer token when one exists. requireOk and readBody turn each response into a body
 * string or an ApiException. Suspend endpoints move blocking work onto Dispatchers.IO and
 * disconnect in finally, and a null token is what switches on bootstrap mode in both the factory
 * and the hostname check.
 */
package com.ralviza.mobile.net

import android.util.Base64
import com.ralviza.mobile.PhoneControl
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * fingerprint is compared case-insensitively against certificateHash of the server's leaf
 * certificate. A null token makes every connection from this instance run in bootstrap mode.
 */
class Api(private val host: String, private val port: Int, private val token: String?, private val fingerprint: String? = null) {
    // Create the pinned TLS factory once. A paired client never falls back to an
    // unverified connection; only an unpaired client (no token) may bootstrap.
    private val trustedFactory by lazy { tlsFactory(fingerprint, token == null) }
    /**
     * path must start with a slash and carry any query string already encoded, since it is pasted
     * directly after the port.
     */
    private fun url(path: String) = URL("https://$host:$port$path")
    /**
     * Nothing is sent here: the connection connects on the first access to responseCode or
     * outputStream, so callers can still set doOutput and headers after open returns. The connect
     * timeout is fixed at 6000 ms; only the read timeout varies per endpoint.
     */
    private fun open(path: String, method: String, timeout: Int = 8000): HttpURLConnection {
        val conn = secureConnection(url(path), fingerprint, allowBootstrap = token == null, factory = trustedFactory)
        conn.requestMethod = method; conn.connectTimeout = 6000
        conn.readTimeout = timeout
        if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
        return conn
    }

    private fun readBody(conn: HttpURLConnection): String {
        // The elvis applies only to the error branch, so an error status with no body becomes
        // ApiException("HTTP 404") rather than a null stream.
        val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream ?: throw ApiException("HTTP ${conn.responseCode}")
        return stream.bufferedReader().use { it.readText() }
    }

    private fun requireOk(conn: HttpURLConnection): String {
        val body = readBody(conn)
        if (conn.responseCode !in 200..299) {
            // Error bodies may carry {"error": "..."}. A non-JSON body makes JSONObject throw,
            // which is caught to null, and a missing or blank message also falls back to the "HTTP
            // <code>" text.
            val detail = runCatching { JSONObject(body).optString("error") }.getOrNull()
            throw ApiException(detail?.ifBlank { "HTTP ${conn.responseCode}" } ?: "HTTP ${conn.responseCode}")
        }
        return body
    }

    private fun parseClipboard(body: String): ClipboardSnapshot {
        // optLong yields 0 when seq is absent.
        val json = JSONObject(body); val seq = json.optLong("seq")
        // An unknown or missing kind becomes Empty, which still carries seq so a watcher can
        // advance past it.
        return when (json.optString("kind")) {
            "text" -> ClipboardSnapshot.Text(seq, json.optString("text"))
            "image" -> ClipboardSnapshot.Image(seq, json.optString("image"))
            "files" -> {
                val array = json.optJSONArray("files")
                // A missing array gives an empty list. Any element that is not an object makes
                // getJSONObject throw JSONException.
                val files = buildList { if (array != null) for (i in 0 until array.length()) {
                    val file = array.getJSONObject(i)
                    add(RemoteFile(file.optString("id"), file.optString("name"), file.optLong("size")))
                } }
                ClipboardSnapshot.Files(seq, files)
            }
            else -> ClipboardSnapshot.Empty(seq)
        }
    }

    // endpoints — each one runs its blocking I/O on Dispatchers.IO
    suspend fun clipboard(): ClipboardSnapshot = withContext(Dispatchers.IO) {
        val conn = open("/api/clipboard", "GET")
        try {
            parseClipboard(requireOk(conn))
        } finally { conn.disconnect() }
    }

    suspend fun watchClipboard(since: Long): ClipboardSnapshot? = withContext(Dispatchers.IO) {
        // This is a long poll: the 32000 ms read timeout lets the server hold the request open. A
        // 204 reply means nothing newer than since and is returned as null.
        val conn = open("/api/clipboard/watch?since=$since", "GET", timeout = 32000)
        try {
            // Returning from inside try still runs the finally block, so the connection is
            // disconnected on the 204 path too.
            if (conn.responseCode == HttpURLConnection.HTTP_NO_CONTENT) return@withContext null
            parseClipboard(requireOk(conn))
        } finally { conn.disconnect() }
    }

    suspend fun sendText(text: String) = withContext(Dispatchers.IO) {
        val c = open("/api/clipboard", "POST")
        try {
            c.doOutput = true; c.setRequestProperty("Content-Type", "application/json")
            // The body is, for example, {"kind":"text","text":"hi"}. Kotlin's toByteArray encodes
            // it as UTF-8.
            c.outputStream.use { it.write(JSONObject().put("kind", "text").put("text", text).toString().toByteArray()) }
            val reply = JSONObject(requireOk(c))
            // A reply without "applied" counts as success; only an explicit false raises.
            if (reply.has("applied") && !reply.optBoolean("applied"))
                throw ApiException("The PC clipboard changed while sending. Try again.")
        } finally { c.disconnect() }
    }

    /**
     * NO_WRAP keeps the base64 free of line breaks inside the JSON string.
     */
    suspend fun sendImage(bytes: ByteArray) = postClipboard(
        JSONObject().put("kind", "image").put("image", Base64.encodeToString(bytes, Base64.NO_WRAP))
    )

    suspend fun command(ack: String?): JSONObject? = withContext(Dispatchers.IO) {
        // A null ack is sent as an empty "ack=" value. The method returns the reply's "command"
        // object, or null when it is absent.
        val c = open("/api/commands?ack=${URLEncoder.encode(ack ?: "", "UTF-8")}", "GET")
        try { JSONObject(requireOk(c)).optJSONObject("command") } finally { c.disconnect() }
    }

    /**
     * controlEnabled is read from PhoneControl.canControl() each time a frame is posted.
     */
    suspend fun screenFrame(bytes: ByteArray) = postJson(
        "/api/screen",
        JSONObject()
            .put("image", Base64.encodeToString(bytes, Base64.NO_WRAP))
            .put("controlEnabled", PhoneControl.canControl())
            .put("controlSupported", false),
    )

    suspend fun screenAlive() = postJson("/api/screen", JSONObject().put("status", "alive"))

    /** Announces that screen sharing is starting. Returns true when the PC
        answers that it accepts an H.264 video stream. */
    suspend fun prepareScreen(): Boolean = withContext(Dispatchers.IO) {
        val connection = open("/api/screen", "POST", timeout = 8000)
        try {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(JSONObject().put("status", "starting").put("controlSupported", false).toString().toByteArray()) }
            val response = JSONObject(requireOk(connection))
            // Any other codec value, or a missing field, yields false.
            response.optString("videoCodec") == "h264"
        } finally { connection.disconnect() }
    }

    /** Opens the H.264 stream over one long-lived HTTPS connection. */
    fun openScreenVideoStream(): Pair<HttpsURLConnection, DataOutputStream> {
        // This method does not suspend. The outputStream access in the return line connects and
        // performs the TLS handshake on the calling thread. The caller owns both returned objects
        // and must close the stream and disconnect.
        val connection = open("/api/screen/stream", "POST", timeout = 10_000) as HttpsURLConnection
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-ralviza-screen-h264")
        // Chunked mode streams the body without a known length, in 32 KiB chunks.
        connection.setChunkedStreamingMode(32 * 1024)
        // Bytes reach the connection only when the 64 KiB buffer fills or the caller flushes.
        return connection to DataOutputStream(BufferedOutputStream(connection.outputStream, 64 * 1024))
    }

    suspend fun stopScreen() = postJson("/api/screen", JSONObject().put("status", "stopped"))

    /** Reports whether remote input is enabled. */
    suspend fun controlStatus(enabled: Boolean) = postJson(
        "/api/screen",
        JSONObject()
            .put("status", if (enabled) "control-enabled" else "control-disabled")
            .put("controlSupported", false),
    )

    /**
     * The reply body is checked for an error status, then discarded.
     */
    private suspend fun postJson(path: String, payload: JSONObject): Unit = withContext(Dispatchers.IO) {
        val c = open(path, "POST", timeout = 15000)
        try {
            c.doOutput = true; c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(payload.toString().toByteArray()) }
            requireOk(c)
        } finally { c.disconnect() }
    }

    private suspend fun postClipboard(payload: JSONObject) = withContext(Dispatchers.IO) {
        // This uses a 30000 ms read timeout, compared with 8000 ms for sendText, which posts to
        // the same path.
        val c = open("/api/clipboard", "POST", timeout = 30000)
        try {
            c.doOutput = true; c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(payload.toString().toByteArray()) }
            val reply = JSONObject(requireOk(c))
            if (reply.has("applied") && !reply.optBoolean("applied"))
                throw ApiException("The PC clipboard changed while sending. Try again.")
        } finally { c.disconnect() }
    }

    /** Streams the source into the PC in parts, reporting the accepted byte offset.
        A failed part is retried at the same offset. */
    suspend fun upload(name: String, size: Long, input: InputStream, toClipboard: Boolean = false, contentType: String? = null, onProgress: (Long) -> Unit = {}): String =
        withContext(Dispatchers.IO) {
            // The protocol runs start, then parts, then finish, and calls cancel if anything after
            // start fails. The input stream is closed in the outer finally whichever path is
            // taken, including the legacy fallback.
            val start = open("/api/uploads/start", "POST", timeout = 20000)
            try {
                start.doOutput = true; start.setRequestProperty("Content-Type", "application/json")
                // A negative size is reported as 0.
                val body = JSONObject().put("name", name).put("size", size.coerceAtLeast(0)).put("toClipboard", toClipboard).put("contentType", contentType ?: "")
                start.outputStream.use { it.write(body.toString().toByteArray()) }
                // A PC without the resumable endpoint answers 404; fall back to the
                // single-request upload.
                if (start.responseCode == 404) { start.disconnect(); return@withContext legacyUpload(name, size, input, toClipboard, contentType, onProgress) }
                // Reading responseCode on the 404 check has already sent the start request, so
                // this only reads the reply.
                val startReply = JSONObject(requireOk(start))
                val uploadId = startReply.getString("uploadId")
                try {
                    // The default part size is 512 KiB, clamped to 64 KiB–1 MiB. For example, a
                    // server value of 2,000,000 becomes 1,048,576 and 10,000 becomes 65,536.
                    val partSize = startReply.optInt("partSize", 512 * 1024).coerceIn(64 * 1024, 1024 * 1024)
                    // A single buffer is reused for every part. offset counts the bytes the PC has
                    // confirmed so far.
                    val buffer = ByteArray(partSize); var offset = 0L
                    while (true) {
                        var filled = 0
                        // read may return fewer bytes than asked, so this loops until the buffer
                        // is full or the stream ends. For example, 1,300,000 bytes with
                        // 524,288-byte parts gives parts of 524,288, 524,288 and 251,424 bytes.
                        while (filled < buffer.size) { val n = input.read(buffer, filled, buffer.size - filled); if (n <= 0) break; filled += n }
                        // No bytes means end of input. An empty source sends no parts and goes
                        // straight to finish.
                        if (filled == 0) {
                            break
                        }
                        // Only the short final part is copied, so the digest and the body cover
                        // just the filled bytes.
                        val part = if (filled == buffer.size) buffer else buffer.copyOf(filled)
                        // This is a lowercase hex SHA-256 of the part, sent as a header alongside
                        // it.
                        val digest = MessageDigest.getInstance("SHA-256").digest(part)
                            .joinToString("") { "%02x".format(it) }
                        // Each part gets at most three attempts. The retries wait 250 ms and then
                        // 500 ms, and the third failure is rethrown.
                        var attempt = 0
                        while (true) {
                            try {
                                // The same offset is reused on every retry, so a resent part
                                // overwrites rather than appends.
                                val conn = open("/api/uploads/part?id=${URLEncoder.encode(uploadId, "UTF-8")}&offset=$offset", "POST", timeout = 45000)
                                try {
                                    conn.doOutput = true; conn.setRequestProperty("Content-Type", "application/octet-stream")
                                    conn.setRequestProperty("X-RalviZa-SHA256", digest)
                                    // The fixed length equals the part's byte count.
                                    conn.setFixedLengthStreamingMode(filled.toLong())
                                    conn.outputStream.use { it.write(part) }
                                    val reply = JSONObject(requireOk(conn))
                                    // The PC's nextOffset must reach at least offset + filled. A
                                    // smaller value is treated as a failure and the part is
                                    // retried.
                                    if (reply.getLong("nextOffset") < offset + filled) throw ApiException("PC did not accept the complete transfer part")
                                } finally { conn.disconnect() }
                                break
                            } catch (e: Exception) {
                                if (attempt >= 2) throw e
                                attempt++; delay(250L * attempt)
                            }
                        }
                        // offset advances only after the part is confirmed, and onProgress
                        // receives the cumulative byte count.
                        offset += filled
                        onProgress(offset)
                    }
                    val finish = open("/api/uploads/finish", "POST", timeout = 30000)
                    // The returned name is the one the PC reports, falling back to the requested
                    // name.
                    try { finish.doOutput = true; finish.setRequestProperty("Content-Type", "application/json"); finish.outputStream.use { it.write(JSONObject().put("uploadId", uploadId).toString().toByteArray()) }; JSONObject(requireOk(finish)).optString("name", name) } finally { finish.disconnect() }
                } catch (e: Exception) {
                    // Cancellation is best effort: reading responseCode sends the request, all
                    // failures are swallowed, and the original exception is then rethrown.
                    runCatching { val cancel = open("/api/uploads/cancel", "POST", timeout = 5000); try { cancel.doOutput = true; cancel.setRequestProperty("Content-Type", "application/json"); cancel.outputStream.use { it.write(JSONObject().put("uploadId", uploadId).toString().toByteArray()) }; cancel.responseCode } finally { cancel.disconnect() } }
                    throw e
                }
            } finally { runCatching { input.close() }; start.disconnect() }
        }

    private fun legacyUpload(name: String, size: Long, input: InputStream, toClipboard: Boolean, contentType: String?, onProgress: (Long) -> Unit): String {
        // All metadata travels in the query string. The 120000 ms read timeout covers the whole
        // body being sent in one request.
        val c = open("/api/upload?name=${URLEncoder.encode(name, "UTF-8")}&clipboard=${if (toClipboard) 1 else 0}&type=${URLEncoder.encode(contentType ?: "", "UTF-8")}", "POST", timeout = 120000)
        try {
            c.doOutput = true; c.setRequestProperty("Content-Type", contentType ?: "application/octet-stream")
            // A positive size uses fixed-length streaming. Zero or negative means the size is
            // unknown, so 16 KiB chunked streaming is used instead.
            if (size > 0) c.setFixedLengthStreamingMode(size) else c.setChunkedStreamingMode(16 * 1024)
            // onProgress is called after every buffer write with the running total.
            c.outputStream.use { out -> val buf = ByteArray(128 * 1024); var sent = 0L; while (true) { val n = input.read(buf); if (n <= 0) break; out.write(buf, 0, n); sent += n; onProgress(sent) } }
            return JSONObject(requireOk(c)).optString("name", name)
        } finally { c.disconnect() }
    }

    /** Streams a PC file to [out] and closes it.
        [onProgress] receives the cumulative bytes written. */
    suspend fun download(fileId: String, out: OutputStream, onProgress: (Long) -> Unit = {}) = withContext(Dispatchers.IO) {
        val c = open("/api/download?id=$fileId", "GET", timeout = 60000)
        try {
            // Error bodies are not read here; only the status code is reported.
            if (c.responseCode !in 200..299) throw ApiException("HTTP ${c.responseCode}")
            c.inputStream.use { inp ->
                val buf = ByteArray(128 * 1024); var got = 0L
                while (true) {
                    val n = inp.read(buf); if (n <= 0) break
                    out.write(buf, 0, n); got += n; onProgress(got)
                }
            }
            // out is flushed on success and closed in finally even on failure, so the caller
            // cannot keep writing to it afterwards.
            out.flush()
        } finally { runCatching { out.close() }; c.disconnect() }
    }

    companion object {
        /**
         * The result is 64 uppercase hex characters over the certificate's DER encoding.
         */
        fun certificateHash(cert: X509Certificate) = MessageDigest.getInstance("SHA-256")
            .digest(cert.encoded).joinToString("") { "%02X".format(it) }

        private fun tlsFactory(pin: String?, allowBootstrap: Boolean): SSLSocketFactory {
            // Without a pin, a factory can only be built in bootstrap mode. secureConnection
            // repeats the same guard.
            if (pin.isNullOrBlank() && !allowBootstrap) throw ApiException("Link this PC again to verify its secure identity")
            // Pins the PC certificate by its SHA-256 hash; without a pin only the
            // pairing bootstrap gets here.
            val trust = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                    // This side never authenticates clients, so any client check fails.
                    throw CertificateException("Client certificates are not accepted")
                }

                override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                    // With a blank pin the chain is accepted without checks. The guard above
                    // allows this only when allowBootstrap is true.
                    if (pin.isNullOrBlank()) return
                    val leaf = chain?.firstOrNull() ?: throw CertificateException("No server certificate")
                    // Only the leaf certificate's hash is compared; the rest of the chain is not
                    // examined.
                    if (!certificateHash(leaf).equals(pin, ignoreCase = true)) throw CertificateException("Certificate does not match the linked PC")
                }

                override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            }
            // Passing null key managers and a null random source takes the platform defaults.
            return SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(trust), null) }.socketFactory
        }

        /**
         * Passing factory reuses one SSLContext. When it is null, a new factory is built for every
         * connection.
         */
        internal fun secureConnection(url: URL, pin: String?, allowBootstrap: Boolean = false, factory: SSLSocketFactory? = null): HttpsURLConnection {
            if (pin.isNullOrBlank() && !allowBootstrap) throw ApiException("Link this PC again to verify its secure identity")
            return (url.openConnection() as HttpsURLConnection).apply {
                sslSocketFactory = factory ?: tlsFactory(pin, allowBootstrap)
                // Instead of matching the host name, this verifier repeats the pin check on the
                // session's first peer certificate, so any host name passes when the hash matches.
                // In bootstrap mode every host passes.
                hostnameVerifier = HostnameVerifier { _, session ->
                    if (allowBootstrap) return@HostnameVerifier true
                    !pin.isNullOrBlank() && certificateHash(session.peerCertificates[0] as X509Certificate).equals(pin, ignoreCase = true)
                }
            }
        }

        // Pairing helpers (used before a token exists). They perform blocking I/O,
        // so they run on Dispatchers.IO.
        suspend fun infoWithoutFingerprint(host: String, port: Int): JSONObject = withContext(Dispatchers.IO) {
            // Neither a pin nor a token is used, so this works before pairing, with bootstrap mode
            // accepting whatever certificate the PC presents.
            val c = secureConnection(URL("https://$host:$port/api/info"), null, allowBootstrap = true)
            c.connectTimeout = 6000; c.readTimeout = 8000
            // A non-2xx status throws ApiException with just the code, and the body is not read.
            try { if (c.responseCode !in 200..299) throw ApiException("HTTP ${c.responseCode}"); JSONObject(c.inputStream.bufferedReader().readText()) } finally { c.disconnect() }
        }

        suspend fun pair(host: String, port: Int, code: String, deviceName: String, fingerprint: String?, cloudDeviceId: String?): JSONObject = withContext(Dispatchers.IO) {
            // allowBootstrap is true only when a fingerprint is given. A null or blank fingerprint
            // therefore makes secureConnection throw ApiException before any connection is made.
            // With a fingerprint, the host name check is skipped but the trust manager still
            // compares the pin.
            val c = secureConnection(URL("https://$host:$port/api/pair"), fingerprint, allowBootstrap = !fingerprint.isNullOrBlank())
            c.requestMethod = "POST"; c.doOutput = true; c.connectTimeout = 6000; c.readTimeout = 8000
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(JSONObject().put("code", code).put("deviceName", deviceName).put("cloudDeviceId", cloudDeviceId ?: "").toString().toByteArray()) }
            // Reading responseCode sends the request. An error status with no error body throws
            // PairException with false as its second argument.
            val stream = if (c.responseCode in 200..299) c.inputStream else c.errorStream ?: throw PairException("Pairing failed (HTTP ${c.responseCode})", false)
            try {
                // The second argument is true only for 5xx statuses.
                if (c.responseCode !in 200..299) throw PairException("Pairing failed (HTTP ${c.responseCode})", c.responseCode in 500..599)
                JSONObject(stream.bufferedReader().readText())
            } catch (e: PairException) { throw e } catch (e: Exception) { throw PairException(e.message ?: "Pairing failed") }
            finally { stream.close(); c.disconnect() }
        }
    }
}
