/*
 * A plain stand-in for Google's sign-in service, which cannot be had on this machine. It plays the
 * account picker without any UI: the phone's Google account is the one named by the system
 * property "ralviza.google.account". The identity token it returns is shaped like a JWT but is
 * unsigned (header.payload, no signature); only the cloud stand-in accepts it.
 */
package com.ralviza.stubs

import android.app.Activity
import org.json.JSONObject
import java.math.BigInteger
import java.security.MessageDigest
import java.util.Base64

object GoogleSignInStandIn {
    /** Picks the device's Google account and returns an identity token for it. */
    suspend fun requestIdToken(activity: Activity): String {
        val email = System.getProperty("ralviza.google.account")?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
            ?: throw Exception("No Google account on this device")
        // Google's "sub" is a stable numeric id; here it is derived from the address.
        val sub = BigInteger(1, MessageDigest.getInstance("SHA-256").digest(email.toByteArray())).toString().take(21)
        val header = JSONObject().put("alg", "none").put("typ", "JWT")
        val claims = JSONObject().put("iss", "google-stand-in").put("email", email).put("sub", sub)
        return part(header) + "." + part(claims)
    }

    private fun part(json: JSONObject): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().toByteArray())
}
