package com.ralviza.mobile.net

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/**
 * Trust manager for server connections only. It accepts the first certificate in the chain if that
 * certificate is within its validity dates and, when a pin is set, its hash matches the pin.
 */
class TlsPinTrustManager(private val pin: String?) : X509TrustManager {
    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
        // Client certificates are always refused.
        throw CertificateException("Server only")
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
        // Only the leaf certificate is checked; the rest of the chain is ignored.
        val certificate = chain.firstOrNull() ?: throw CertificateException("Missing certificate")
        certificate.checkValidity()
        // Without a pin, any currently valid certificate is accepted.
        if (!pin.isNullOrBlank() &&
            !Api.certificateHash(certificate).equals(pin, ignoreCase = true)
        ) {
            throw CertificateException("PC identity changed. Unlink and verify the PC again.")
        }
    }

    /**
     * Advertises no issuers.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}
