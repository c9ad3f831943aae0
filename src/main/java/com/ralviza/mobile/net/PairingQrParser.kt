package com.ralviza.mobile.net

import android.net.Uri

object PairingQrParser {
    fun parse(raw: String): PairingQr {
        val uri = Uri.parse(raw.trim())
        require(uri.scheme.equals("ralviza", ignoreCase = true) && uri.host.equals("pair", ignoreCase = true)) {
            "This is not an RalviZa pairing QR"
        }
        require(uri.getQueryParameter("v") == "2") { "Update RalviZa on both devices and scan again" }
        // Invalid or loopback hosts are dropped and duplicates are removed, keeping first-seen
        // order.
        val hosts = uri.getQueryParameters("host")
            .map { it.trim() }
            .filter { it.isValidIpv4() }
            .distinct()
        require(hosts.isNotEmpty()) { "The QR does not contain a reachable PC address" }
        val port = uri.getQueryParameter("port")?.toIntOrNull()
        require(port != null && port in 1..65535) { "The QR contains an invalid PC port" }
        val code = uri.getQueryParameter("code").orEmpty()
        require(code.matches(Regex("\\d{6}"))) { "The QR pairing session has expired" }
        // Separators are stripped and the result is uppercased, so "ab:cd:…" becomes "ABCD…",
        // which must then be 64 hex characters.
        val fingerprint = uri.getQueryParameter("fp").orEmpty().replace(Regex("[^A-Fa-f0-9]"), "").uppercase()
        require(fingerprint.matches(Regex("[A-F0-9]{64}"))) { "The QR has an invalid PC identity" }
        return PairingQr(hosts, port, code, fingerprint, uri.getQueryParameter("name").orEmpty().take(64))
    }

    private fun String.isValidIpv4(): Boolean {
        val parts = split('.')
        return parts.size == 4 && parts.all { part ->
            part.isNotEmpty() && part.length <= 3 && part.toIntOrNull() in 0..255
        } && this != "0.0.0.0" && !startsWith("127.")
    }
}
