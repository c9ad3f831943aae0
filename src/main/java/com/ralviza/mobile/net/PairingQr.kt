/*
 * Holds the validated fields decoded from a pairing QR.
 */
package com.ralviza.mobile.net

data class PairingQr(
    val hosts: List<String>,
    val port: Int,
    val code: String,
    val fingerprint: String,
    val name: String,
)
