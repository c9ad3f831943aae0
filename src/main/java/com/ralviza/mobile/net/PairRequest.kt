/*
 * Sends a pairing request to the PC at the pinned fingerprint. It posts the code, device name and
 * cloud device id as JSON, then returns the parsed reply. Any status outside 200..299 becomes an
 * ApiException.
 */
package com.ralviza.mobile.net

import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun Api.Companion.pair(
    host: String,
    port: Int,
    fingerprint: String,
    code: String,
    deviceName: String,
    cloudDeviceId: String,
): JSONObject = withContext(Dispatchers.IO) {
    val url = URL("https://$host:$port/api/pair")
    // The fingerprint pins the server certificate, so the request only goes to the PC whose
    // identity was verified.
    val connection = secureConnection(url, fingerprint).apply {
        requestMethod = "POST"
        connectTimeout = 6000
        readTimeout = 8000
        doOutput = true
        setRequestProperty("Content-Type", "application/json")
    }
    val body = JSONObject()
        .put("code", code)
        .put("deviceName", deviceName)
        .put("cloudDeviceId", cloudDeviceId)
        .toString()
    connection.outputStream.use { it.write(body.toByteArray()) }

    // Reading responseCode sends the request and waits for the reply.
    val status = connection.responseCode
    // errorStream may be null, so the safe calls and orEmpty turn a missing body into an empty
    // string.
    val source = if (status in 200..299) connection.inputStream else connection.errorStream
    val response = source?.bufferedReader()?.use { it.readText() }.orEmpty()
    connection.disconnect()
    if (status !in 200..299) {
        // A body that is not JSON makes this null, and a missing "error" makes it blank; in both
        // cases the generic "Pairing failed" message is used.
        val message = runCatching { JSONObject(response).optString("error") }.getOrNull()
        throw ApiException(if (message.isNullOrBlank()) "Pairing failed" else message)
    }
    JSONObject(response)
}
