/*
 * Fetches a PC's info over HTTPS and adds the fingerprint of the certificate it presented. The
 * call runs on the IO dispatcher with 4-second timeouts. The connection is opened with no pin,
 * which lets a caller learn the fingerprint before trusting it.
 */
package com.ralviza.mobile.net

import java.net.URL
import java.security.cert.X509Certificate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun Api.Companion.info(host: String, port: Int): JSONObject = withContext(Dispatchers.IO) {
    val url = URL("https://$host:$port/api/info")
    val connection = secureConnection(url, null, true).apply {
        connectTimeout = 4000
        readTimeout = 4000
    }
    try {
        // Read before the body: once the body is consumed the connection may be released.
        val certificate = connection.apply { connect() }.serverCertificates[0] as X509Certificate
        val response = connection.inputStream.bufferedReader().use { it.readText() }
        val json = JSONObject(response)
        // put returns the same object, so the try expression, and thus the function, yields the
        // augmented JSON.
        json.put("fingerprint", certificateHash(certificate))
    } finally {
        connection.disconnect()
    }
}
