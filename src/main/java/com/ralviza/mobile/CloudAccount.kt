package com.ralviza.mobile

import android.app.Activity
import android.content.Context
import com.ralviza.mobile.data.Prefs
import com.ralviza.stubs.GoogleSignInStandIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * The optional RalviZa cloud account, shared by both account screens. The session (token, email)
 * and this phone's cloud device id live in their own SharedPreferences file. Every request goes to
 * the server named by the "ralviza.cloud.url" system property; a failure throws an Exception whose
 * message is the server's error text.
 */
class CloudAccount(private val context: Context) {
    private val sp = context.getSharedPreferences("ralviza_cloud", Context.MODE_PRIVATE)
    private val base get() = System.getProperty("ralviza.cloud.url", "https://cloud.ralviza.com").trimEnd('/')

    fun getEmail(): String? = sp.getString("email", null)
    @get:JvmName("emailValue")
    val email: String? get() = getEmail()
    fun getToken(): String? = sp.getString("token", null)
    /** This phone's id among the account's devices, set by [sync]; kept across sign-outs. */
    val deviceId: String? get() = sp.getString("deviceId", null)

    suspend fun register(email: String, password: String) =
        open(call("POST", "/api/register", JSONObject().put("email", email).put("password", password)))

    suspend fun login(email: String, password: String) =
        open(call("POST", "/api/login", JSONObject().put("email", email).put("password", password)))

    /** Signs in with the phone's Google account, creating the cloud account on first use. */
    suspend fun signIn(activity: Activity) =
        open(call("POST", "/api/google", JSONObject().put("idToken", GoogleSignInStandIn.requestIdToken(activity))))

    /** Ends the session on the server, then here. Signing out works offline too. */
    suspend fun logout() {
        runCatching { call("POST", "/api/logout") }
        signOut()
    }

    /** Forgets the session on this phone only. */
    fun signOut() = sp.edit().remove("token").remove("email").apply()

    /** Registers or updates this phone as a device of the account; returns the account's devices. */
    suspend fun sync(): List<JSONObject> {
        val me = JSONObject().put("name", Prefs(context).deviceName).put("platform", "android")
        deviceId?.let { me.put("id", it) }
        val reply = call("POST", "/api/devices", me)
        sp.edit().putString("deviceId", reply.getString("id")).apply()
        return list(reply, "devices")
    }

    suspend fun listDevices(): List<JSONObject> = list(call("GET", "/api/devices"), "devices")

    suspend fun revoke(id: String) {
        call("POST", "/api/devices/revoke", JSONObject().put("id", id))
    }

    /** Deletes the account after verifying the same Google account again. */
    suspend fun deleteAccount(activity: Activity) {
        val idToken = GoogleSignInStandIn.requestIdToken(activity)
        call("POST", "/api/account/delete", JSONObject().put("idToken", idToken))
        sp.edit().remove("token").remove("email").remove("deviceId").apply()
    }

    /** Backs up the app's own settings (Prefs.BACKUP_KEYS), not the PC pairing. */
    suspend fun savePreferences() {
        val stored = context.getSharedPreferences(Prefs.NAME, Context.MODE_PRIVATE).all
        val prefs = JSONObject()
        for (key in Prefs.BACKUP_KEYS) stored[key]?.let { prefs.put(key, it) }
        call("POST", "/api/preferences", JSONObject().put("preferences", prefs))
    }

    /** Writes the backed-up settings back; a key the backup lacks returns to its default. */
    suspend fun restorePreferences() {
        val prefs = call("GET", "/api/preferences").getJSONObject("preferences")
        val edit = context.getSharedPreferences(Prefs.NAME, Context.MODE_PRIVATE).edit()
        for (key in Prefs.BACKUP_KEYS) {
            when (val v = prefs.opt(key)) {
                is Boolean -> edit.putBoolean(key, v)
                is String -> edit.putString(key, v)
                is Int -> edit.putInt(key, v)
                null -> edit.remove(key)
            }
        }
        edit.apply()
    }

    /** Clipboard items waiting in the account, each {id, text}. */
    suspend fun readQueue(): List<JSONObject> = list(call("GET", "/api/queue"), "items")

    suspend fun removeQueued(id: String) {
        call("POST", "/api/queue/remove", JSONObject().put("id", id))
    }

    suspend fun clearQueue() {
        call("POST", "/api/queue/clear")
    }

    private fun open(reply: JSONObject) =
        sp.edit().putString("token", reply.getString("token")).putString("email", reply.getString("email")).apply()

    private fun list(reply: JSONObject, key: String): List<JSONObject> {
        val array = reply.getJSONArray(key)
        return List(array.length()) { array.getJSONObject(it) }
    }

    private suspend fun call(method: String, path: String, body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        val token = getToken()
        val c = URL(base + path).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.connectTimeout = 10_000
            c.readTimeout = 20_000
            c.setRequestProperty("Accept", "application/json")
            if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = c.responseCode
            val text = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
            val reply = runCatching { JSONObject(text) }.getOrNull() ?: JSONObject()
            if (code !in 200..299) {
                // The server no longer knows this session (signed out elsewhere, or this phone was revoked).
                if (code == 401 && token != null) signOut()
                throw Exception(reply.optString("error").ifEmpty { "HTTP $code" })
            }
            reply
        } finally {
            c.disconnect()
        }
    }
}
